/*
 * Shows a snapping horizontal row of channel tiles for the selected device, filled from that
 * device's take-away-display data manager. On attach it finds the selected device and its manager,
 * builds the adapter, picks how many tiles fit from phone or tablet width, and subscribes to
 * capability messages. On detach it unsubscribes and drops all of these. The adapter reads items
 * for the current channel type, and switching type or a capability change reloads it. Now/next
 * programme data is drawn only while the device has the EPG capability.
 */
package philips.myremote.tad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import philips.myremote.MRApplication;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.AbsSnappingHorizontalListView;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.SnappingHorizontalListView;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class ChannelBar extends   SnappingHorizontalListView implements Handler.Callback  {
	
	/**
	 * Null before attach, after detach, or after the TAD capability is lost; the adapter then
	 * reports zero items.
	 */
	private TADDataManager m_TADDataManager =null;
	/**
	 * Built with this view as its callback, so pumped messages arrive in handleMessage.
	 */
	protected Handler m_messageHandler = new Handler(this);
	private MRADevice m_currentDevice;
	/**
	 * Chooses which channel list the adapter reads; starts at WATCH_TV and is changed only by
	 * showSateliteChannels and showWatchTV.
	 */
	private ChannelItem.ItemType m_currentChannelItemType=ChannelItem.ItemType.WATCH_TV;
	private static final String LOG = ChannelBar.class.getSimpleName();
	
	/**
	 * The same array is passed to both add and remove, so the subscriptions made on attach are
	 * exactly the ones removed on detach.
	 */
	private static final MessageID[] m_myMessages={		
		MessageID.DM_CAPABILITY_LOST_EPG,
		MessageID.DM_CAPABILITY_ADDED_EPG,
		MessageID.DM_CAPABILITY_LOST_TAD,
		MessageID.DM_CAPABILITY_ADDED_TAD,
	};
		
	public ChannelBar(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	public ChannelBar(Context context) {
		super(context);		
	}
	public ChannelBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	 @Override
	protected void onAttachedToWindow() {		
		 super.onAttachedToWindow();		
		 // Detach resets the manager to null, so every attach that follows a detach sets the bar
		 // up again.
		 if(m_TADDataManager==null)
		 {
			     m_currentDevice= MRApplication.getEngine().getSelectedDevice();
			     // With no selected device nothing is built, so the adapter stays null and the
			     // public show and update methods only log a warning.
			     if(m_currentDevice!=null)
			     {
			    	 m_TADDataManager = (TADDataManager)m_currentDevice.getService(ServiceCapability.TAKE_AWAY_DISPLAY);
			    	 TLog.d(LOG, "Channel bar active");
			    	 Drawable divider = getResources().getDrawable(R.drawable.bg_channelbar_divider);
			    	 setDivider(divider);		
			    	 m_channelBarAdapter = new  ChannelBarAdapter();
			    	 setAdapter(m_channelBarAdapter);
			    	 // Tiles shown: a phone shows 3 at 440 dp or more, otherwise 2; a tablet shows
			    	 // 5 at 710 dp or more, otherwise 4. For example, a phone of 411 dp shows 2.
			    	 if(MRApplication.IS_PHONE)
			    	 {
			    		   if(MRApplication.getDeviceMaxDP()>=440)
			    		   {			    	    
			    			   setChildDisplayCount(3);
			    		   }
			    		   else
			    		   {				    		   			    		   
			    			   setChildDisplayCount(2);
			    		   }
			    	 }
			    	 else
			    	 {
			    		 if(MRApplication.getDeviceMaxDP()>=710)
			    		 {
			    			 setChildDisplayCount(5);
			    		 }
			    		 else
			    		 {
			    			 setChildDisplayCount(4);
			    		 }
			    	 }	
			    	 // Subscribing comes after the adapter exists, because handleMessage calls
			    	 // notifyDataSetChanged on it directly.
			    	 MessagePumpEngine.addAppMessageHandler(m_messageHandler,m_myMessages);
			     }
			     else
			     {
			    	 TLog.e(LOG,"No device selected to start the channel bar");
			     }
		 }
	}
	@Override
	protected void onDetachedFromWindow() {		
		// Unsubscribing first stops capability messages from reaching a bar whose adapter is being
		// cleared.
		MessagePumpEngine.removeAppMessageHandler(m_messageHandler,m_myMessages);		
		m_channelBarAdapter =null;
		m_TADDataManager = null;
		m_currentDevice = null;
		setAdapter(null);
		TLog.d(LOG, "Channel bar deactive");
		super.onDetachedFromWindow();
	}
	
	public void measureLayoutOnEnteringTAD()
	{
		// Width is fixed to the parent's measured width while height is left unspecified, so the
		// parent must already have been measured.
		int height=MeasureSpec.makeMeasureSpec((((View) getParent()).getMeasuredHeight()), MeasureSpec.UNSPECIFIED);
		int width = MeasureSpec.makeMeasureSpec((((View)getParent()).getMeasuredWidth()), MeasureSpec.EXACTLY);		
		measure(width, height);		
	}
	  
	private ChannelBarAdapter m_channelBarAdapter;
	class ChannelBarAdapter extends  HorizontalListAdapter
	{		
		@Override
		public int getCount() {
			return (m_TADDataManager!=null)?m_TADDataManager.getChannelItemCount(m_currentChannelItemType):0;			
		}
		@Override
		public Object getItem(int position) {			
			return (m_TADDataManager!=null)? m_TADDataManager.getChannelItem(m_currentChannelItemType, position):null;						
		}

		@Override
		public long getItemId(int position) {			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reset so that a logo, name or now/next data from an earlier
			// position does not carry over.
			ChannelView chView = (ChannelView) convertView;
			 if(chView==null)
			 {
			  LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  chView = (ChannelView) li.inflate(R.layout.channel_view, null);		  
			 }			
			 else
			 {
				  chView.reset();
			 }
			if(m_TADDataManager != null){
				// When no item comes back, the reset view is returned empty.
				ChannelItem channel_item = m_TADDataManager.validateAndGet(m_currentChannelItemType, position);
				if(channel_item != null){
					// The logo is preferred, and the channel name is shown only when no logo is
					// found.
					Drawable channelLogo =  m_TADDataManager.getChannelLogo(channel_item.m_channelNumber, channel_item.m_channelListType);
					if(channelLogo != null)
					  chView.setChannelLogo(channelLogo);
					else
					  chView.setChannelName(channel_item.m_channelName);
					
					View nowNext = chView.findViewById(R.id.container_nowplaying);
					if(m_currentDevice.hasAccessibleCapability(ServiceCapability.EPG_CONTROLLER)){
					   if(nowNext != null){
						  if(nowNext.getVisibility() != View.VISIBLE)
					       nowNext.setVisibility(View.VISIBLE);
					       View nowNextWaiting  = chView.findViewById(R.id.nownext_waiting);
						   View nowNextData  = chView.findViewById(R.id.nownext_data);
						   // A null request time means now/next data has not arrived yet, so the
						   // waiting indicator shows in place of the data.
						   if(channel_item.m_lastRequestedTime ==null){
							   if(nowNextWaiting != null)
							     nowNextWaiting.setVisibility(View.VISIBLE);
							   if(nowNextData != null)
							     nowNextData.setVisibility(View.GONE);
						   }
						   else {
							   if(nowNextData != null)
							       nowNextData.setVisibility(View.VISIBLE);
							   if(nowNextWaiting != null)
									nowNextWaiting.setVisibility(View.GONE);

							   chView.NowPlayingData(channel_item.m_nowStartTime, channel_item.m_nowEndTime, 
									   channel_item.m_nowProgramTitle, channel_item.m_nowIsMovie);
							   chView.NextPlayingData(channel_item.m_nextStartTime, channel_item.m_nextEndTime, 
									   channel_item.m_nextprogramTitle, channel_item.m_nextIsMovie);
						   }
					   }
					}else if(nowNext != null && nowNext.getVisibility() != View.GONE)
								nowNext.setVisibility(View.GONE);

				}
				else
				{
					TLog.e(LOG, "!Opps we did not get channel item to fill the view!");
				}
			}
			return chView;
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		@Override
		public SCROLL_TYPE getScreenType() {
			return SCROLL_TYPE.CONTINUOUS;
		}
		@Override
		public boolean isRelayoutOnDataSetChanged() {
			return true;
		}
	}
	
	/**
	 * The bar is redrawn only when the updated range, inclusive, overlaps the visible positions.
	 * For example, a range of 5 to 10 with visible positions 7 to 9 or 4 to 6 redraws, but
	 * visible positions 1 to 3 do not.
	 */
	public void UpdateNowNextInfo(ChannelItem.ItemType channelItemType, int start_index, int end_index) {
		if(m_channelBarAdapter!=null)
		{
			// Updates for the channel type not on screen are ignored.
			if(channelItemType==this.m_currentChannelItemType )
			{
				// The last visible position is the first plus the child count minus one; with the
				// first at 7 and 3 children it is 9.
				if(start_index <= m_firstVisiblePosition + getChildCount() - 1)
				{
					if(m_firstVisiblePosition <= end_index)
					{
						invalidate();
					}
				}
			}
		}
		else
		{
		   TLog.w(LOG,"ChannelBar not initialized");
		}
	}

	public void showSateliteChannels(){
		   if(m_channelBarAdapter!=null)
		   {
			   // Notifying the adapter makes it reload its count and items from the newly chosen
			   // list.
			   m_currentChannelItemType =ChannelItem.ItemType.WATCH_SATELLITE;
			   m_channelBarAdapter.notifyDataSetChanged();		 
		   }
		   else
		   {
		      TLog.w(LOG,"ChannelBar not initialized");
		   }
	 }
	
	public void showWatchTV(){
		if(m_channelBarAdapter!=null)
		{
		   m_currentChannelItemType =ChannelItem.ItemType.WATCH_TV;
		   m_channelBarAdapter.notifyDataSetChanged();
		}
		else
		{
		  TLog.w(LOG,"ChannelBar not initialized");
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		// Capability messages carry the device in msg.obj, and only those for the bar's own device
		// change anything.
		MessageID m =MessageID.getID(msg.what);
		switch (m) {
		case DM_CAPABILITY_ADDED_EPG:
			 if(msg.obj.equals(m_currentDevice))
			 {
				 m_channelBarAdapter.notifyDataSetChanged();
			 }
			 return true;
		case DM_CAPABILITY_ADDED_TAD:
			 if(msg.obj.equals(m_currentDevice))
			 {
				 // The manager is fetched again because a TAD loss set it to null.
				 m_TADDataManager = (TADDataManager) m_currentDevice.getService(ServiceCapability.TAKE_AWAY_DISPLAY);	
				 m_channelBarAdapter.notifyDataSetChanged();
			 }
			 return true;
		case DM_CAPABILITY_LOST_EPG:
			 if(msg.obj.equals(m_currentDevice))
			 {
				 // Only a refresh is needed here, since getView checks the EPG capability each
				 // time it fills a tile.
				 m_channelBarAdapter.notifyDataSetChanged();
			 }
			 return true;
		case DM_CAPABILITY_LOST_TAD:
			 if(msg.obj.equals(m_currentDevice))
			 {
				 // With the manager null, getCount returns 0 and the bar empties.
				 m_TADDataManager = null;
				 m_channelBarAdapter.notifyDataSetChanged();
			 }
			 return true;
		default:            
			// Returning false leaves the message unhandled.
			TLog.i(LOG,  "Unhandled case in handleMessage:"+msg.what);
			return false;
		}		
	}		
}
