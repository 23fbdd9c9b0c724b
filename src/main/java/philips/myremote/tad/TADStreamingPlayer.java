package philips.myremote.tad;

import android.media.MediaPlayer;

import philips.myremote.utils.TLog;

/**
 * {@code MediaPlayer} that allows only a single instance at a time.
 */
public class TADStreamingPlayer extends MediaPlayer
{
    private static final String LOG = TADStreamingPlayer.class.getSimpleName();
    /**
     * Shared by every instance; it goes up on construction and down on release.
     */
    private static int m_playerCount = 0;
    /**
     * Whether this instance has already given back its share of the count.
     */
    private boolean m_released = false;
    
    public TADStreamingPlayer()
    {
        super();
        m_playerCount++;
        if (m_playerCount > 1)
        {
            // The count is lowered before throwing, so a refused construction does not block the
            // next one.
            m_playerCount--;
            TLog.e(LOG, "more than one instance of TADStreamingPlayer is created");
            throw new IllegalStateException("more than one instance of TADStreamingPlayer is created");
        }
    }
    @Override
    public void release()
    {
        // The count is lowered before the native release, so a new player may be built right
        // after.
        if (!m_released)
        {
            m_released = true;
            m_playerCount--;
        }
        super.release();
    }
}
