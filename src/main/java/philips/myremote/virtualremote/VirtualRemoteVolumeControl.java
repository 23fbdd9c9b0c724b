/*
 * A volume strip for the selected TV, built from an inflated layout. It offers up, down and mute
 * buttons that send remote key codes, and a seek bar that replaces those buttons once the TV
 * reports its volume range. Seek bar moves become volume set requests, and only one request is in
 * flight at a time. While the view is attached to a window, it also receives app messages through
 * its own Handler.
 */
package philips.myremote.virtualremote;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import philips.myremote.MRApplication;
import philips.myremote.json.TVVolume;
import philips.myremote.json.TVVolume.TVVolumeCallback;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.services.VirtualRemoteService;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class VirtualRemoteVolumeControl extends LinearLayout implements Callback,
        OnClickListener, TVVolumeCallback, OnSeekBarChangeListener
{

    private static final boolean DISABLE_SEEKBAR_ALWAYS = true;
    static private final String LOG = VirtualRemoteVolumeControl.class.getSimpleName();
    /**
     * The message IDs this view registers for on attach and unregisters on detach; the same array
     * is passed to both calls so they match.
     */
    static private final MessageID[] m_myMessages =
    { MessageID.DM_CAPABILITY_LOST_JS, MessageID.TV_POWER_STATE };
    SeekBar m_seekbar = null;
    View m_volumeKeys = null;

    /**
     * The latest volume that arrived while a set request was in flight, or -1 when nothing is
     * waiting.
     */
    protected int m_newTVVol = -1;
    /**
     * The set request in flight; non-null means later volume values are queued in m_newTVVol
     * rather than sent.
     */
    protected TVVolume m_tvVolume = null;
    /**
     * The TV's minimum volume; seek bar progress is stored relative to it.
     */
    protected int m_minTVVol = 0;

    private boolean m_isAttachedToWindow = false;
    protected final MRADevice m_selectedDevice;
    protected final Handler m_messageHandler;

    public VirtualRemoteVolumeControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // In the layout editor there is no engine or device, so the view skips all wiring and
        // leaves both final fields null.
        if (isInEditMode())
        {
            m_selectedDevice = null;
            m_messageHandler = null;

        } else
        {
            m_selectedDevice = MRApplication.getEngine().getSelectedDevice();
            // The Handler is bound to the constructing thread's looper, so posted work runs on
            // that thread.
            m_messageHandler = new Handler(this);

            localConstruct(context);
        }
    }

    public VirtualRemoteVolumeControl(Context context)
    {
        super(context);

        m_selectedDevice = MRApplication.getEngine().getSelectedDevice();
        m_messageHandler = new Handler(this);
        localConstruct(context);
    }

    private void localConstruct(Context context)
    {
        View v = View.inflate(getContext(), R.layout.controls_volume_bar, null);
        addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        m_seekbar = (SeekBar) findViewById(R.id.controls_volume_bar_seekbar);
        m_volumeKeys = this.findViewById(R.id.controls_volume_bar_buttons);

        // Buttons are shown and the seek bar hidden until the TV reports its volume range.
        if (m_volumeKeys != null)
        {
            m_volumeKeys.setVisibility(View.VISIBLE);
            if (m_seekbar != null)
            {
                m_seekbar.setVisibility(View.GONE);
            }
        }

        this.findViewById(R.id.control_volume_up).setOnClickListener(this);
        this.findViewById(R.id.control_volume_down).setOnClickListener(this);
        this.findViewById(R.id.control_volume_mute).setOnClickListener(this);

        Object tag = this.getTag();

        // The current volume is fetched only when a seek bar exists, the view's tag is not
        // "noseekbar", and a device is selected.
        if ((m_seekbar != null) && ((tag == null) || !tag.equals("noseekbar")) &&
                (m_selectedDevice != null))
        {
            new TVVolume(m_selectedDevice, this).getAsync();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The flag stops a second registration of the same handler if attach is reported twice.
        if (!m_isAttachedToWindow)
        {
            TLog.i(LOG, "onAttachedToWindow");

            MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
        }

        m_isAttachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        m_isAttachedToWindow = false;
        TLog.i(LOG, "onDetachedFromWindow");

        // cancel previous tv volume request and ensure we don't process the
        // result.
        if (m_tvVolume != null)
        {
            m_tvVolume.setCB(null);
            m_tvVolume = null;
            m_newTVVol = -1;
        }

        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);

        super.onDetachedFromWindow();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Each case only logs; no view state changes here.
        MessageID id = MessageID.getID(msg.what);

        switch (id)
        {
            case DM_CAPABILITY_LOST_JS:
            {
                MRADevice device = (MRADevice) msg.obj;
                if ((device != null) && !device.hasCapability(ServiceCapability.VIRTUAL_REMOTE))
                {
                    TLog.i(LOG, "current device lost");
                }
            }
                break;

            case TV_POWER_STATE:
                TLog.d(LOG, "TV_POWER_STATE received");
                break;

            default:
                TLog.i(LOG, "Unhandled case in handleMessage");
                break;
        }
        return true;
    }

    private void sendRemoteCommand(int rc, int nSYS, int buttonCode)
    {
        if (m_selectedDevice != null)
        {
            VirtualRemoteService service = (VirtualRemoteService) m_selectedDevice
                    .getService(ServiceCapability.VIRTUAL_REMOTE);
            // The service is not null-checked, so the device is expected to have the virtual
            // remote capability.
            service.sendCommand(rc, nSYS, buttonCode);
        }
    }

    public void onClick(View v)
    {

        try
        {
            // The button tag holds a decimal key code whose bits 16 to 27 may carry a system
            // number. For example, a tag of 65552 (0x10010) gives nSys 1 and key 16, while a tag
            // of 16 gives nSys 0 with the key unchanged. A missing or non-numeric tag is caught
            // and logged.
            int key = Integer.parseInt(v.getTag().toString());
            int nSys = (key & 0xFff0000) >> 16;
            if (nSys != 0)
                key = key & 0x0000ffff;

            sendRemoteCommand(3, nSys, key);

        } catch (Exception e)
        {
            TLog.w(LOG, "Error:" + e.getMessage());
        }
    }

    public void onTVVolumeReceived(final boolean bIsMuted, final int vol,
            final int min, final int max)
    {

        // The update is posted through the Handler so the seek bar is changed on that handler's
        // thread.
        m_messageHandler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (m_seekbar != null)
                    {
                        if (m_volumeKeys != null)
                            m_volumeKeys.setVisibility(View.GONE);
                        m_seekbar.setVisibility(VISIBLE);
                        m_minTVVol = min;
                        // The bar runs from 0 to max-min. For example, min 10, max 60 and vol 25
                        // give max 50 and progress 15, and onProgressChanged maps progress back as
                        // 10+15=25.
                        m_seekbar.setMax(max - min);

                        // The old bounds are reapplied to the new drawable so the swapped drawable
                        // keeps the bar's drawn size.
                        Rect bounds = m_seekbar.getProgressDrawable().getBounds();
                        m_seekbar.setProgressDrawable(getResources().getDrawable(
                                R.drawable.controls_volumebar));
                        m_seekbar.getProgressDrawable().setBounds(bounds);
                        m_seekbar.setProgress(vol - min);
                        // The listener is attached after setProgress, so setting the initial value
                        // does not send a volume set back to the TV.
                        m_seekbar.setOnSeekBarChangeListener(VirtualRemoteVolumeControl.this);
                        m_seekbar.postInvalidate();

                        TLog.d(LOG, "TV volume call back received");
                    }
                } catch (Exception e)
                {
                    TLog.e(LOG, e.getMessage());
                }
            }
        });
    }

    public void onError(int errorCode)
    {
        TLog.i(LOG, "Volume get/set error");
        // An error drops any queued value, so the next seek bar move starts a new request.
        m_tvVolume = null;
        m_newTVVol = -1;
    }

    public void onSuccess()
    {
        m_tvVolume = null;
        // The value that arrived during the finished request is sent now. For example, moves to
        // 10, 11 and 12 send 10 at once, and 12 is sent after success.
        if (m_newTVVol >= 0)
        {
            setVolume(m_newTVVol);
        }
    }

    private void setVolume(int volume)
    {
        if (m_tvVolume == null)
        {
            m_tvVolume = new TVVolume(m_selectedDevice, this);
            m_tvVolume.setAsync(false, volume);
            m_newTVVol = -1;

        } else
        {
            // Only the newest value is kept; intermediate values are overwritten.
            m_newTVVol = volume;
        }

    }

    @Override
    public void setEnabled(boolean isEnable)
    {
        // The three buttons are set directly because enabling the parent layout does not change
        // its children.
        findViewById(R.id.control_volume_down).setEnabled(isEnable);
        findViewById(R.id.control_volume_up).setEnabled(isEnable);
        findViewById(R.id.control_volume_mute).setEnabled(isEnable);

        super.setEnabled(isEnable);
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser)
    {

        // Every progress change is forwarded, whether or not it came from the user.
        setVolume(m_minTVVol + progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // The final thumb position is sent as well when the drag ends.
        setVolume(seekBar.getProgress() + m_minTVVol);
    }
}
