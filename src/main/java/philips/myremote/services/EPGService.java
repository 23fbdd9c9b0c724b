/*
 * Holds EPG settings for one device and marks it with the EPG-controller capability. The id is
 * fixed, while the recording flag, last favourite id and favourite list can be replaced together
 * through updateAttributes. The TV and satellite maps are set separately.
 */
package philips.myremote.services;

import java.util.ArrayList;
import java.util.Map;

public class EPGService extends DeviceService {

	private final String epgId;
	private String m_canRecord;
	private String m_lastFavId;
	private Map<String, String> m_TVMap;
	private Map<String, String> m_SatMap;
	private ArrayList<String> m_favList;

	public EPGService(String epgId, String canRecord, String lastfavId, ArrayList<String> favList) {
		setCapability(ServiceCapability.EPG_CONTROLLER);
		this.epgId = epgId;
		this.m_canRecord = canRecord;
		this.m_lastFavId = lastfavId;
		this.m_favList = favList;
	}

	/**
	 * Replaces only these three fields and leaves the id and both maps as they were; the list is
	 * stored as given, not copied.
	 */
	public void updateAttributes(String canRecord, String lastfavId,   ArrayList<String> favList) {
		this.m_canRecord = canRecord;
		this.m_lastFavId = lastfavId;
		this.m_favList = favList;
	}

	public String getEpgId() {
		return epgId;
	}

	public boolean getCanRecord() {
		// The flag string is compared case-insensitively, so "TRUE" or "true" gives true, while
		// null, "yes" or "1" give false.
		return m_canRecord!=null && m_canRecord.equalsIgnoreCase("true");
	}

	public ArrayList<String> getFavList() {
		return m_favList;
	}

	public String getLastfavId() {
		return m_lastFavId;
	}

	public Map<String,String> getTVMap() {
		return m_TVMap;
	}

	public void setTVMap(Map<String,String> tvMap) {
		this.m_TVMap = tvMap;
	}

	public Map<String,String> getSatMap() {
		return m_SatMap;
	}

	public void setSatMap(Map<String,String> satMap) {
		this.m_SatMap = satMap;
	}
}
