/*
 * Layout that shows a recording's progress as a seek bar between a start label and an end label,
 * finding these children by id when first attached to a window. When the user drags the bar, the
 * start label updates and the new position is broadcast as a RECORDING_PROGRESS_CHANGED message.
 * setCurrentProgress and setMaxProgressParameters let the owner move the bar without sending a
 * message. A gesture detector fed from the bar's touches toggles the bar's selected state when a
 * tap lands on the thumb.
 */
package philips.myremote.tad;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class RecordingProgressControl extends LinearLayout implements SeekBar.OnSeekBarChangeListener,GestureDetector.OnGestureListener
{
    private static final String LOG = RecordingProgressControl.class.getSimpleName();

    private SeekBar m_seekBar;
    private TextView m_startTime;
    private TextView m_endTime;
    private Drawable m_thumb;
    private GestureDetector m_gesture;

    public RecordingProgressControl(Context pContext)
    {
        super(pContext);
    }
    public RecordingProgressControl(Context pContext,AttributeSet pAtrs)
    {
        super(pContext,pAtrs);

    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Child lookup runs only once, since m_startTime is null only before the first attach; the
        // public setters use these fields and throw NullPointerException if called before it.
        if(m_startTime==null)
        {
            TLog.i(LOG,"Recording progress seekbar ");
            m_startTime = (TextView) findViewById(R.id.recording_start_time);
            m_startTime.setText(formatDisplayTime(0));
            m_endTime = (TextView) findViewById(R.id.recording_end_time);
            m_endTime.setText(formatDisplayTime(100));
            m_seekBar = (SeekBar) findViewById(R.id.recording_progress_seekbar);
            m_gesture = new GestureDetector(getContext(),this);
            if(m_seekBar!=null)
            {
                // Bounds of the old progress drawable are copied onto the replacement, which would
                // otherwise keep its own empty bounds.
                Rect bounds = m_seekBar.getProgressDrawable().getBounds();
                m_seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.controls_volumebar));
                m_seekBar.getProgressDrawable().setBounds(bounds);
                m_thumb = getResources().getDrawable(R.drawable.recording_progress_selector);
                m_seekBar.setThumb(m_thumb);
                m_seekBar.setOnSeekBarChangeListener(this);
                m_seekBar.postInvalidate();

                // Range 0..100 matches the 100 placed in the end label above;
                // setMaxProgressParameters changes both together.
                m_seekBar.setMax(100);
                m_seekBar.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent me) {
                        // Set your own OnGestureListener in order to know where
                        // was the thumb touched
                        m_gesture.onTouchEvent(me);
                        // Returning false leaves the event unconsumed, so the SeekBar still
                        // handles dragging after the gesture detector has seen it.
                        return false;
                    }
                });

            }

        }

    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

    }


    private CharSequence formatDisplayTime(int time)
    {
        // Example: 42 becomes " 42"; the value is shown as a plain number with a leading space,
        // not converted to a clock time.
        return " "+time;
    }

    /**
     * @param progress position to set the seek bar
     */
    public void setCurrentProgress(int progress)
    {
        m_seekBar.setProgress(progress);
        m_startTime.setText(formatDisplayTime(progress));
    }

    public void setMaxProgressParameters(int maxProgressParam)
    {
        m_seekBar.setMax(maxProgressParam);
        m_endTime.setText(formatDisplayTime(maxProgressParam));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int seekPos,
                                  boolean isUserSeek) {
        // Only user-driven changes are sent, so setCurrentProgress does not echo back as a seek
        // request.
        if (isUserSeek)
        {
            m_startTime.setText(formatDisplayTime(seekPos));
            // user wants to set a new position for video
            MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.RECORDING_PROGRESS_CHANGED, seekPos);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public boolean onDown(MotionEvent event)
    {
        return false;

    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3)
    {
        return false;

    }

    @Override
    public void onLongPress(MotionEvent event)
    {

    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event1, float arg2, float arg3)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {

        // The event comes from the bar's own touch listener, so x and y are in the bar's
        // coordinates when checked against the thumb bounds.
        int x_position = (int)event.getX();
        int y_position = (int)event.getY();
        Rect rect_thumb_area = m_thumb.getBounds();

        if (rect_thumb_area.contains(x_position, y_position))
        {
            // the touch is on top of the thumb
            m_seekBar.setSelected(!m_seekBar.isSelected());
        }

        // The tap is always reported as handled, but this does not stop the SeekBar, whose touch
        // listener returns false.
        return true;
    }

}
