/*
 * Runs queued commands one at a time on its own looper thread. sendMessage wraps a command in a
 * Message and posts it, and the internal handler passes each one to the subclass's sendCommand in
 * posting order. Both constructors start the thread before building the handler, because the
 * handler needs the thread's looper. stopSender drops pending commands and quits the looper.
 */
package philips.myremote.textentry;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class KeySender<T> extends HandlerThread {

	private static final int KEY_SENDER = 0;

	private class InternalMessageHandler extends Handler {
		public InternalMessageHandler(final Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// The unchecked cast holds because sendMessage only posts values of type T.
			sendCommand((T) msg.obj);
		}
	}

	private final Handler m_messageHandler;

	public KeySender(final String name) {
		super(name);
		start();
		m_messageHandler = new InternalMessageHandler(getLooper());
	}

	public KeySender(final String name, final int priority) {
		super(name, priority);
		start();
		m_messageHandler = new InternalMessageHandler(getLooper());
	}

	public final void stopSender() {
		m_messageHandler.removeMessages(KEY_SENDER);
		m_messageHandler.getLooper().quit();
	}

	public final void sendMessage(final T command) {
		Message message = Message.obtain();
		message.what = KEY_SENDER;
		message.obj = command;
		m_messageHandler.sendMessage(message);
	}

	protected abstract void sendCommand(T command);

}
