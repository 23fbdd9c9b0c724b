/*
 * Lays out a player view over a channel-name label inside a relative layout. The label is looked
 * up lazily by its resource id from whichever of onAttachedToWindow, attachPlayer or
 * setChannelItem runs first. attachPlayer hides the label and adds the given view, centered and
 * filling the layout. detachPlayer removes that view and shows the label again. setChannelItem
 * copies the channel's name into the label.
 */
package philips.myremote.tad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import philips.myremote.utils.TLog;
import philips.oneremote.R;

/**
 * Container view holding the player view and the channel name.
 * 
 */
public class TADViewContainer extends RelativeLayout
{
    private final static String LOG = TADViewContainer.class.getSimpleName();
    private View m_PlayerView;
    private TextView m_channelName;

    public TADViewContainer(Context context)
    {
        super(context);
    }

    public TADViewContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TADViewContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        if (m_channelName == null)
        {
            m_channelName = (TextView) findViewById(R.id.channelname);
        }        
    }
    public void attachPlayer(View v)
    {
        if (m_channelName == null)
        {
            m_channelName = (TextView) findViewById(R.id.channelname);
        }
        // The label is dereferenced without a null check, so the inflated layout must contain a
        // child with the channelname id.
        m_channelName.setVisibility(View.GONE);
        m_PlayerView = v;

        // aligns player at center of current RelativeLayout
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.addView(v, layout);
    }

    public View getPlayer()
    {
        return m_PlayerView;
    }

    public void detachPlayer()
    {
        // Relies on the label having been found by an earlier lookup, and removes whichever view
        // attachPlayer stored last.
        this.removeView(m_PlayerView);
        m_channelName.setVisibility(View.VISIBLE);
    }

    public void setChannelItem(final ChannelItem channelItem)
    {
    	if (m_channelName == null)
        {
            m_channelName = (TextView) findViewById(R.id.channelname);
        }
    	
        // Either a missing label or a null item makes this a silent no-op.
        if (m_channelName != null && channelItem != null)
        {
        	// An empty name clears the text so a previous channel's name does not linger; the name
        	// itself must be non-null for isEmpty to be called.
        	if (!channelItem.m_channelName.isEmpty())
            {
                TLog.d(LOG, "Channel Name Set To :" + channelItem.m_channelName);
                m_channelName.setText(channelItem.m_channelName);
            }
            else
            {
                m_channelName.setText("");
            }
        }
    }
}
