/*
 * Value holder for one extended channel-list entry; TVChannelListEx fills all four fields from
 * each parsed JSON entry.
 */
package philips.myremote.json;

public class ChannelListEx	{
	public String m_fingerprint;
	public String m_name;	
    String m_source;
    String m_netTVid;
    
    public ChannelListEx(String fingerprint,String name,String source,String netTVid)
    {
    	m_fingerprint=fingerprint;
    	m_name=name;
    	m_source=source;
    	m_netTVid=netTVid;
    }
}
