/*
 * Holds one channel's identity (list type, ids, number, name, playable URL, radio flag) together
 * with the now/next programme data copied onto it from a NowNextInfo and the time it was last put
 * into a fetch request. Equality compares only the list type and the four id strings, so number,
 * name and programme data play no part.
 */
package philips.myremote.tad;

import java.util.Date;

import philips.myremote.utils.TLog;

public class ChannelItem {
	private static final String LOG = ChannelItem.class.getSimpleName();
	
	public enum ItemType
	{
		UNKNOWN,
		WATCH_TV,
		WATCH_SATELLITE,
		PVR_RECORDING
	}
	
	public ItemType m_channelListType;
	//channel provider
	public String m_channelId;
	public String m_onId;
	public String m_tsId;
	public String m_sId;
	public int m_channelNumber;
	public String m_channelName;
	public String m_playableURL;
	public boolean m_isRadio;

	//Now next information
	public Date m_nowStartTime;
	public Date m_nowEndTime;
	public String m_nowProgramTitle;
	public String m_nowIsMovie;
	public Date m_nextStartTime;
	public Date m_nextEndTime;
	public String m_nextprogramTitle;
	public String m_nextIsMovie;
	/**
	 * Set by NowNextDataManager when this channel is added to a fetch request; used to hold back
	 * repeat requests while no now end time is known.
	 */
	public Date m_lastRequestedTime;
	
	public ChannelItem(ItemType itemType,String channelId, String onId, String tsId, String sId, int number,
			String channelName, String playableURL, boolean isRadio) {
		super();
		
		m_channelListType=itemType;
		//channel provider
		m_channelId = channelId;
		m_onId = onId;
		m_tsId = tsId;
		m_sId = sId;
		m_channelNumber = number;
		m_channelName = channelName;
		m_playableURL = playableURL;
		m_isRadio = isRadio;
	}
	
	/**
	 * Overwrites all eight now/next fields, with nulls too if nnInfo holds nulls; identity fields
	 * and m_lastRequestedTime stay as they are, and nnInfo must not be null.
	 */
	public void addNowNextValues (NowNextInfo nnInfo){
		m_nowStartTime = nnInfo.m_nowStartTime;
		m_nowEndTime = nnInfo.m_nowEndTime;
		m_nowProgramTitle = nnInfo.m_nowProgramTitle;
		m_nowIsMovie = nnInfo.m_nowIsMovie;
		m_nextStartTime = nnInfo.m_nextStartTime;
		m_nextEndTime = nnInfo.m_nextEndTime;
		m_nextprogramTitle = nnInfo.m_nextprogramTitle;
		m_nextIsMovie = nnInfo.m_nextIsMovie;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if(o!=null)
		{
			// A null id on this item throws NullPointerException inside the try, which is logged
			// and yields false, so an item with a missing id never equals anything.
			try
			{
				if(o instanceof ChannelItem)
				{
					ChannelItem chl = (ChannelItem)o;
					if(m_onId.equals(chl.m_onId) && m_tsId.equals(chl.m_tsId)
					&& m_sId.equals(chl.m_sId) && m_channelId.equals(chl.m_channelId) && m_channelListType==chl.m_channelListType)
					{
						ret= true;
					}
				}
			}
			catch(Exception ch_comp_ex)
			{
				TLog.w(LOG,"Channel Comparison Failed "+ch_comp_ex.getMessage());
			}
		}
		return ret;
	}
}
