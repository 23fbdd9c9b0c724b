/*
 * Plain holder for one channel's current and next program, with public fields that start out null.
 * NowNextDownloader fills the now fields from a channel's first Program and the next fields from
 * its second, and either set may stay null.
 */
package philips.myremote.tad;

import java.util.Date;

public class NowNextInfo {

    public Date m_nowStartTime;
    public Date m_nowEndTime;
    public Date m_nextStartTime;
    public Date m_nextEndTime;
    public String m_nowProgramTitle;
    public String m_nextprogramTitle;
    public String m_nowIsMovie;
    public String m_nextIsMovie;
    public String m_channelId;
    public ChannelItem.ItemType m_channelListType;

    public NowNextInfo()
    {

        m_nowStartTime=null;
        m_nowEndTime = null;
        m_nextStartTime = null;
        m_nextEndTime = null;
        m_nowProgramTitle = null;
        m_nextprogramTitle = null;
        m_nowIsMovie = null;
        m_nextIsMovie = null;
        m_channelId=null;
        m_channelListType = null;
    }
}
