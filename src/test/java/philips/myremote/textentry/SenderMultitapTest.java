package philips.myremote.textentry;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import philips.myremote.services.VirtualRemoteService;

/**
 * The multitap rule: a character goes as the RC key whose sequence in the model's key map holds
 * it, with its position there; 2k9 TVs take the English map and end with 88, 2k10 TVs the map of
 * the phone's language and end with 92; back is RC 10; a character in no sequence is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderMultitapTest {

    private final Locale m_locale = Locale.getDefault();

    /** The service, keeping what the sender hands it: text as key/position/end, commands as "cmd n". */
    private static class Keys extends VirtualRemoteService {
        final List<String> sent = new CopyOnWriteArrayList<String>();

        Keys(String model) {
            super("127.0.0.1", model);
        }

        @Override
        public void sendText(int key, int position, int end) {
            sent.add(key + "/" + position + "/" + end);
        }

        @Override
        public void sendCommand(int command, String modelName) {
            sent.add("cmd " + command);
        }
    }

    private static String sent(String model, String text, boolean back, int count) throws Exception {
        Keys keys = new Keys(model);
        SenderMultitap sender = new SenderMultitap(model, keys, RuntimeEnvironment.getApplication());
        for (char c : text.toCharArray())
            sender.sendChar(c);
        if (back)
            sender.sendBackCode();
        for (int waited = 0; keys.sent.size() < count && waited < 5000; waited += 10)
            Thread.sleep(10);
        Thread.sleep(50);
        sender.stopSender();
        return keys.sent.toString();
    }

    @After
    public void locale() {
        Locale.setDefault(m_locale);
    }

    @Test
    public void charactersGoAsKeyAndPositionInTheModelsKeyMap() throws Exception {
        Locale.setDefault(Locale.UK);
        assertEquals("[4/5/92, 4/2/92, 0/0/92, 2/3/92, cmd 10]", sent("2k10", "Hi 2€", true, 5));

        Locale.setDefault(Locale.GERMANY);
        assertEquals("[2/3/92, 2/4/92]", sent("2k10", "ä2", false, 2));
        assertEquals("[2/3/88]", sent("2k9", "ä2", false, 1));
    }
}
