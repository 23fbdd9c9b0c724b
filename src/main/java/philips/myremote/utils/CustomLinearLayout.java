package philips.myremote.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Horizontal layout of the tablet split view: app home (its first child) and the right panel.
 * It is as wide as the screen, so app home and the right panel share it; in full screen mode it
 * is wider by the app home's width, so the right panel fills the screen once app home is
 * scrolled away.
 */
public class CustomLinearLayout extends LinearLayout {

	private boolean m_fullScreenMode = false;

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFullScreenMode(boolean fullScreenMode) {
		m_fullScreenMode = fullScreenMode;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getResources().getDisplayMetrics().widthPixels;
		if (m_fullScreenMode && getChildCount() > 0)
			width += getChildAt(0).getLayoutParams().width;
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
	}
}
