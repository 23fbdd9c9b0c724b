/*
 * Schedules background downloads of now/next programme data for windows of channels around a list
 * position and writes the results into the channel lists held by the device's take-away-display
 * service. processChannel picks a window of up to 10 channels either side of the index, trimmed so
 * it does not overlap pending downloads of the same type. downloadData keeps only channels whose
 * data is stale and submits a NowNextDownloader to a three-thread pool. The downloader's callbacks
 * drop it from the pending table and, on success, copy matching results onto the ChannelItems and
 * post TAD_NOW_NEXT_UPDATED; shutdown cancels everything and clears the references.
 */
package philips.myremote.tad;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import philips.myremote.epg.EPGUtils;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;

public class NowNextDataManager implements NowNextDownloader.NowNextDownloaderCallback {
	private static final String LOG = NowNextDataManager.class.getSimpleName();
	/**
	 * Window radius around the index passed to processChannel.
	 */
	private static final int ITAD_NN_HALF_CHUNK=10;
	/**
	 * Minimum gap in milliseconds between repeat requests for a channel that still has no now end
	 * time.
	 */
	private static final long WAIT_PERIOD=60000;
	private MRADevice m_selectedDevice;
	private TADDataManager m_TadDataManager;
	private final int m_MaxCuncurrentOperations=3;
	/**
	 * Pending downloads allowed before downloadData cancels one to make room: four, one more than
	 * the pool's threads.
	 */
	private final int m_MaxOperationsInQueue=m_MaxCuncurrentOperations+1;
	private ExecutorService m_downloadExecutor;
	/**
	 * Maps each submitted downloader to its Future so it can be cancelled; entries leave through
	 * the callbacks, eviction or shutdown.
	 */
	private Hashtable<NowNextDownloader,Future<?>> m_futurelist;
	
	/**
	 * Throws when the device's EPG is not linked, so no partly built manager exists; otherwise
	 * fetches the TADDataManager from the TAKE_AWAY_DISPLAY service.
	 */
	public NowNextDataManager(MRADevice device) throws Throwable
	{
		if(!EPGUtils.isLinkedDevice(device))
		{
			TLog.e(LOG,"Epg has not been linked so hence this execption, the obj has not bee created so remove its references");
			throw new Throwable("EPG not Linked")
			{
				private static final long serialVersionUID = 1L;
			};
		}
		m_selectedDevice=device;
		m_TadDataManager =(TADDataManager) m_selectedDevice
				.getService(ServiceCapability.TAKE_AWAY_DISPLAY);
		m_downloadExecutor= Executors.newFixedThreadPool(m_MaxCuncurrentOperations);
		m_futurelist=new Hashtable<NowNextDownloader, Future<?>>();
	}
	
	public Boolean downloadData(int StartIndex,int StopIndex,ChannelItem.ItemType type)
	{
		Boolean ret = true;
		TLog.i(LOG, "downloadData: Start:"+StartIndex+" End:"+StopIndex+" Type:"+type);
		StringBuilder strBuf = new StringBuilder();
		// Building the list also stamps m_lastRequestedTime on each chosen channel, so repeat
		// calls within the wait period pick fewer channels.
		int chCount =provideValidFetchChidList(type, StartIndex, StopIndex, strBuf);
		String selectedchannels=strBuf.toString();
		// Returns false and submits nothing when there is no device or no channel needs data.
		if(m_selectedDevice != null && chCount>0)
		{
			TLog.i(LOG, "Selected Channels for fetching data:"+selectedchannels+" Currently running operations:"+m_futurelist.size());
			// Eviction cancels the first entry the key iteration yields that has a Future;
			// Hashtable key order is not insertion order, so this is not necessarily the oldest.
			if(m_futurelist.size()>=m_MaxOperationsInQueue )
			{
				for(NowNextDownloader queued:new ArrayList<NowNextDownloader>(m_futurelist.keySet()))
				{
					Future<?> runner=m_futurelist.get(queued);
					if(runner!=null)
					{
						runner.cancel(true);
						m_futurelist.remove(queued);
						break;
					}
				}
			}
			NowNextDownloader downloader=new NowNextDownloader(type,StartIndex,StopIndex,chCount,selectedchannels ,m_selectedDevice,this);
			Future<?> future=m_downloadExecutor.submit(downloader);
			m_futurelist.put(downloader, future);
		}
		else
		{
			ret=false;
		}
		return ret;
	}
	
	public void shutdown()
	{
		TLog.i(LOG,"Cleaning up, so delete all references to this object");
		for(NowNextDownloader d:new ArrayList<NowNextDownloader>(m_futurelist.keySet()))
		{
			//cancel all the future obj
			Future<?> f=m_futurelist.get(d);
			if(f!=null)
				f.cancel(true);
		}
		m_futurelist.clear();
		m_futurelist=null;
		m_downloadExecutor.shutdownNow();
		m_selectedDevice=null;
		m_TadDataManager=null;
	}
	
	/**
	 * Results are matched to channels in list order: i walks from startIndex and j advances only
	 * on an id match. With list ids A,B,C and data A,C, A is applied at i=0, B is skipped, and C
	 * is applied at i=2; data out of list order stops later results being applied.
	 */
	@Override
	public void onNowNextDownloadCompleted(NowNextDownloader downloader,ChannelItem.ItemType type, int startIndex,int endIndex, ArrayList<NowNextInfo> data) {
		TLog.d(LOG,"Download completed  Type:"+type+"Start:"+startIndex+"Endindex:"+endIndex+"result-count:"+data.size());
		if(m_selectedDevice!=null)
		{
			if(m_futurelist.get(downloader)!=null)
			{
				m_futurelist.remove(downloader);
			}
			Vector<ChannelItem> chItemList = m_TadDataManager.getChannelListForType(type);
			// When the list has shrunk below endIndex, nothing is copied and no message is sent.
			if (chItemList!= null && chItemList.size() >= endIndex){
				int j = 0;
				// Locks the shared Vector while writing so readers that synchronize on it see the
				// whole batch.
				synchronized(chItemList) {
					for (int i = startIndex; i < endIndex && i < chItemList.size()&& j <data.size() ; i++){
						ChannelItem chItem = chItemList.get(i);
						if (data.get(j).m_channelId.equals(chItem.m_channelId)){
							chItem.addNowNextValues(data.get(j));
							j++;
						}
					}
				}
				MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.TAD_NOW_NEXT_UPDATED,type,startIndex,endIndex);
			}
		}
	}
	
	@Override
	public void onNowNextDownloadFailedOrCancelled(NowNextDownloader downloader) {
		if(m_futurelist.get(downloader)!=null)
		{
			m_futurelist.remove(downloader);
		}
	}
	
	/**
	 * Appends a comma-separated id list to ret for indices from startIdx up to endIdx and returns
	 * how many ids it added. A channel is chosen when its current programme has ended, or when it
	 * has no end time and was never requested or was last requested more than WAIT_PERIOD ago.
	 */
	private int provideValidFetchChidList(ChannelItem.ItemType type,int startIdx,int endIdx,StringBuilder ret)
	{
		int chCount=0;
		// Formatting to minutes and parsing back gives the current time cut to the minute in UTC;
		// a parse failure returns 0, so nothing is fetched.
		SimpleDateFormat utcFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		TimeZone gmtTime = TimeZone.getTimeZone("UTC");
		utcFormat.setTimeZone(gmtTime);
		String currentDateTimeinGMT = utcFormat.format(new Date());
		Date currentTime;
		try 
		{
			currentTime = utcFormat.parse(currentDateTimeinGMT);
		} 
		catch (ParseException e) 
		{
			TLog.w(LOG, "ParseException"+e.getMessage());
			return 0;
		}
		
		Vector<ChannelItem> chList=m_TadDataManager.getChannelListForType(type);
		if(chList==null)
			return 0;
		for(;startIdx<endIdx && startIdx<chList.size();startIdx++)
		{
			ChannelItem item=chList.get(startIdx);
			if(item.m_nowEndTime!=null)
			{
				// A channel whose current programme is still running is not requested again,
				// whatever m_lastRequestedTime holds.
				if(currentTime.after(item.m_nowEndTime))
				{
					ret.append((chCount==0)?item.m_channelId:","+item.m_channelId);
					chCount++;
					item.m_lastRequestedTime=currentTime;
				}
			}
			else
			{
				//Get current time minus last request time check if the diff is greater than 60seconds
				//if yes then request the data again
				if(item.m_lastRequestedTime==null || (currentTime.getTime()-item.m_lastRequestedTime.getTime())>WAIT_PERIOD)
				{
					ret.append((chCount==0)?item.m_channelId:","+item.m_channelId);
					chCount++;
					item.m_lastRequestedTime=currentTime;
				}
			}
		}
		return chCount;
	}
	
	/**
	 * With index 25 in a 100-channel list the window is 15 to 35. A pending download of the same
	 * type over 30 to 40 trims endPos to 29, and one over 20 to 30 contains the index, so nothing
	 * is downloaded.
	 */
	public void processChannel(ChannelItem.ItemType type,int index)
	{
		int startPos;
		int endPos;
		//Get the channel list for the type (TV or SAT)
		Vector<ChannelItem> chList=m_TadDataManager.getChannelListForType(type);
		// For index 5 startPos becomes 0, and endPos is capped at the list size.
		if(index-ITAD_NN_HALF_CHUNK<=0){ // check overflow
			startPos = 0;
		} else {
			startPos = index - ITAD_NN_HALF_CHUNK;
		}
		if(index+ITAD_NN_HALF_CHUNK>chList.size()){ // check overflow
			endPos = chList.size();
		} else {
			endPos = index + ITAD_NN_HALF_CHUNK;
		}
		//Download data 
		//Check if there is any download already taking place
		Boolean found=false;
		for(NowNextDownloader d:new ArrayList<NowNextDownloader>(m_futurelist.keySet()))
		{
			if(d.getItemType()!=type)
				continue;
			if(index>=d.getStartIdx() && index<=d.getStopIdx())	{
				found=true;
				break;
			}
			if(index<d.getStartIdx() && endPos>=d.getStartIdx()) {
				endPos=d.getStartIdx()-1; //trim the  end pos, so there is no over lap
			}
			if(index>d.getStopIdx() && startPos<=d.getStopIdx())	{
				startPos = d.getStopIdx()+1; //trim the start pos so there is no over lap
			}
		}
		if(index-startPos>=20) { //actual size limit = (2 *ITAD_NN_HALF_CHUNK)+1
			startPos=index-ITAD_NN_HALF_CHUNK; 
		}
		if(endPos-index>=20) { //actual size = (2 * ITAD_NN_HALF_CHUNK)+1
			endPos=index+ITAD_NN_HALF_CHUNK; //trim the list to required size
		}
		
		if(!found)
		{
			// If trimming leaves startPos at or past endPos, no channel is selected and
			// downloadData submits nothing.
			downloadData(startPos, endPos, type);
		}
	}
}
