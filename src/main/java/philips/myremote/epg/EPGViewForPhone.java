/*
 * Shows the TV programme guide for phones in one WebView and search results in a second WebView,
 * with only one of them visible at a time. Pages in either view call into the native side by
 * navigating to custom-scheme URLs. The WebViewClient passes these to parsePhilipsURL, which
 * matches them against EPGUtils patterns to switch channel, record, push a URL to the TV, show
 * dialogs or pickers, or start a search, and answers the page by loading URLs built by EPGUtils
 * into webView. A channel switch is checked asynchronously: the switch callback stores a
 * fingerprint, a message 3000 ms later asks for the current channel, and a pending record or TAD
 * action runs only if the fingerprints match.
 */
package philips.myremote.epg;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.base.BaseViewController;
import philips.myremote.json.PushURLToTV;
import philips.myremote.json.TVCurrentChannel;
import philips.myremote.json.TVSwitchChannel;
import philips.myremote.services.EPGService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.tad.TADLockScreenActivity;
import philips.myremote.tad.TADViewControllerWrapper;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Tooltip;
import philips.myremote.virtualremote.VirtualRemoteActivity;
import philips.oneremote.R;

/**
 * TV Guide implementation for the phone layout.
 * The guide is shown in a web view, search results in a second web view.
 */
public class EPGViewForPhone extends BaseViewController implements View.OnClickListener, SpeechkitModel.OnNuanceSearchResult, Handler.Callback, PushURLToTV.PushURLToTVCallback, TVSwitchChannel.TVSwitchChannelCallback, TVCurrentChannel.TVCurrentChannelCallback{
    private static final String LOG = EPGViewForPhone.class.getSimpleName();
	/**
	 * Message IDs registered in onResume and removed in onPause, so capability events arrive only
	 * while the activity is in the foreground; handleMessage has a case for each one.
	 */
	private static final MessagePumpEngine.MessageID[] m_myMessages = 
	{
		MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_JS,
		MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_JS,
        MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_EPG
	};
	
	/**
	 * Controls that setVisiblilityOfViews hides when the selected device is not linked and the
	 * guide shows its linking page.
	 */
	private static final int viewIdsShouldNotBeVisibleOnLinkingPage[] = {
		R.id.search_view, 
		R.id.search_selector,
		R.id.voicesearch,
		R.id.select_source,
	};
	
	/**
	 * All callback URLs built in this class are loaded into webView; searchWebView only shows
	 * pages loaded by performSearch.
	 */
	private WebView webView,searchWebView;
  	/**
  	 * Request code for the tooltip; onActivityResult uses it to clear the selected state of the
  	 * information button.
  	 */
  	public static final int TOOLTIP_REQUEST_CODE = 0;
  	/**
  	 * Set when a record-now link starts a channel switch. It is cleared after the record command
  	 * is sent in onTVCurrentChannelSuccess, or in onSwitchChannelError.
  	 */
  	private boolean m_record = false;
  	/**
  	 * Written by FetchLastSelectedId when it gets a non-null result, and by sourceChanged with the
  	 * code of the chosen source.
  	 */
  	private String m_lastFavId = null;
  	/**
  	 * Set by switchToTAD before the channel switch. It is cleared once the TAD screen is
  	 * requested, or on a switch error.
  	 */
  	private boolean m_tad = false;
  	/**
  	 * Fingerprint reported by a successful switch; onTVCurrentChannelSuccess compares the TV's
  	 * current fingerprint against it.
  	 */
  	private String m_fingerprint;
  	private AlertDialog dialog = null;
  	private ProgressBar loadingBar;
  	 
  	/**
  	 * Private message codes that handleMessage checks before it maps msg.what to a
  	 * MessagePumpEngine ID.
  	 */
  	private static final int CHANNEL_CHANGE_SUCCESS = 1000;
  	private static final int PUSH_URL_FAILURE = 1001;
  	
  	private EditText search;
  	private RelativeLayout search_wrapper;
  	private ImageView searchSelector;
	/**
	 * True while searchWebView is shown; onBackPressed uses it to return to the guide instead of
	 * leaving the activity.
	 */
	private boolean inSearch = false;
	private ImageButton voice;
    private SpeechkitModel m_speechkitmodel;
    private MRADevice m_selectedDevice = null;
	/**
	 * Refreshed from the speech model on every voice button click, which decides between
	 * cancelling and starting recognition.
	 */
	boolean m_voiceselectionstate = false;  	
	private Spinner m_selectSource;
	/**
	 * Labels currently in the source spinner, rebuilt by each isSourceButtonRequired call that
	 * gets a non-null service.
	 */
	private ArrayList<String> m_sourceOptions;
	/**
	 * Holds the last date and time chosen in the native pickers.
	 */
	private Calendar m_Calendar;

    @Override
    public void onCreate(Bundle savedInstence)
    {
        TLog.i(LOG, "onCreate");
        super.onCreate(savedInstence);
        setContentView(R.layout.epg_phone_view);
    
    	String msgId=null;
    	// A reminder notification starts this activity with STARTED_FROM_NOTIFICATION and a msgId;
    	// that id selects the reminder URL below instead of the main guide URL.
    	Bundle extra = getIntent().getExtras();
    	if (extra!=null && extra.getBoolean("STARTED_FROM_NOTIFICATION")){
			TLog.d(LOG, "Launch TV Guide from Reminder Notification");
			msgId = extra.getString("msgId");
		}
    	voice=(ImageButton) this.findViewById(R.id.voicesearch);
    	search_wrapper = (RelativeLayout)this.findViewById(R.id.search_wrapper);
        voice.setImageResource(R.drawable.voice_progress_background);
        voice.setOnClickListener(this);
            
        // The speech model reports back through onVoiceSearchResult and updateAudioLevel on this
        // activity.
        m_speechkitmodel = new SpeechkitModel(this);
        m_speechkitmodel.setOnNuanceSearchResult(this);
        loadingBar = (ProgressBar)findViewById(R.id.loading_icon);
    	webView = (WebView) findViewById(R.id.epg_web_view);
    	searchWebView = (WebView) findViewById(R.id.search_web_view);
    	searchSelector = (ImageView) findViewById(R.id.search_selector);
    	m_selectSource = (Spinner)findViewById(R.id.select_source);
    	// The listener is attached on a later pass of the UI queue, so the spinner's own initial
    	// selection does not load a source URL.
    	m_selectSource.post(new Runnable() {
			public void run() {
				m_selectSource.setOnItemSelectedListener(sourceChanged);
			}
		});
    	// Both views get the same client, so custom-scheme URLs from the search results page are
    	// parsed the same way as those from the guide.
    	setUpWebView(webView);
    	setUpWebView(searchWebView);
    	
    	
    	/* if msgId == null this is the main tv guide, otherwise the tv guide was launched from a reminder notification*/
    	m_selectedDevice = MRApplication.getEngine().getSelectedDevice();
    	String epgUrl;
    	// With no selected device, nothing is loaded into the guide view.
    	if (m_selectedDevice != null){
    		if (msgId == null)
    			epgUrl = EPGUtils.createEpgUrl(m_selectedDevice);
    		else
    			epgUrl = EPGUtils.createRemainderUrl(m_selectedDevice, msgId);
			webView.loadUrl(epgUrl);
    	}
    	
    	search = (EditText) findViewById(R.id.search);
    	// Must run after search is assigned, because it registers the editor listener on that
    	// field.
    	setUpSearch();
    
    	m_Calendar = Calendar.getInstance();
    	// When the device has more than one favourite list, this shows the spinner and may start a
    	// background fetch of the last selected source id.
    	updateSourceButton();
    }

    @Override
    public void onStart(){
        super.onStart();
    }
    
    @Override
    public void onResume()
    {
        TLog.i(LOG, "onResume");
        super.onResume();
        // Tells the guide page that the app is in the foreground; onPause sends false.
        webView.loadUrl(EPGUtils.createSetAppStateUrl(true));
		TLog.i(LOG,"appstate : true");
		MRApplication.trackScreenView(MRApplication.ScreenView.TV_GUIDE);
		// Uses the engine's current device, which can differ from the m_selectedDevice captured in
		// onCreate.
		boolean visible= EPGUtils.isLinkedDevice( MRApplication.getEngine().getSelectedDevice());
		setVisiblilityOfViews(visible);
		// A resource flag keeps the search toggle hidden whatever the link state.
		if(!getResources().getBoolean(R.bool.release_conf_enable_search)){
			searchSelector.setVisibility(View.GONE);
		}
		TLog.d(LOG, "visible" + visible );
    	MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
    }
    
 
    
    @Override
    public void onPause(){
    	super.onPause();
    	webView.loadUrl(EPGUtils.createSetAppStateUrl(false));
		TLog.i(LOG,"appState : false");
 		MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
   }
    
    @Override
    public void onDestroy(){
    	// Removes the speech dialog before the activity is torn down.
    	m_speechkitmodel.removeDialog();
		super.onDestroy();
	}
    
    /**
     * Applies the same visibility to every linking-page control. Even when visible is true, the
     * source spinner is then set INVISIBLE, which keeps its layout space, unless the device's EPG
     * service has more than one favourite list. isSourceButtonRequired also rebuilds the spinner
     * adapter on each call.
     */
    private void setVisiblilityOfViews(boolean visible)
	{
    	EPGService service= null;
		if(m_selectedDevice==null){
			
		}
		else{
			service= (EPGService) m_selectedDevice.getService(ServiceCapability.EPG_CONTROLLER);
		}
		int visibility = visible ? View.VISIBLE : View.GONE;
		for (int viewId : viewIdsShouldNotBeVisibleOnLinkingPage)
		{
			findViewById(viewId).setVisibility(visibility);
			if(!isSourceButtonRequired(service)){
				m_selectSource.setVisibility(View.INVISIBLE);
			}
		}
		if(!getResources().getBoolean(R.bool.release_conf_enable_search)){
			searchSelector.setVisibility(View.GONE);
		}
	}
    
    /**
     * Installs a shared WebViewClient that intercepts custom-scheme URLs and drives the loading
     * bar, enables JavaScript, and extends the user agent.
     */
    private void setUpWebView(WebView view)
    {
		view.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Once the activity is finishing, every URL is consumed by returning true, so no
	        	// action starts on a closing screen.
	        	if (isFinishing()){
	        		TLog.d(LOG, "activity isFinishing. Not processing URL:" + url);
	        		return true;
	        	}
	        	boolean handled=true;
	        	TLog.d(LOG,"Net TV Url :"+url);
	            // Custom-scheme URLs are consumed here and never loaded. Other URLs go to the
	            // default implementation, which returns false, so the WebView loads them itself.
	            if(url.startsWith("philips://"))
				{
					TLog.d(LOG, "Url :" + url);
					parsePhilipsURL(url);
				}
	        	
				else
					handled = super.shouldOverrideUrlLoading(view, url);
	        	return handled;
	        }
	        
	        @Override 
	        public void onPageFinished(WebView view, String url) { 
	            super.onPageFinished(view, url);
				// The bar is hidden both on finish and on error, so a failed load does not leave
				// it spinning.
				loadingBar.setVisibility(View.GONE);
	 
	        } 
	        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { 
	            super.onPageStarted(view, url, favicon);
	            loadingBar.setVisibility(View.VISIBLE);
	        } 
	        
	        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
	        	super.onReceivedError(view, errorCode, description, failingUrl);
	        	loadingBar.setVisibility(View.GONE);
	        }
        
		});
		// The chrome client returns false for alert, confirm and prompt, which leaves the
		// WebView's default handling of JavaScript dialogs in place.
		view.setWebChromeClient(new AVMWebChromClient()); 
		view.getSettings().setJavaScriptEnabled(true);
		String defaultUserAgentString = view.getSettings().getUserAgentString();
		// Appends the EPGUtils suffix to the default user agent instead of replacing it.
		view.getSettings().setUserAgentString(defaultUserAgentString + EPGUtils.getUserAgentString());
		TLog.d(LOG, "User Agent String :" + view.getSettings().getUserAgentString());
    }
    
    /**
     * Returns true only for a non-null service whose favourite list has more than one entry. As a
     * side effect it rebuilds m_sourceOptions and installs a new adapter. Labels are added in the
     * fixed order AC0, AS0, AC1, AS1, and any other code adds no label, so the list [AC0, XYZ]
     * returns true with a single spinner entry.
     */
    private boolean isSourceButtonRequired(EPGService service){
		TLog.i(LOG, "ISSourceButtonRequired");
		if (service != null) {
			ArrayList<String> fav_list = service.getFavList();
			m_sourceOptions = new ArrayList<String>();
			if ((fav_list != null) && (fav_list.size() > 1)) {
				if (fav_list.contains("AC0"))
					m_sourceOptions.add("TV tuner");
				if (fav_list.contains("AS0"))
					m_sourceOptions.add("Satellite");
				if (fav_list.contains("AC1"))
					m_sourceOptions.add("Tuner Favourites");
				if (fav_list.contains("AS1"))
					m_sourceOptions.add("Satellite Favourites");
				CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(this,R.layout.spinner_text_layout, m_sourceOptions);
				// The listener is detached before the adapter is swapped and re-attached later, so
				// the new adapter's initial selection does not reload the guide.
				m_selectSource.setOnItemSelectedListener(null);
				m_selectSource.setAdapter(spinnerAdapter);
				m_selectSource.post(new Runnable() {

					public void run() {
						m_selectSource.setOnItemSelectedListener(sourceChanged);
					}
				});
				return true;
			}
		}
    	return false;
    }
    
    
    private void updateSourceButton(){
    	EPGService service= null;
		if(m_selectedDevice==null){
		}
		else{
			service= (EPGService) m_selectedDevice.getService(ServiceCapability.EPG_CONTROLLER);
		}
		// A true result means service is non-null, so it can be dereferenced below.
		if (isSourceButtonRequired(service)){
				TLog.i(LOG, "Make Source Button visible");
				m_selectSource.setVisibility(View.VISIBLE);
				String epgID=service.getEpgId();
				TLog.i(LOG, "udid: "+ EPGUtils.getEpgUuid());
				if(epgID!=null){
					// The lookup runs off the UI thread; its result only updates m_lastFavId.
					FetchLastSelectedId obj = new FetchLastSelectedId();
					obj.execute(epgID);		
				}
				
			}	
    }
    
    /**
     * Builds a device-specific URL from the EPG id and parses the returned XML in doInBackground.
     * onPostExecute stores the id on the UI thread, and a null result leaves m_lastFavId as it
     * was.
     */
    class FetchLastSelectedId extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			 TLog.i(LOG,"fetching last selectetd id in background");
			 String epgId = params[0];
			 String url = EPGUtils.createSpecificDeviceLinkedUrl(epgId);
			 String lastFavId = EPGUtils.parseSpecificLinkedDeviceXml(url);
			 TLog.i(LOG,"lastFavId : "+lastFavId);
			 return lastFavId;
		}
		@Override
		protected void onPostExecute(String result){
			 TLog.i(LOG,"post execute: ");
			 if (result != null){
				 super.onPostExecute(result);
				 m_lastFavId = result;
			 }
		}
    		
    }
    

    /**
     * Runs when the page reports a successful link: it stores the id, forces the engine to rescan,
     * and reveals the linking-page controls.
     */
    private void onLinkOk(String jointspaceId,String epgId)
	{
		TLog.i(LOG, "onLinkOk");
		EPGUtils.setSelectedDeviceId(jointspaceId);
		MRApplication.getEngine().forceRescan();
		setVisiblilityOfViews(true);
	}
    
    /**
     * Patterns are tried in a fixed order and the first match wins; a URL that matches none is
     * only logged. The channel, TAD, record and push branches need a selected device with
     * VIRTUAL_REMOTE and otherwise show a "TV not found" toast.
     */
    private void parsePhilipsURL(String url)
	{
		Matcher m = EPGUtils.LINK_OK.matcher(url);

		if (m.matches())
		{
			TLog.d(LOG, "Loading Link OK:" + url);
			String jointspaceId = m.group(1);
			String epgId = m.group(2);
			onLinkOk(jointspaceId,epgId);
		}
		else if(EPGUtils.CHANGE_CHANNEL.matcher(url).matches()){
			if ((m_selectedDevice != null) && m_selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) 
			{
				Map<String, String> map = EPGUtils.getQueryMap(url);
				// The id defaults to "C" when the query has no channelid key; key matching is
				// exact and case-sensitive.
				String channelid = "C";
    			String favoriteid = null;
    			Set<String> keys = map.keySet();
    			String channel, preset;
    			for(String key: keys){
    				if (key.equals("channelid"))
    					channelid = map.get(key);
    				if (key.equals("Favoriteid"))
    					favoriteid = map.get(key);
    			}
    			TLog.d(LOG, "Channel Id :" +  channelid + " Favorite Id :" + favoriteid);
    			/* Channel ids starting with L carry a dotted preset number */
    			if(channelid.startsWith("L")){
    				String[] parts=channelid.split("\\.");
    				channel = "L";
    				preset = parts[0].replace("L", "") + "." +parts[1];
    			}
    			else{
	    			channel = getChannelType(channelid);
	    			preset = channelid.replaceAll("[\\D]", "");
    			}
    			
    			TLog.d(LOG, "Channel :" +  channel + " Number :" + preset);
    			// Older TV models get only the preset through EPGUtils.changeChannel, with no
    			// favourite id or channel type. The return skips onChangeChannel.
    			if (EPGUtils.isOldTV(m_selectedDevice.getJSModelName())){
    				EPGUtils.changeChannel(m_selectedDevice, preset);
        			return;
    			}
    			onChangeChannel(favoriteid, channel, preset);
    			return;
			}
			else{
				Toast.makeText(this, "TV not found on network", Toast.LENGTH_LONG).show();
			}
		} 
		else if(EPGUtils.VIEW_ON_TAD.matcher(url).matches()){
			if ((m_selectedDevice != null) && m_selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) 
			{
				Map<String, String> map = EPGUtils.getQueryMap(url);
				String id = "C";
    			String favoriteid = null;
    			Set<String> keys = map.keySet();
    			for(String key: keys){
    				if (key.equals("id"))
    					id = map.get(key);
    				if (key.equals("Favoriteid"))
    					favoriteid = map.get(key);
    			}
				// "S7" gives channel type "S" and preset "7"; switchToTAD then checks the
				// TAKE_AWAY_DISPLAY capability before switching.
				String channeltype = getChannelType(id);
				String preset = id.replaceAll("[\\D]", "");
				switchToTAD(favoriteid, channeltype,preset);
    			TLog.i(LOG, "View on TAD Clicked:" +
						"Fav Id :" +  favoriteid  + 
						"channel :" + channeltype + 
						"Preset :" + preset);
				return;	
			}else{
				Toast.makeText(this, "TV not found on network", Toast.LENGTH_LONG).show();
			}
		}
		else if(EPGUtils.RECORD_NOW.matcher(url).matches()){
			boolean canRecord = false;
			EPGService service= null;
			if(m_selectedDevice==null){
			}
			else{
				service= (EPGService) m_selectedDevice.getService(ServiceCapability.EPG_CONTROLLER);
			}
			if(service!=null){
				// Recording needs an EPG service that reports canRecord; a missing service counts
				// as not supported.
				canRecord = service.getCanRecord();
			}

			if(canRecord) {
				if ((m_selectedDevice != null) && m_selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) 
				{
					Map<String, String> map = EPGUtils.getQueryMap(url);
					String id = "C";
	    			String favoriteid = null;
	    			Set<String> keys = map.keySet();
	    			for(String key: keys){
	    				// Here the channel key is "Channelid" with a capital C, and matching is
	    				// exact, so a lower-case key leaves the id at "C".
	    				if (key.equals("Channelid"))
	    					id = map.get(key);
	    				if (key.equals("Favoriteid"))
	    					favoriteid = map.get(key);
	    			}
					String channeltype = getChannelType(id);
					String preset = id.replaceAll("[\\D]", "");
					// Set before the switch so that the later fingerprint check in
					// onTVCurrentChannelSuccess sends the record command.
					m_record=true;
	    			TLog.d(LOG, "fav ID :" + favoriteid + " : " + channeltype + " : " + preset);
					onChangeChannel(favoriteid, channeltype,preset);	
					return;
				}
				else{
					Toast.makeText(this, "TV not found on network", Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, "TV does not Support Recording", Toast.LENGTH_LONG).show();
		}
		else if((m = EPGUtils.VIEW_ON_TV.matcher(url)).matches()){
			// Group 1 of VIEW_ON_TV is the URL handed to PushURLToTV.
			String pushUrl = m.group(1);
			TLog.d(LOG,"Push URL ="+pushUrl);
			if(m_selectedDevice != null && m_selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)){
				TLog.d(LOG,"Calling Push URL Method");
				onPushURL(pushUrl, m_selectedDevice);
			}
			else{
				Toast.makeText(this, "TV not found on network", Toast.LENGTH_LONG).show();
			}
		}
		else if (EPGUtils.POP_UP.matcher(url).matches()) {
			    handlePopUp(url);
			} else if((m = EPGUtils.PROGRESS_INDICATOR.matcher(url)).matches()){
				String display = m.group(1);
				TLog.d(LOG,"display value=" + display);
				// parseInt throws on a non-numeric group. Values other than 0 and 1 leave the bar
				// unchanged, and nothing changes without a selected device.
				int value = Integer.parseInt(display);
				if (m_selectedDevice != null)
				{
					if(loadingBar!=null){
						if(value==0){
							loadingBar.setVisibility(View.GONE);
						}
						else if (value==1){
							loadingBar.setVisibility(View.VISIBLE);
						}
					}
				}	
			}
			else if(EPGUtils.RELOAD_SEARCH.matcher(url).matches()){
				// The search is repeated with referrer "EPG", while searches typed or spoken in
				// the app use "Home".
				Map<String, String> map = EPGUtils.getQueryMap(url);
				String text = null;
    			Set<String> keys = map.keySet();
    			for(String key: keys){
    				if (key.equals("Text"))
    					text = map.get(key);
    			}
    			if(text!=null){
    				// The text is decoded before it is placed in the search field and sent to the
    				// search URL.
    				text=EPGUtils.decodeString(text);
    				search.setText(text);
    				performSearch(text,"EPG","Text");
    			}
	    		return;
			}
			else if(EPGUtils.VIEW_ON_BROWSER.matcher(url).matches()){
				Map<String, String> map = EPGUtils.getQueryMap(url);
				String Url = null;
    			Set<String> keys = map.keySet();
    			for(String key: keys){
    				if (key.equals("Url"))
    					Url = map.get(key);
    			}
    			if(Url!=null){
    				Url=EPGUtils.decodeString(Url);
    				// The decoded Url opens in whatever activity handles ACTION_VIEW for it,
    				// outside this WebView.
    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
    				startActivity(browserIntent);
    			}
			}
			else if (EPGUtils.NATIVE_WIDGET.matcher(url).matches()){
				// The keys are scanned for WidgetType, then scanned again to collect that picker's
				// parameters. Keys that are absent stay null and lead to zero defaults in the
				// picker.
				Map<String, String> map = EPGUtils.getQueryMap(url);
    			Set<String> keys = map.keySet();
    			String Id = null,initDate = null,initTime = null,maxDate = null,minDate = null;
    			for(String key: keys){
    				if (key.equals("WidgetType")){
    					String widget = map.get(key);
    					if(widget.equalsIgnoreCase("DatePicker")){
    						for(String k : keys){
	    	    				if (k.equals("ID"))
	    	    					Id = map.get(k);
	    	    				if (k.equals("MaxDate"))
	    	    					maxDate = map.get(k);
	    	    				if (k.equals("MinDate"))
	    	    					minDate = map.get(k);
	    	    				if (k.equals("InitDate"))
	    	    					initDate = map.get(k);
	    	    			}
    						showDatePicker(Id, maxDate, minDate, initDate);
    					}
    					else if(widget.equalsIgnoreCase("TimePicker")){
    						for(String k : keys){
	    	    				if (k.equals("ID"))
	    	    					Id = map.get(k);
	    	    				if (k.equals("InitTime"))
	    	    					initTime = map.get(k);
	    	    			}
    						showTimePicker(Id, initTime);
    					}
    					else{
    						TLog.d(LOG, "Invalid WidgetType");
    					}	
				}
    		}
			}else
				TLog.e(LOG, "UNPARSED philips URL: " + url);
	}
    
    /**
     * initTime has the form "hour_minute": "9_5" opens the 24-hour picker at 09:05, and choosing
     * 14:30 sends "14_30" through timePickerCallback. Values are not zero-padded in either
     * direction, and a null initTime opens at 00:00.
     */
    private void showTimePicker(final String id, String initTime){
    	int hour = 0;
    	int min = 0;
    	if(initTime != null){
			String[] parts = initTime.split("_");
		    hour = Integer.parseInt(parts[0].toString());
		    min = Integer.parseInt(parts[1].toString());
    	}
    	TimePickerDialog.OnTimeSetListener timePickerListener = 
                new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            	m_Calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            	m_Calendar.set(Calendar.MINUTE, selectedMinute);  

            	String time = selectedHour+"_"+selectedMinute;
            	webView.loadUrl(EPGUtils.timePickerCallback(id, time));
            }
        };
        TimePickerDialog timePicker = new TimePickerDialog(this, timePickerListener, hour, min, true);
        timePicker.show();
    }
    
    /**
     * Each date has the form "year_month_day" with a 1-based month. The month is made 0-based for
     * the picker and the callback adds 1 back, so a page month of 3 round-trips as 3. A null date
     * leaves all three of its parts at 0.
     */
    private void showDatePicker(final String id, String maxDate, String minDate, String initDate){
    	int year = 0;
    	int	month = 0;
    	int	day = 0;
    	int	maxYear = 0;
    	int	maxMonth = 0;
    	int	maxDay = 0;
    	int 	minYear = 0;
    	int	minMonth = 0;
    	int	minDay = 0;
    	if(initDate != null){
			String[] parts = initDate.split("_");
		    year = Integer.parseInt(parts[0].toString());
		    month = Integer.parseInt(parts[1].toString()) - 1;//Calender month is starting from zero
		    day = Integer.parseInt(parts[2].toString());
    	}
    	if(maxDate != null){
			String[] parts = maxDate.split("_");
			maxYear = Integer.parseInt(parts[0].toString());
			maxMonth = Integer.parseInt(parts[1].toString()) - 1;//Calender month is starting from zero
			maxDay = Integer.parseInt(parts[2].toString());
    	}
    	if(minDate != null){
			String[] parts = minDate.split("_");
			minYear = Integer.parseInt(parts[0].toString());
		    minMonth = Integer.parseInt(parts[1].toString()) - 1;//Calender month is starting from zero
		    minDay = Integer.parseInt(parts[2].toString());
    	}
    	DatePickerDialog.OnDateSetListener listener =
                new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            	m_Calendar.set(Calendar.YEAR, year);
				m_Calendar.set(Calendar.MONTH, monthOfYear);
				m_Calendar.set(Calendar.DATE, dayOfMonth);
            	String date = year + "_" +
            			(monthOfYear+1) + "_" +
            			dayOfMonth;
            	webView.loadUrl(EPGUtils.datePickerCallback(id, date));
            }
        };
        DatePickerDialogWithRange datePickerDialog = new DatePickerDialogWithRange(this, listener, year, month, day, 
        		minYear, minMonth, minDay, maxYear, maxMonth, maxDay);
        datePickerDialog.show();
    }
		  	
    

    /**
     * Keeps only the letters of the id and accepts C, W or S in any case, otherwise "C". For
     * example "S45" gives "S", "123" gives an empty string and so "C", "CS7" gives "CS" and so
     * "C", and "s12" returns a lower-case "s".
     */
    private String getChannelType(String id){
		String channeltype = id.replaceAll("\\P{L}", "");
		if(channeltype == null || (!channeltype.equalsIgnoreCase("C") && 
				!channeltype.equalsIgnoreCase("W") &&
				!channeltype.equalsIgnoreCase("S"))){
			channeltype = "C";
		}
		return channeltype;
    }
    
    /**
     * Decodes the whole URL before splitting the query. Either "Button" or "Buttons" names the
     * labels, and a popup is shown only when there is a message and the activity is not finishing.
     */
    private void handlePopUp(String url){
    	String decoded = EPGUtils.decodeString(url);
    	Map<String, String> map = EPGUtils.getQueryMap(decoded);
	    String title = null;
		String message = null;
		String button = null;
		String callback = null;
		String timeOut = null;
		Set<String> keys = map.keySet();
		for(String key: keys){
			if (key.equals("Title"))
				title = map.get(key);
			if (key.equals("Message"))
				message = map.get(key);
			if ((key.equals("Button")) || (key.equals("Buttons")))
				button = map.get(key);
			if (key.equals("Callback"))
				callback = map.get(key);
			if (key.equals("Timeout"))
				timeOut = map.get(key);
		}
		if(message != null && !isFinishing()){
			createPopUP(title, message, button, callback, timeOut);
		}
    }
    
    /**
     * Comma-separated labels fill the positive, neutral and negative buttons in that order, and
     * any labels after the third are ignored. Each button reports its index 0, 1 or 2 to the page
     * callback. Without buttons the dialog closes itself after Timeout seconds, which defaults to
     * 3, and a Timeout of "0" also means 3.
     */
    private void createPopUP(String title,final String message,String buttons, final String callback, String timeOut){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
                .setTitle(title);
      	int time = 3;
      	int i=0;
		if(buttons != null){
			String[] labels = buttons.split(",");
			if(i<labels.length){
				 builder.setPositiveButton(labels[i++], new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   if(callback != null){
		                	webView.loadUrl(EPGUtils.createPopUpUrl(callback, 0));
		                	}
		                dialog.dismiss();
			           }
			       });
			}
			if(i<labels.length){
			builder.setNeutralButton(labels[i++], new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if(callback != null){
	                	webView.loadUrl(EPGUtils.createPopUpUrl(callback, 1));
	                	}	
		                dialog.dismiss();
		           }
		       });
			}
			if(i<labels.length){
			builder.setNegativeButton(labels[i++], new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if(callback != null){
	                	webView.loadUrl(EPGUtils.createPopUpUrl(callback, 2));
	                	}
		                		
		                dialog.dismiss();
		           }
		       });
			}
        }
		else{
		  	if(timeOut != null)
        		time = Integer.parseInt(timeOut);
          	if(time == 0)
          		time = 3;
          	// Seconds become milliseconds for postDelayed: a Timeout of "5" gives 5000.
          	time *= 1000;
        }
        // The field keeps only the most recent popup; an earlier one is not closed here.
        dialog = builder.create();
        dialog.show();
      	if(buttons == null){
      		timerDelayRemoveDialog(time,dialog);
      	}
    }
    
    /**
     * new Handler() binds to the calling thread's looper, so this must be called from a thread
     * with a looper, as the UI thread is here.
     */
    public void timerDelayRemoveDialog(long time, final AlertDialog d){
        new Handler().postDelayed(new Runnable(){
                public void run() {
                	if(d!=null)
                		d.dismiss();
                }
            }, time);
    }
    
    
    public class AVMWebChromClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
             return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return false;
        }
    }
	/**
	 * Finishes with RESULT_CANCELED after the base class handles the button.
	 */
	@Override
	public void onBackButtonPressed(View v)
	{
	    TLog.i(LOG, "onBackButtonPressed");
		super.onBackButtonPressed(v);
		setResult(RESULT_CANCELED, null);
		finish();
	}
	
	@Override
	public void onBackPressed(){
		// In search mode, back returns to the guide, hides the search bar and deselects the
		// toggle; the search text is kept.
		if(inSearch){
			searchWebView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			inSearch = false;
			searchSelector.setSelected(false);
			search_wrapper.setVisibility(View.GONE);
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onInformationClick(View view)
	{
        TLog.i(LOG, "onInformationClick");
		// The button stays selected while the tooltip is open and is cleared in onActivityResult.
		view.setSelected(true);
		boolean isLinked = EPGUtils.isLinkedDevice(MRApplication.getEngine().getSelectedDevice());
		if(!isLinked){
			Tooltip.startTooltipForResult(this, R.layout.epg_tooltip_phone_not_linked, true, TOOLTIP_REQUEST_CODE);
		}else{
			Tooltip.startTooltipForResult(this, R.layout.epg_tooltip_phone, true, TOOLTIP_REQUEST_CODE);
		}
	}
	
	
	/**
	 * Flips the toggle's selected state; the search bar is shown exactly when the toggle is
	 * selected.
	 */
	public void OnSearchSelectorPressed(View view){
		boolean selected = view.isSelected();
		selected = (selected ? false : true);
		view.setSelected(selected);
		if(view.isSelected()){
			search_wrapper.setVisibility(View.VISIBLE);
		}
		else
			search_wrapper.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == TOOLTIP_REQUEST_CODE)
			((ImageView)findViewById(R.id.controls_information_button)).setSelected(false);
		
		// Request code 3 comes from the PIN entry started in wifiLock; a successful PIN opens the
		// TAD screen.
		if(requestCode == 3 && resultCode == TADLockScreenActivity.PASSWORD_ENTRY_SUCCESS){
			showTad();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setUpSearch(){
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
            boolean handled = false;

	            // Only the IME search action is handled. Other actions return false so the default
	            // handling goes on, and empty text is still searched on this path.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                hideKeyboard();
	                String text = search.getText().toString();
	                handled=performSearch(text,"Home","Text");
	            }
	            return handled;
	        }
	    });
	}
	
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}
	
	/**
	 * Swaps the guide view for the results view and loads the search URL built from the device,
	 * text, referrer and search type. It always returns true.
	 */
	private boolean performSearch(String items, String referrer, String searchType){
		webView.setVisibility(View.GONE);
		searchWebView.setVisibility(View.VISIBLE);
		searchWebView.loadUrl(EPGUtils.getSearchUrl(m_selectedDevice, items, referrer, searchType));
		inSearch = true;
		return true;
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.voicesearch:
				TLog.i(LOG, "onVoiceSearchClick");
				// If recognition is already running the click cancels it, otherwise it starts a
				// new recognition.
				m_voiceselectionstate = m_speechkitmodel.getVoiceSelection();
				if (m_voiceselectionstate)
				{
					m_speechkitmodel.cancelRecognizer();

				} else
				{
					m_speechkitmodel.startNuanceRecognition();
				}
				break;

		}
	}

	@Override
	public void onVoiceSearchResult(String text) {
		// The field shows only the first comma-separated candidate, while the full text is sent to
		// the search.
		String searchResults[];
		searchResults = text.split(",");
		search.setText(searchResults[0]);
		performSearch(text,"Home","Voice");
	}


	@Override
	public void updateAudioLevel(int audiolevel) {
		// Scales the level by 100 into the drawable's 0 to 10000 level range, so a level of 50
		// becomes 5000.
		voice.setImageLevel(audiolevel * 100);

	}
	
	
	@Override 
	public boolean handleMessage(Message msg)
	{
		boolean handled = false;
		if(msg.what == CHANNEL_CHANGE_SUCCESS){
			TLog.d(LOG,"Channel Change Success received : Record :" + m_record);
			// The current channel is queried only when a record or TAD action is pending;
			// otherwise the delayed success message has nothing to check.
			if((m_selectedDevice !=null) && (m_record || m_tad)){
				(new TVCurrentChannel(m_selectedDevice,this)).getAsync();
			}
			handled = true;
		}
		else if(msg.what == PUSH_URL_FAILURE){
			Toast.makeText(this, R.string.epg_push_error, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else
		{
			// Codes other than the two private ones are mapped to MessagePumpEngine IDs.
			MessagePumpEngine.MessageID id = MessagePumpEngine.MessageID.getID(msg.what);
			switch (id)
			{
				case DM_CAPABILITY_ADDED_EPG:
					MRADevice newDevice = (MRADevice) msg.obj;
					// Reacts only when the capability was added to the device this screen is
					// using.
					if (newDevice.equals(m_selectedDevice))
					{
						EPGService service = null;
						if (m_selectedDevice == null) {
						} else {
							service = (EPGService) m_selectedDevice
									.getService(ServiceCapability.EPG_CONTROLLER);
						}
						if (service != null) {
							if (isSourceButtonRequired(service)) {
								m_selectSource.setVisibility(View.VISIBLE);
							}
						}
					}
					handled =true;
					break;
				
				case DM_CAPABILITY_ADDED_JS:
					// Both an added and a lost JS capability recompute the accessibility value and
					// pass it to the guide page.
					int access = EPGUtils.getTVAccessibility(m_selectedDevice);
					webView.loadUrl(EPGUtils.createSetTVAccessibilityUrl(access));
					TLog.d(LOG,"Set TV Accessibility Called with parameter :" + access);
					handled=true;
					break;
				case DM_CAPABILITY_LOST_JS:
					access = EPGUtils.getTVAccessibility(m_selectedDevice);
					webView.loadUrl(EPGUtils.createSetTVAccessibilityUrl(access));
					TLog.d(LOG,"Set TV Accessibility Called with parameter :" + access);
					handled=true;
					break;
				default:
					handled = super.handleMessage(msg);
					break;
			}
		}
		
		return handled;
	}
	
	public void onPushURL(String pushUrl,MRADevice m_selectedDev){
		if(m_selectedDev!=null){
			PushURLToTV pushUrlTotv = new PushURLToTV(m_selectedDev,this,pushUrl);
			pushUrlTotv.push();
		}
	}
	
	/**
	 * The failure is posted to m_messageHandler, and the toast is shown from the PUSH_URL_FAILURE
	 * branch of handleMessage.
	 */
	@Override
	public void onPushURLError(){
		TLog.d(LOG,"Push URL Error Received");
		Message message= Message.obtain(m_messageHandler, PUSH_URL_FAILURE);
		m_messageHandler.sendMessage(message);
	}
	
	@Override
	public void onPushURLToTVCompleted(){
		// A successful push moves the user to the virtual remote.
		VirtualRemoteActivity.startVirtualRemote(this);					
	}
	
	/**
	 * The switch result comes back through onSwitchChannelSuccess or onSwitchChannelError.
	 */
	private void onChangeChannel(String favId, String channel,String number){
		if(m_selectedDevice!=null){
			TVSwitchChannel tvSwitchChannel = new TVSwitchChannel( m_selectedDevice, this, favId, channel, number);
			tvSwitchChannel.switchChannel();
		}
	}
	
	private void switchToTAD(String favid, String channel,String number){
		if(m_selectedDevice!=null){
			if ((m_selectedDevice != null) && m_selectedDevice.hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) 
			{
				// Set before the switch so that a matching fingerprint later leads to wifiLock.
				m_tad = true;
				onChangeChannel(favid, channel,number);
			}
			else
				Toast.makeText(this, "Your Device does not Support TAD", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onSwitchChannelError(){
		TLog.d(LOG,"Switch Channel Error Received");
		Toast.makeText(getApplicationContext(), "Channel Unavailable", Toast.LENGTH_LONG).show();
		// Both pending flags are cleared so that a later switch does not trigger a stale record or
		// TAD action.
		m_tad = false;
		m_record = false;
	}
	
	@Override
	public void onSwitchChannelSuccess(String fingerprint){
		TLog.d(LOG,"Switch Channel Success Received");
		m_fingerprint = fingerprint;
		Message message= Message.obtain(m_messageHandler, CHANNEL_CHANGE_SUCCESS);
		// The current channel is checked 3000 ms later by the CHANNEL_CHANGE_SUCCESS branch of
		// handleMessage.
		m_messageHandler.sendMessageDelayed(message, 3000);
		
	}
	
	@Override
	public void onTVCurrentChannelSuccess(String fingerprint){
		TLog.d(LOG,"Get Current Channel Success Received");
		
		// The comparison ignores surrounding spaces and case. Recording takes precedence when both
		// flags are set, and on a mismatch both flags stay set.
		if (m_fingerprint.trim().equalsIgnoreCase(fingerprint.trim())) {
			TLog.i(LOG, "Fingerprints are matching");
			if (m_record) {
				EPGUtils.sendRecordCommand(m_selectedDevice);
				m_record = false;
			} else if (m_tad) {
				wifiLock();
				m_tad = false;
			}

		} else {
			TLog.i(LOG, "Fingerprints does not match");
		}
	}
	
	/**
	 * Errors leave m_record and m_tad unchanged.
	 */
	@Override
	public void onTVCurrentChannelError(int err){
	}
	
	private void wifiLock(){
		boolean isLocked = MRAPreferences.getTadLockStatus();
		// With the TAD lock on, PIN entry opens with request code 3 and onActivityResult calls
		// showTad on success; otherwise showTad runs at once.
		if(isLocked){
			TADLockScreenActivity.showPinEntry(this, 3, TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM);
		}
		else{
			showTad();
		}
	}
	
	private void showTad(){
		TLog.i(LOG,"show Wifi Smart screen:");		
		Intent intent = new Intent(this,TADViewControllerWrapper.class);
		// Request code 1 has no branch in onActivityResult.
		startActivityForResult(intent, 1);
	}
	public void performSearch(View v){
		String text = search.getText().toString();
    	// Empty text is ignored here, unlike the keyboard search action.
    	if(!text.isEmpty()){
			hideKeyboard();
			performSearch(text,"Home","Text");
		}
	}
	
	/**
	 * Maps the chosen label back to its source code, stores it in m_lastFavId and reloads the
	 * guide for that source. The labels must match those added in isSourceButtonRequired exactly,
	 * and an unknown label does nothing.
	 */
	private final AdapterView.OnItemSelectedListener sourceChanged = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int Pos, long id) {
			String selectedsource = (String)m_selectSource.getSelectedItem();
			TLog.i(LOG,"Selected source is:"+ selectedsource);
			if(selectedsource.equals("TV tuner")){
				m_lastFavId = "AC0";
				String epgUrl = EPGUtils.createSourceEpgUrl(m_selectedDevice, m_lastFavId);
				webView.loadUrl(epgUrl);
			} else if(selectedsource.equals("Satellite")){
				m_lastFavId = "AS0";
				String epgUrl = EPGUtils.createSourceEpgUrl(m_selectedDevice, m_lastFavId);
				webView.loadUrl(epgUrl);
			} else if(selectedsource.equals("Tuner Favourites")){
				m_lastFavId = "AC1";
				String epgUrl = EPGUtils.createSourceEpgUrl(m_selectedDevice, m_lastFavId);
				webView.loadUrl(epgUrl);
			} else if(selectedsource.equals("Satellite Favourites")){
				m_lastFavId = "AS1";
				String epgUrl = EPGUtils.createSourceEpgUrl(m_selectedDevice, m_lastFavId);
				webView.loadUrl(epgUrl);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	
	public class CustomSpinnerAdapter extends ArrayAdapter<String> {

		public CustomSpinnerAdapter(Context context, int textViewResourceId,
				ArrayList<String> m_sourceOptions) {
			super(context, textViewResourceId, m_sourceOptions);
		}

		/**
		 * Reuses convertView when one is given and sets fixed dropdown dimensions only on newly
		 * inflated rows. Row text comes from the activity's m_sourceOptions, and the row at the
		 * spinner's selected position gets the highlight background while others are transparent.
		 */
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				view = View.inflate(getContext(),
						R.layout.spinner_text_layout, null);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						getResources().getDimensionPixelSize(
								R.dimen.dropdown_item_width),
						getResources().getDimensionPixelSize(R.dimen.dropdown_item_height));
				view.setLayoutParams(lp);
			}
			TextView text = (TextView) view.findViewById(R.id.text1);
			text.setText(m_sourceOptions.get(position));
			if (m_selectSource.getSelectedItemPosition() == position) {
				view.setBackgroundResource(R.drawable.spinner_item_background);
			} else {
				view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			return view;
	 }
	}
}
