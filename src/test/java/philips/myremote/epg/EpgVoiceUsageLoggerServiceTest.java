/*
 * Tests that a voice search counts as the billed use only from the 30th day after a TV's first
 * use. Two TVs are found on the network with VIRTUAL_REMOTE, and their first-use dates are set to
 * 29 and 30 days ago. Each then gets one successful voice search. The test expects exactly one
 * billeduse event, for the 30-day TV, and a billed date stored on the phone.
 */
package philips.myremote.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.time.LocalDate;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.AppRun;
import philips.myremote.MRApplication;
import philips.myremote.StandIns;
import philips.myremote.services.DataManagerService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import standin.epg.StandInEpgServer;

/**
 * The rule of the voice search's usage log: a TV's first use is logged once (EPGViewForPhoneTest);
 * from 30 days after it, a use is logged as the billed use.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgVoiceUsageLoggerServiceTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Polls up to 10000 ms for a device with the jointspace id that also has VIRTUAL_REMOTE, then
     * returns that device by id. After a passing wait the lookup finds it unless the list changed
     * in between.
     */
    private static MRADevice found(final String jointSpaceId) throws Exception {
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (MRADevice device : MRApplication.getEngine().getDevicesList())
                    if (jointSpaceId.equals(device.getJSId()) && device.hasCapability(ServiceCapability.VIRTUAL_REMOTE))
                        return true;
                return false;
            }
        }, 10000));
        for (MRADevice device : MRApplication.getEngine().getDevicesList())
            if (jointSpaceId.equals(device.getJSId()))
                return device;
        return null;
    }

    @Test
    public void aUseFrom30DaysAfterTheFirstIsLoggedAsBilled() throws Exception {
        standIns.tv();
        // A second TV at its own address with jointspace id js-0002, found alongside the default
        // js-0001.
        standIns.tv("127.0.0.2", "Bedroom TV", "2K14O1", "QF2EU-0.173.45", "js-0002", "aa:bb:cc:dd:ee:02");
        final StandInEpgServer epg = standIns.epg();
        AppRun.phone();
        AppRun.launch(new Intent(Intent.ACTION_MAIN));
        MRADevice livingRoom = found("js-0001");
        MRADevice bedroom = found("js-0002");
        AppRun.settle(200);
        EpgVoiceUsageLoggerService log = MRApplication.getEngine().getServiceManager().getVoiceUsageService();
        final DataManagerService phone = MRApplication.getEngine().getDataManagerService();
        final String udid = EPGUtils.getEpgUuid();
        LocalDate today = LocalDate.now();
        // 29 days sits just before the boundary and 30 days on it, so only js-0002 should be
        // billed.
        phone.updateFirstUseDate("js-0001", today.minusDays(29).toString());
        phone.updateFirstUseDate("js-0002", today.minusDays(30).toString());

        // Uses are logged one after the other; the phone stores the billed use once the server has it.
        log.onVoiceSearchSuccess(livingRoom);
        log.onVoiceSearchSuccess(bedroom);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The phone stores the billed date only after the server has the event, so both
                // are polled together.
                return !epg.getUsageEvents(udid).isEmpty() && phone.getBilledUseDate("js-0002") != null;
            }
        }, 5000));
        // The list holds just the one event: nothing is logged for js-0001 at 29 days.
        assertEquals("[billeduse " + today + " js-0002]", epg.getUsageEvents(udid).toString());
        assertEquals(today.toString(), phone.getBilledUseDate("js-0002"));
    }
}
