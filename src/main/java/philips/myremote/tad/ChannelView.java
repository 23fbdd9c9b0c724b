/*
 * Custom RelativeLayout row that shows one channel, as either its logo or its name, plus the start
 * time and title of the current and next programmes and a bar showing how far the current
 * programme has run. Each public setter looks up the child views by id through initVariables, so
 * the inflated children must exist before any setter runs. Logo and name are shown one at a time:
 * setting a logo hides the name, and the name is shown only while the logo is not visible. reset
 * clears both and runs when the view is detached.
 */
package philips.myremote.tad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class ChannelView extends RelativeLayout {
	private static final String LOG = ChannelView.class.getSimpleName();
	private TextView m_channelName;
	private ImageView m_channelLogo;
	private TextView m_nowData;
	private TextView m_nextData;
	private TextView m_nowPlayTitle;
	private TextView m_nextPlayTitle;
	private ProgressBar m_nowPlayingProgress;
	
	public ChannelView(Context context) {
		super(context);
	}

	public ChannelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the logo before detaching removes the drawable's callback reference to this
		// view.
		reset();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Name and logo are cached after the first successful lookup, while the other five views are
	 * looked up again on every call.
	 */
	private void initVariables(){
		if (m_channelName == null)
			m_channelName = (TextView)findViewById(R.id.channelname);
		if (m_channelLogo == null)
			m_channelLogo = (ImageView)findViewById(R.id.channellogo);
		m_nowData = (TextView)findViewById(R.id.time1);
		m_nextData = (TextView)findViewById(R.id.time2);
		m_nowPlayTitle = (TextView)findViewById(R.id.nowplaying_item1);
		m_nowPlayingProgress = (ProgressBar)findViewById(R.id.progress);
		m_nextPlayTitle = (TextView)findViewById(R.id.nowplaying_item2);
	}

	/**
	 * Leaves both name and logo GONE, so a later setChannelName shows the name again because the
	 * logo is no longer visible.
	 */
	public void reset() {
		initVariables();
		Drawable logo =  m_channelLogo.getDrawable();
		if (logo!=null){
			logo.setCallback(null);
		}
		m_channelLogo.setImageDrawable(null);
		m_channelName.setText("");
		m_channelName.setVisibility(View.GONE);
		m_channelLogo.setVisibility(View.GONE);
	}

	/**
	 * A null start time gives an empty time and the no-data string as title. Progress is in
	 * seconds: a 10:00 to 11:00 programme viewed at 10:15 gives max 3600 and progress 900. Without
	 * both times the bar has max 100 and progress 0.
	 */
	public void NowPlayingData(Date startTime, Date endTime, String programTitle, String isMovie) {
		initVariables();
		m_nowData.setText(dateToString(startTime));
		m_nowData.setVisibility(View.VISIBLE);
		if (startTime == null){
			m_nowPlayTitle.setText(R.string.tad_nodata);
		}
		else{
			m_nowPlayTitle.setText(programTitle);
		}
		m_nowPlayTitle.setVisibility(View.VISIBLE);
		long progress = 0;
		if ( (startTime != null) && (endTime != null) ){
			int maxTime = (int)(endTime.getTime() - startTime.getTime());
			maxTime = maxTime / 1000; //to seconds
			m_nowPlayingProgress.setMax(maxTime);
			Date nowTime = new Date();
			// When the current time lies outside the programme window this value falls below 0 or
			// beyond the max.
			progress = (nowTime.getTime() - startTime.getTime()) / 1000;
		}
		else{
			m_nowPlayingProgress.setMax(100);
		}
		m_nowPlayingProgress.setProgress((int)progress);
		m_nowPlayingProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Same handling as NowPlayingData for the following programme, with no progress bar.
	 */
	public void NextPlayingData(Date startTime, Date endTime, String programTitle, String isMovie) {
		initVariables();
		m_nextData.setText(dateToString(startTime));
		m_nextData.setVisibility(View.VISIBLE);
		if (startTime == null){
			m_nextPlayTitle.setText(R.string.tad_nodata);
		}
		else{
			m_nextPlayTitle.setText(programTitle);
		}
		m_nextPlayTitle.setVisibility(View.VISIBLE);
	}

	public void setChannelName(String channelName) {
		initVariables();
		m_channelName.setText(channelName);
		// A visible logo keeps priority, so the name text is updated but stays hidden.
		if (m_channelLogo.getVisibility()!=View.VISIBLE){
			m_channelName.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null logo is ignored and leaves whatever was shown before.
	 */
	public void setChannelLogo(Drawable channelLogo) {
		if (channelLogo != null) {
			initVariables();
			m_channelLogo.setImageDrawable(channelLogo);
			m_channelLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			m_channelName.setVisibility(View.GONE);
			m_channelLogo.setVisibility(View.VISIBLE);
			TLog.v(LOG, "Channel Logo set");
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Dims the logo when unselected; it reads m_channelLogo directly, so a setter or reset
		// must already have run initVariables.
		m_channelLogo.setAlpha((selected) ? 255 : 150);
	}

	/**
	 * Formats as 24-hour HH:mm in the device's current time zone, for example 14:05; a null date
	 * returns null, which leaves the TextView empty.
	 */
	private String dateToString(Date dateArg){
		String retStr = null;
		if (dateArg != null){
			SimpleDateFormat dateFormat =  new SimpleDateFormat("HH:mm",Locale.ENGLISH);
			dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
			retStr = dateFormat.format(dateArg);
		}
		return retStr;
	}
}
