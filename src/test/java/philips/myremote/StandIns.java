package philips.myremote;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

import standin.tv.StandInTv;

/**
 * The stand-in devices of one test: started on this machine's loopback addresses, found by the
 * app through the settings that point the native-library replacements at them, and stopped after
 * the test.
 */
public class StandIns extends ExternalResource {

    private final List<StandInTv> m_tvs = new ArrayList<StandInTv>();

    /** A TV at the given address, switched on. */
    public StandInTv tv(String address, String name, String model, String softwareVersion, String jointSpaceId,
            String mac) throws Exception {
        StandInTv tv = new StandInTv(address, name, model, softwareVersion, jointSpaceId, mac);
        m_tvs.add(tv);
        String addresses = System.getProperty("standin.tv.addresses", "");
        System.setProperty("standin.tv.addresses", addresses.isEmpty() ? address : addresses + "," + address);
        tv.start();
        return tv;
    }

    /** The living-room TV at 127.0.0.1: a 2014 model with JSON text entry, and Wake-on-LAN. */
    public StandInTv tv() throws Exception {
        return tv("127.0.0.1", "Living room TV", "2K14O1", "QF2EU-0.173.45", "js-0001", "aa:bb:cc:dd:ee:01");
    }

    @Override
    protected void after() {
        for (StandInTv tv : m_tvs)
            tv.stop();
        System.clearProperty("standin.tv.addresses");
    }
}
