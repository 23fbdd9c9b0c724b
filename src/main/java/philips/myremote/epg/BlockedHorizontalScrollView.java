/*
 * A horizontal scroll view that touch cannot scroll: each constructor installs a touch listener
 * that consumes every event. The view never intercepts touches from its children, so child views
 * still get their own taps.
 */
package philips.myremote.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import philips.myremote.utils.TLog;

public class BlockedHorizontalScrollView extends HorizontalScrollView {
	private static String LOG = BlockedHorizontalScrollView.class.getSimpleName();
	
	public BlockedHorizontalScrollView(Context context) {
		super(context);
		configureOnTouchListener();
	}

	public BlockedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configureOnTouchListener();
	}

	public BlockedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configureOnTouchListener();
	}
	
	/**
	 * Called from all three constructors, so the block also applies when the view is inflated from
	 * XML with attributes.
	 */
	private void configureOnTouchListener() {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TLog.v(LOG, "onTouch" + event.toString());
				// Consume every touch so the user cannot scroll this view
				return true;
			}
		});
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		TLog.v(LOG, "onInterceptTouchEvent" + ev.toString());
		// Never taking the gesture from children keeps them interactive. Touches that reach this
		// view itself are swallowed by the listener first, so they never reach onTouchEvent.
		return false;
	}

}
