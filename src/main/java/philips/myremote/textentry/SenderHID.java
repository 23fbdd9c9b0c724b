/*
 * Sends each character code unchanged as a key through the VirtualRemoteService on the KeySender
 * thread, so the caller's thread does not wait on the send; the back action sends code 8.
 */
package philips.myremote.textentry;

import philips.myremote.services.VirtualRemoteService;
import philips.myremote.utils.TLog;

public class SenderHID extends KeySender<Integer> implements TextEntry {
	private static final String LOG = SenderHID.class.getSimpleName();

	private static final int BACK_CODE = 8;

	private final VirtualRemoteService service;

	public SenderHID(final VirtualRemoteService _service) {
		super("SenderHID", 5);
		service = _service;
	}

	@Override
	public void sendChar(final int ch) {
		sendMessage(ch);
	}

	@Override
	public void sendBackCode() {
		sendMessage(BACK_CODE);
	}

	@Override
	protected void sendCommand(final Integer commandType) {

		TLog.e(LOG, "Thread send key " + commandType);
		// With no service the key is logged and dropped.
		if(service != null) {
			service.sendKey(commandType);
		}
	}

}
