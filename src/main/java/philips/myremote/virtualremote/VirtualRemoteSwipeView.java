/*
 * A button that turns touch gestures on it into virtual-remote commands for the currently selected
 * device. While attached to a window it registers a Handler with the message pump for
 * cursor-update messages, which switch its text and background between cursor mode and key mode;
 * attach also sets the first look from the service's current cursor state. Touch events enter
 * through onTouch, which holds back two-finger pinch moves and passes the rest to a
 * GestureDetector. The detector calls onFling, onSingleTapUp and onScroll, and each of them reads
 * the service's cursor state to choose between key commands and mouse moves or clicks. Detach
 * unregisters and clears the handler, device and detector, which are rebuilt on the next attach.
 */
package philips.myremote.virtualremote;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewParent;
import android.widget.Button;

import philips.myremote.MRApplication;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.services.VirtualRemoteService;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class VirtualRemoteSwipeView extends Button implements Handler.Callback, OnGestureListener, OnTouchListener {

	private static final String LOG = VirtualRemoteSwipeView.class.getSimpleName();
	/**
	 * The same array is used to register and to unregister, so only CURSOR_UPDATE messages reach
	 * this view's handler.
	 */
	private static final MessageID[] m_myMessages = { MessageID.CURSOR_UPDATE };

	/**
	 * Fling speed in pixels per second, as GestureDetector reports it, that a swipe must exceed on
	 * its main axis.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MIN_DISTANCE = 60;

	protected Handler m_messageHandler;
	private GestureDetector m_gestureDetector;
	
	/**
	 * Change in finger spacing, in pixels, that ends pinch mode so moves go to the gesture
	 * detector again.
	 */
	private static final int PINCH_DISTANCE_THRESHOLD = 20; 
	/**
	 * True from a second finger going down until the spacing changes by more than the threshold or
	 * any pointer lifts.
	 */
	private boolean isMultiTouch = false;
	private float oldDist = 1f;
	
	private MRADevice m_device = null;

	public VirtualRemoteSwipeView(Context context) {
		super(context);
	}

	public VirtualRemoteSwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VirtualRemoteSwipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		TLog.i(LOG, "onAttachedToWindow");
		super.onAttachedToWindow();
		
		m_device = MRApplication.getEngine().getSelectedDevice();

		// A null handler means setup has not run since the last detach, which keeps the handler
		// from being registered twice.
		if (m_messageHandler == null) {
			// check if the cursor is shown
			if (m_device != null) {
				VirtualRemoteService virtualRemoteService = (VirtualRemoteService)m_device.getService(ServiceCapability.VIRTUAL_REMOTE);
				if (virtualRemoteService != null) {
					boolean showCursor = virtualRemoteService.getCursorState();
					if (showCursor) {
						setText("");
						setBackgroundResource(R.drawable.swipe_bg_normal);
					} else {
						setText(R.string.ok);
						setBackgroundResource(R.drawable.swipe_bg_n_dots);
					}
				}
			}

			m_messageHandler = new Handler(this);
			m_gestureDetector = new GestureDetector(this.getContext(), this);
			this.setOnTouchListener(this);
			MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		TLog.i(LOG, "onDetachedFromWindow");
		MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
		m_device = null;
		m_messageHandler = null;
		m_gestureDetector = null;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean handleMessage(Message msgIn) {
		boolean handled = false;

		// get the corresponding messageID
		MessageID m = MessageID.getID(msgIn.what);
		switch (m) {
		case CURSOR_UPDATE:
			// The message object is unboxed, so the sender must put a non-null Boolean in obj.
			Boolean showCursor = (Boolean) msgIn.obj;
			TLog.e(LOG, "showCursor is " + showCursor);
			if (showCursor) {
				setText("");
				setBackgroundResource(R.drawable.swipe_bg_normal);
			} else {
				setText(R.string.ok);
				setBackgroundResource(R.drawable.swipe_bg_n_dots);
			}
			handled = true;
			break;

		default:
			TLog.i(LOG, "Unhandled case in handleMessage"); 
			break;
		}

		return handled;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}
	

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean handled = false;
		
		if (m_device != null) {
			VirtualRemoteService service = (VirtualRemoteService)m_device.getService(ServiceCapability.VIRTUAL_REMOTE);
			if(service != null){
				if(!service.getCursorState()) {
					int remoteCmd = -1;
					// The axis is chosen by the larger displacement, and ties count as horizontal.
					// For example, dx=30, dy=100 and velocityY=500 with the finger moving up by
					// 100 (more than 60) gives command 88.
					if (Math.abs(e1.getX() - e2.getX()) < Math.abs(e1.getY() - e2.getY())) {
						if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
							if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE) {
								remoteCmd = 88;
							} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) {
								remoteCmd = 89;
							}
						}
					} else if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
							remoteCmd = 90;
						} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
							remoteCmd = 91;
						}
					}
					// The command is sent only if one of the four directions passed both
					// thresholds.
					if (remoteCmd != -1 && m_device != null) {
						service.sendCommand(remoteCmd);
					}
					handled = (remoteCmd != -1) ? true : handled;
				}
			}
		}

		return handled;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down lets the detector keep tracking the gesture, so it can later
		// report scrolls, flings and taps.
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean handled = false;

		if (m_device != null) {
			VirtualRemoteService service = (VirtualRemoteService)m_device.getService(ServiceCapability.VIRTUAL_REMOTE);
		
			if(service != null){
				if (service.getCursorState()) {
					// Send left mouse button click
					service.sendMouseLeftButton();
				}else {
					// Send OK key
					service.sendCommand(3, 0, 92);
					
				}
			}
			// The tap counts as handled whenever a device is selected, even if it has no
			// virtual-remote service.
			handled = true;
		}

		return handled;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean handled = false;
		
		if (m_device != null) {
			VirtualRemoteService  service = (VirtualRemoteService)m_device.getService(ServiceCapability.VIRTUAL_REMOTE);
			if(service != null){
				if (service.getCursorState()) {
					// The floats are truncated toward zero, so a distanceX of 3.7 is sent as 3,
					// and slow drags under one pixel per event send 0.
					service.sendMouseRelPos((int)distanceX, (int)distanceY);
					return true;
				}
			}
		}

		return handled;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean touchResult = true;
		// The mask strips the pointer-index bits, so second-finger down and up events match
		// whichever finger caused them.
		int action =  event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// keep the parent from intercepting the rest of the gesture
			ViewParent p = this.getParent();
			if (null != p)
				p.requestDisallowInterceptTouchEvent(true);
			// The down event is forwarded so the detector sees the start of every gesture.
			m_gestureDetector.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			isMultiTouch = true;
			oldDist = spacing(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (isMultiTouch) {
				float newDist = spacing(event);
				// For example, an old spacing of 100 and a new one of 125 differ by 25, which is
				// over 20 and ends pinch mode. Until that happens, moves are consumed without
				// reaching the detector.
				if (Math.abs(newDist - oldDist) > PINCH_DISTANCE_THRESHOLD) {
					isMultiTouch = false;
				}
			}
			else {
				touchResult = m_gestureDetector.onTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			isMultiTouch = false;
			touchResult = m_gestureDetector.onTouchEvent(event);
			break;
		default:
			touchResult = m_gestureDetector.onTouchEvent(event);
			break;
		}
		return touchResult;
	}
	
	/**
	 * Returns the distance between the first two pointers, so it needs at least two; points (0,0)
	 * and (3,4) give 5.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
}
