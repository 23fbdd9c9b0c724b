/*
 * Turns clicks on a notification's retry button into app messages. On attach the button is found
 * by id and gets this view as its click listener. On detach the listener is cleared and the
 * reference dropped, so the button is not held after the view leaves the window. A click sends
 * either a retry or a close message, chosen by the button's current text.
 */
package philips.myremote.tad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import philips.myremote.utils.MessagePumpEngine;
import philips.oneremote.R;

public class TADViewNotifications extends RelativeLayout implements View.OnClickListener
{
	@SuppressWarnings("unused")
	private static final String LOG = TADViewNotifications.class.getSimpleName();
	private Button m_retryButton;
	private boolean m_bIsAttachedToWindow = false;

	public TADViewNotifications(Context context)
	{
		super(context);
	}

	public TADViewNotifications(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TADViewNotifications(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The flag is only reset on detach, so a second attach without a detach does not look the
		// button up again.
		if(!m_bIsAttachedToWindow)
		{
			m_retryButton = (Button) findViewById(R.id.tad_notification_retry_button);
			m_retryButton.setOnClickListener(this);
		}
		m_bIsAttachedToWindow = true;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		m_bIsAttachedToWindow = false;
		if(m_retryButton != null)
			m_retryButton.setOnClickListener(null);
		m_retryButton = null;

		super.onDetachedFromWindow();
	}
	@Override
	public void onClick(View arg0)
	{
		if(arg0 == m_retryButton)
		{
			// Compares against the resolved string resources; text matching neither string sends
			// no message.
			if(m_retryButton.getText().equals(getResources().getString(R.string.tad_notification_retry_button)))
				MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.TAD_NOTIFICATION_RETRY_CLICKED);
			else if(m_retryButton.getText().equals(getResources().getString(R.string.close)))
				MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.TAD_NOTIFICATION_CLOSE);
		}
	}
}
