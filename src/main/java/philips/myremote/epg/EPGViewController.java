/*
 * A fragment that shows a guide web page in a WebView and turns the page's custom-scheme
 * navigations into native actions on the currently selected TV device. These actions are channel
 * switches, recording, pushing a URL, pop-up dialogs, date and time pickers, search and title
 * updates. The URL parser matches each intercepted URL against the EPGUtils patterns in a fixed
 * order and dispatches it to a single handler; results go back to the page by loading URLs built
 * by EPGUtils into webView. Channel switching is asynchronous: TVSwitchChannel reports a
 * fingerprint, a delayed message re-reads the current channel, and only a matching fingerprint
 * triggers the pending record or TAD action held in m_record and m_tad. Capability messages from
 * MessagePumpEngine are received only between onResume and onPause, and while a search is shown a
 * second WebView takes the guide's place.
 */
package philips.myremote.epg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.view.LayoutInflater;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import philips.myremote.MRApplication;
import philips.myremote.apphome.AppHomeViewController;
import philips.myremote.base.BaseFragment;
import philips.myremote.json.PushURLToTV;
import philips.myremote.json.TVCurrentChannel;
import philips.myremote.json.TVSwitchChannel;
import philips.myremote.services.EPGService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.services.VirtualRemoteService;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.myremote.virtualremote.VirtualRemoteActivity;
import philips.oneremote.R;

public class EPGViewController extends BaseFragment implements Handler.Callback,
        View.OnClickListener, SpeechkitModel.OnNuanceSearchResult, PushURLToTV.PushURLToTVCallback,
        TVSwitchChannel.TVSwitchChannelCallback, TVCurrentChannel.TVCurrentChannelCallback {

    /**
     * Tag used by every TLog call in this class and its inner classes.
     */
    private static final String LOG = EPGViewController.class.getSimpleName();

    /**
     * Device the guide talks to; read from the engine in onActivityCreated and checked again in
     * onResume, where a null or no-longer-selected device sends the user back to app home.
     */
    private MRADevice m_selectedDevice = null;

    /**
     * Private message codes posted to m_messageHandler; handleMessage tests them before mapping
     * msg.what to a MessagePumpEngine ID, so a MessageID with the same value would be taken by
     * these branches instead.
     */
    private final static int CHANNEL_CHANGE_SUCCESS = 1000;
    private final static int PUSH_URL_FAILURE = 1001;
    /**
     * Passed as the rc argument of every command sent by sendRC6RemoteCommand.
     */
    private final static int RC6 = 3;
    /**
     * Dialog id handed to showDialog when the selected device loses its JS capability;
     * onCreateDialog builds the connection-lost dialog for it.
     */
    private final static int DIALOG_CONNECTION_LOST = 2;

    /**
     * IDs of the controls that are shown only once the device is linked; filled in the static
     * block and toggled together by setVisiblilityOfViewsThatShouldNotBeVisibleOnLinkingPage.
     */
    private static final int[] viewIdsShouldNotBeVisibleOnLinkingPage;
    /**
     * Message IDs this fragment registers for in onResume and unregisters in onPause.
     */
    private static final MessagePumpEngine.MessageID[] m_myMessages;
    private ImageButton m_volumeUp;
    private ImageButton m_volumeDown;

    private ImageButton m_voiceButton;
    /**
     * Last connection-lost dialog built by onCreateDialog, kept so onPause and device recovery can
     * dismiss it.
     */
    private AlertDialog currentDeviceLostDialog;

    private FrameLayout m_searchField;
    private EditText m_search;
    private ProgressBar loadingBar;

    private TextView m_title;
    /**
     * m_record and m_tad mark the action to perform once a channel switch is confirmed; they are
     * set before onChangeChannel and cleared on a matching fingerprint or on a switch error.
     */
    private boolean m_record = false;
    private boolean m_tad = false;
    /**
     * True while searchWebView stands in for webView; onBackButtonPressed uses it to swap back
     * instead of leaving the screen.
     */
    private boolean inSearch = false;
    private WebView webView;
    private WebView searchWebView;
    private Spinner m_selectSource;
    private ArrayList<String> m_sourceOptions;
    private SpeechkitModel m_speechKitModel;
    /**
     * Source id last chosen in the spinner or fetched by FetchLastSelectedId; null until one of
     * those happens.
     */
    private String m_lastFavId = null;
    /**
     * Message id taken from a reminder notification; used once in onActivityCreated to open the
     * reminder page and then cleared.
     */
    private String m_msgId = null;
    /**
     * Fingerprint from the last successful switch, compared against the one reported by
     * TVCurrentChannel.
     */
    private String m_fingerprint;
    /**
     * Receives the last date and time chosen in the native pickers; created at the end of
     * onActivityCreated.
     */
    private Calendar m_Calendar;

    /**
     * Reloads the guide for the source picked in the spinner. Labels are matched by exact text
     * against those added by isSourceButtonRequired, and each label maps to one fav id:
     * "Satellite", for example, gives "AS0". Any other label leaves both m_lastFavId and the page
     * unchanged.
     */
    private final AdapterView.OnItemSelectedListener sourceChanged = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int Pos, long id) {
            String selectedsource = (String) m_selectSource.getSelectedItem();
            String epgUrl;
            TLog.i(LOG, "Selected source is:" + selectedsource);
            if (selectedsource.equals("TV tuner")) {
                m_lastFavId = "AC0";
                epgUrl = EPGUtils.createSourceEpgUrl(m_selectedDevice, m_lastFavId);
                webView.loadUrl(epgUrl);
            } else if (selectedsource.equals("Satellite")) {
                m_lastFavId = "AS0";
                epgUrl = EPGUtils.createSourceEpgUrl(m_selectedDevice, m_lastFavId);
                webView.loadUrl(epgUrl);
            } else if (selectedsource.equals("Tuner Favourites")) {
                m_lastFavId = "AC1";
                epgUrl = EPGUtils.createSourceEpgUrl(m_selectedDevice, m_lastFavId);
                webView.loadUrl(epgUrl);
            } else if (selectedsource.equals("Satellite Favourites")) {
                m_lastFavId = "AS1";
                epgUrl = EPGUtils.createSourceEpgUrl(m_selectedDevice, m_lastFavId);
                webView.loadUrl(epgUrl);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    static {

        // Views to toggles visibility on linking page/app page
        viewIdsShouldNotBeVisibleOnLinkingPage = new int[]
        {
                R.id.search_view,
                R.id.voicesearch,
                R.id.select_source,
                R.id.control_volume_up,
                R.id.control_volume_down
        };

        // Capability changes that handleMessage reacts to.
        m_myMessages = new MessagePumpEngine.MessageID[]{
                MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_JS,
                MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_JS,
                MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_EPG

        };

    }

    /**
     * Inflates the guide layout, sets up the main WebView and wires the volume buttons. When the
     * arguments carry STARTED_FROM_NOTIFICATION, msgId is saved so that onActivityCreated loads
     * the reminder page instead of the plain guide.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TLog.i(LOG, " onCreateView");
        Bundle extra = this.getArguments();
        if (extra != null && extra.getBoolean("STARTED_FROM_NOTIFICATION")) {
            TLog.d(LOG, "Launch TV Guide from Reminder Notification");
            m_msgId = extra.getString("msgId");
        }
        View view = inflater.inflate(R.layout.epg_view, container, false);

        webView = (WebView) view.findViewById(R.id.epg_web_view);
        this.setUpWebView(webView);

        loadingBar = (ProgressBar) view.findViewById(R.id.loading_icon);
        m_title = (TextView) view.findViewById(R.id.tab_title);
        m_voiceButton = (ImageButton) view.findViewById(R.id.voicesearch);
        m_selectSource = (Spinner) view.findViewById(R.id.select_source);
        // The selection listener is attached later through the view's message queue rather than at
        // once; isSourceButtonRequired follows the same order after replacing the adapter.
        m_selectSource.post(new Runnable() {
            @Override
            public void run() {
                m_selectSource.setOnItemSelectedListener(sourceChanged);
            }
        });
        m_volumeUp = (ImageButton) view.findViewById(R.id.control_volume_up);
        m_volumeDown = (ImageButton) view.findViewById(R.id.control_volume_down);
        m_volumeUp.setOnClickListener(this);
        m_volumeDown.setOnClickListener(this);

        return view;
    }

    /**
     * Rebuilds m_sourceOptions from the service's fav list and installs a new adapter, returning
     * true only when the list has more than one entry. Labels are added in a fixed order for the
     * four known ids, so a list of "AS0", "AC0" yields "TV tuner", "Satellite". Unknown ids are
     * ignored, so the spinner can hold fewer entries than the list. A null service, or a list of
     * zero or one entries, returns false.
     */
    private boolean isSourceButtonRequired(EPGService service) {

        TLog.i(LOG, "ISSourceButtonRequired");
        boolean status = false;
        if (service != null) {
            ArrayList<String> fav_list = service.getFavList();
            m_sourceOptions = new ArrayList<String>();

            if ((fav_list != null) && (fav_list.size() > 1)) {
                status = true;

                if (fav_list.contains("AC0")) {
                    m_sourceOptions.add("TV tuner");
                }
                if (fav_list.contains("AS0")) {
                    m_sourceOptions.add("Satellite");
                }
                if (fav_list.contains("AC1")) {
                    m_sourceOptions.add("Tuner Favourites");
                }
                if (fav_list.contains("AS1")) {
                    m_sourceOptions.add("Satellite Favourites");
                }

                // Custom Adapter is required to show items in spinner
                CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(getActivity(),
                        R.layout.spinner_text_layout, m_sourceOptions);

                // The listener is removed before setAdapter and re-attached through post, so the
                // adapter swap happens with no listener attached.
                m_selectSource.setOnItemSelectedListener(null);
                m_selectSource.setAdapter(spinnerAdapter);
                m_selectSource.post(new Runnable() {
                    @Override
                    public void run() {
                        m_selectSource.setOnItemSelectedListener(sourceChanged);
                    }
                });
            }
        }
        return status;
    }

    /**
     * Shows the source spinner when isSourceButtonRequired allows it and, if the service has an
     * EPG id, starts FetchLastSelectedId to restore m_lastFavId in the background. service is
     * non-null inside the branch because isSourceButtonRequired returns false for null.
     */
    private void updateSourceButton() {

        EPGService service = (m_selectedDevice == null) ? null
            : (EPGService) m_selectedDevice.getService(ServiceCapability.EPG_CONTROLLER);

        if (isSourceButtonRequired(service)) {
            TLog.i(LOG, "Make Source Button visible");
            m_selectSource.setVisibility(View.VISIBLE);
            String epgID = service.getEpgId();
            TLog.i(LOG, "udid: "+ EPGUtils.getEpgUuid());

            if (epgID != null) {
                FetchLastSelectedId obj = new FetchLastSelectedId();
                obj.execute(epgID);

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Tells the page the app is in the foreground and registers for capability messages before
     * validating the device. onPause sends the matching false state.
     */
    @Override
    public void onResume() {
        TLog.i(LOG, "onResume");
        super.onResume();
        webView.loadUrl(EPGUtils.createSetAppStateUrl(true));
        TLog.i(LOG, "appState : " + true);
        MRApplication.trackScreenView(MRApplication.ScreenView.TV_GUIDE);
        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
        TLog.i(LOG, "current device : " + m_selectedDevice);
        // A device that was deselected elsewhere while this screen was paused also counts here, so
        // the guide is left rather than shown for the wrong TV.
        if (m_selectedDevice == null || !m_selectedDevice.isSelectedDevice()) {
            TLog.w(LOG, "Selected device is null or device selection is changed");
            this.returnToAppHome();
        }
        else {
            // Volume commands go through the VIRTUAL_REMOTE service, so the buttons follow that
            // capability.
            boolean enable = m_selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE);
            m_volumeUp.setEnabled(enable);
            m_volumeDown.setEnabled(enable);
            boolean visible = EPGUtils.isLinkedDevice(m_selectedDevice);
            setVisiblilityOfViewsThatShouldNotBeVisibleOnLinkingPage(visible);
            // A resource flag removes both the text and the voice search controls, whatever the
            // link state.
            if (!this.getResources().getBoolean(R.bool.release_conf_enable_search)) {
                m_searchField.setVisibility(View.GONE);
                m_voiceButton.setVisibility(View.GONE);
            }
            TLog.d(LOG, "onResume,visible" + visible);
        }

    }

    /**
     * Shows or hides the link-only controls together, using INVISIBLE so they keep their layout
     * space. The source spinner is in that set but is forced back to INVISIBLE whenever
     * isSourceButtonRequired returns false, for example when the device has a single source.
     */
    private void setVisiblilityOfViewsThatShouldNotBeVisibleOnLinkingPage(boolean visible) {
        EPGService service = (m_selectedDevice == null) ? null
                : (EPGService) m_selectedDevice.getService(ServiceCapability.EPG_CONTROLLER);
        int newVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        for (int viewId : viewIdsShouldNotBeVisibleOnLinkingPage) {
            findViewById(viewId).setVisibility(newVisibility);
            if (!isSourceButtonRequired(service)) {
                m_selectSource.setVisibility(View.INVISIBLE);
            }
        }
        if (!this.getResources().getBoolean(R.bool.release_conf_enable_search)) {
            m_searchField.setVisibility(View.GONE);
            m_voiceButton.setVisibility(View.GONE);
        }
    }

    /**
     * @param epgWebView
     *            Sets up the WebViews used for the EPG and for searching
     */
    private void setUpWebView(WebView epgWebView) {
        // Each link in the app's custom scheme is consumed here and sent to the URL parser, while
        // other URLs fall through to default loading. Once the host is finishing, every URL is
        // swallowed so no handler touches the closing UI.
        epgWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isFinishing()) {
                    TLog.d(LOG, "fragment isFinishing. Not processing URL:" + url);
                    return true;
                }

                TLog.d(LOG, "Net TV Url :" + url);
                boolean handled = false;
                if (url.startsWith("philips://")) {
                    parsePhilipsURL(url);
                    handled = true;
                }
                // Returning true tells WebView not to load the URL itself.
                return handled || super.shouldOverrideUrlLoading(view, url);
            }

            // The loading bar follows page loads: it is shown on start and hidden on finish or
            // error. The page can also drive it through the progress-indicator URL.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadingBar.setVisibility(View.GONE);
            }

        });
        // Alerts, confirms and prompts from the page go to AVMWebChromClient.
        epgWebView.setWebChromeClient(new AVMWebChromClient());
        epgWebView.getSettings().setJavaScriptEnabled(true);
        // Appends the EPGUtils suffix to the platform's default agent, keeping the default part
        // intact.
        String agent = epgWebView.getSettings().getUserAgentString();
        epgWebView.getSettings().setUserAgentString(agent + EPGUtils.getUserAgentString());
    }

    /**
     * Reads the selected device, wires voice and text search, and loads the first guide page.
     * m_searchField and m_search are looked up here, so onResume and the search code rely on this
     * having run first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        TLog.i(LOG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        m_selectedDevice = MRApplication.getEngine().getSelectedDevice();
        m_voiceButton.setOnClickListener(this);
        m_speechKitModel = new SpeechkitModel(getActivity());
        m_speechKitModel.setOnNuanceSearchResult(this);
        m_searchField = (FrameLayout) this.findViewById(R.id.search_view);
        m_search = (EditText) this.findViewById(R.id.search);
        // Runs even when no device is selected; the null check that follows then sends the user
        // home.
        updateSourceButton();
        if (m_selectedDevice != null) {
            this.setUpSearch();
            String epgUrl;
            if (m_msgId == null) {
                epgUrl = EPGUtils.createEpgUrl(m_selectedDevice);
            } else {
                // A pending reminder id opens its page, e.g. msgId "x" loads
                // createRemainderUrl(device, "x"); clearing m_msgId afterwards makes a later
                // reload show the normal guide.
                epgUrl = EPGUtils.createRemainderUrl(m_selectedDevice, m_msgId);
            }
            m_msgId = null;
            webView.loadUrl(epgUrl);
        } else {
            TLog.w(LOG, "Selected Device is null");
            this.returnToAppHome();
        }
        m_Calendar = Calendar.getInstance();
    }

    /**
     * Mirror of onResume: tells the page the app is in the background, stops capability messages
     * and closes any connection-lost dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        webView.loadUrl(EPGUtils.createSetAppStateUrl(false));
        TLog.i(LOG, "appState : " + false);
        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
        dismissDeviceLostDialogs();
    }

    @Override
    public void onDestroy() {
        // Closes any dialog held by the speech model before the fragment is torn down.
        m_speechKitModel.removeDialog();
        super.onDestroy();
    }

    /**
     * Gives the search WebView the same clients as the guide and runs a search when the keyboard's
     * search action fires; other editor actions return false so the default handling continues.
     */
    private void setUpSearch() {

        searchWebView = (WebView) this.findViewById(R.id.search_web_view);
        this.setUpWebView(searchWebView);
        TextView.OnEditorActionListener searchOnClick = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    String items = m_search.getText().toString();
                    handled = performSearch(items, "Home", "Text");
                }
                return handled;
            }
        };

        m_search.setOnEditorActionListener(searchOnClick);
    }

    /**
     * Hides soft keyboard
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_search.getWindowToken(), 0);
    }

    /**
     * Replaces the guide with the search view and loads the EPGUtils search URL. referrer and
     * searchType tell the page where the query came from ("Home" or "EPG", "Text" or "Voice" in
     * this class). Always returns true, which the editor listener passes on as handled.
     */
    private boolean performSearch(String items, String referrer, String searchType) {
        webView.setVisibility(View.GONE);
        searchWebView.setVisibility(View.VISIBLE);
        String searchUrl = EPGUtils.getSearchUrl(m_selectedDevice, items, referrer, searchType);
        searchWebView.loadUrl(searchUrl);
        inSearch = true;
        return true;
    }

    /**
     * Parses the philips:// URLs.
     * We do not do a contains(), i.e the url must be in the accpeted format.
     *
     * @param url
     *            the currently accessed URL that has philips:// in it
     */
    private void parsePhilipsURL(String url) {

        // Patterns are tried in a fixed order, the first match wins and each branch returns; a URL
        // that matches none is only logged. LINK_OK carries two groups, the linked id and the EPG
        // id.
        Matcher m = EPGUtils.LINK_OK.matcher(url);
        if (m.matches()) {
            String jointspaceId = m.group(1);
            String epgId = m.group(2);
            this.onLinkOk(jointspaceId, epgId);
            return;
        }

        // The channel id defaults to "C" when the query has no channelid, and the favorite id
        // stays null when absent. Query keys are case-sensitive and differ per branch: "channelid"
        // here, "id" for VIEW_ON_TAD, "Channelid" for RECORD_NOW.
        if(EPGUtils.CHANGE_CHANNEL.matcher(url).matches()) {

            if(m_selectedDevice != null
                && m_selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {

                String channel;
                String number;
                String fav_id;
                String channelid = "C";
                String favoriteid = null;
                Map<String, String> map = EPGUtils.getQueryMap(url);
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    if (key.equals("channelid")) {
                        channelid = map.get(key);
                    }
                    if (key.equals("Favoriteid")) {
                        favoriteid = map.get(key);
                    }
                }
                TLog.d(LOG, "Channel Id :" + channelid + " Favorite Id :" + favoriteid);
                TLog.d(LOG, "Channel Id :" + channelid + " Favorite Id :" + favoriteid);

                // Channel ids starting with "L" carry a dotted preset number
                if (channelid.startsWith("L")) {
                    // For example, "L12.3" splits into "L12" and "3", giving channel "L" and
                    // number "12.3"; other ids keep only their digits, so "S105" gives type "S"
                    // and number "105".
                    String str[] = channelid.split("\\.");
                    channel = "L";
                    number = str[0].replace("L", "") + "." + str[1];

                } else {
                    channel = getChannelType(channelid);
                    number = channelid.replaceAll("[\\D]", "");
                }
                fav_id = favoriteid;
                TLog.d(LOG, "Channel :" + channel + " Number :" + number);
                // Models that EPGUtils treats as old receive only the number through
                // EPGUtils.changeChannel; others go through TVSwitchChannel with fav id and type,
                // which later reports a fingerprint.
                if(EPGUtils.isOldTV(m_selectedDevice.getJSModelName())) {
                    EPGUtils.changeChannel(m_selectedDevice, number);

                } else {
                    onChangeChannel(fav_id, channel, number);
                }
            } else {
                Toast.makeText(getActivity(), "TV not found on network", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Switches channel and arms m_tad through switchToTAD, so the TAD view opens once the new
        // channel is confirmed.
        if(EPGUtils.VIEW_ON_TAD.matcher(url).matches()) {

            if(m_selectedDevice != null
                && m_selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {

                String fav_id;
                String channel;
                String number;
                String channelId = "C";
                String favoriteid = null;
                Map<String, String> map = EPGUtils.getQueryMap(url);
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    if (key.equals("id")) {
                        channelId = map.get(key);
                    }
                    if (key.equals("Favoriteid")) {
                        favoriteid = map.get(key);
                    }
                }

                channel = getChannelType(channelId);
                number = channelId.replaceAll("[\\D]", "");
                fav_id = favoriteid;
                switchToTAD(favoriteid, channel, number);

                TLog.i(LOG, "View on TAD Clicked" + ":Fav Id :" + fav_id + "channel :" + channel + "Preset :" + number);
            } else {
                Toast.makeText(getActivity(), "TV not found on network", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Recording needs both the EPG service's record flag and the virtual remote capability;
        // the record command itself is sent only after the switch is confirmed in
        // onTVCurrentChannelSuccess.
        if(EPGUtils.RECORD_NOW.matcher(url).matches()) {

            boolean canRecord = false;
            EPGService service = (m_selectedDevice == null) ?
                    null : (EPGService) m_selectedDevice.getService(ServiceCapability.EPG_CONTROLLER);
            if(service != null){
                canRecord = service.getCanRecord();
            }
            if(canRecord) {
                if(m_selectedDevice != null
                    && m_selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {

                    m_record = true;
                    String fav_id;
                    String channel;
                    String number;
                    String channelId = "C";
                    String favoriteid = null;
                    Map<String, String> map = EPGUtils.getQueryMap(url);
                    Set<String> keys = map.keySet();
                    for (String key : keys) {
                        if (key.equals("Channelid")) {
                            channelId = map.get(key);
                        }
                        if (key.equals("Favoriteid")) {
                            favoriteid = map.get(key);
                        }
                    }

                    channel = getChannelType(channelId);
                    number = channelId.replaceAll("[\\D]", "");
                    fav_id = favoriteid;

                    m_record = true;
                    onChangeChannel(fav_id, channel, number);
                } else {
                Toast.makeText(getActivity(), "TV not found on network", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), "TV does not Support Recording", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Group 1 is the URL pushed to the TV; when the push completes, the virtual remote screen
        // opens.
        m = EPGUtils.VIEW_ON_TV.matcher(url);
        if(m.matches()) {
            String pushUrl = m.group(1);
            TLog.d(LOG, "Push URL =" + pushUrl);
            if(m_selectedDevice != null
                && m_selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {

                TLog.d(LOG, "Calling Push URL Method");
                onPushURL(pushUrl, m_selectedDevice);
            } else {
                Toast.makeText(getActivity(), "TV not found on network", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if(EPGUtils.POP_UP.matcher(url).matches()) {
            this.handlePopUp(url);
            return;
        }

        // The page drives the loading bar with a numeric flag: 0 hides it, 1 shows it, and any
        // other value changes nothing.
        m = EPGUtils.PROGRESS_INDICATOR.matcher(url);

        if(m.matches()) {
            String display = m.group(1);
            TLog.d(LOG, "display value=" + display);
            int value = Integer.parseInt(display);

            if (m_selectedDevice != null && loadingBar != null) {
                if (value == 0) {
                    loadingBar.setVisibility(View.GONE);
                } else if (value == 1) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }
            return;
        }

        // The page asks for a search to be rerun: the decoded Text value is put into the search
        // box and searched with referrer "EPG".
        if (EPGUtils.RELOAD_SEARCH.matcher(url).matches()) {
            Map<String, String> map = EPGUtils.getQueryMap(url);
            String text = null;
            Set<String> keys = map.keySet();
            for (String key : keys) {
                if (key.equals("Text")) {
                    text = map.get(key);
                }
            }
            if (text != null) {
                text = EPGUtils.decodeString(text);
                m_search.setText(text);
                this.performSearch(text, "EPG", "Text");
            }
            return;
        }

        // Sets the header from a "title" key matched case-insensitively; a URL without one clears
        // the title.
        if(EPGUtils.SET_CONTEXT_EPG.matcher(url).matches()) {
            Map<String, String> map = EPGUtils.getQueryMap(url);
            String text = null;
            Set<String> keys = map.keySet();
            for (String key : keys) {
                if (key.toLowerCase().equals("title")) {
                    text = map.get(key);
                    if (text != null) {
                        text = EPGUtils.decodeString(text);
                    }
                }
            }
            if (text != null) {
                m_title.setText(text);
            } else {
                m_title.setText("");
            }
            return;
        }

        // Opens the decoded Url value in another app through ACTION_VIEW.
        if(EPGUtils.VIEW_ON_BROWSER.matcher(url).matches()) {

            Map<String, String> map = EPGUtils.getQueryMap(url);
            String Url = null;
            Set<String> keys = map.keySet();
            for (String key : keys) {
                if (key.equals("Url")) {
                    Url = map.get(key);
                }
            }
            if (Url != null) {
                Url = EPGUtils.decodeString(Url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
                startActivity(browserIntent);
            }
            return;
        }

        // Opens a native date or time picker for the page. Parameters are read in a second pass
        // over the same keys, so their order in the query does not matter, and the picked value
        // goes back to the page under the ID value.
        if(EPGUtils.NATIVE_WIDGET.matcher(url).matches()) {

            String widget;
            String Id = null;
            String maxDate = null;
            String minDate = null;
            String initDate = null;
            String initTime = null;

            Map<String, String> map = EPGUtils.getQueryMap(url);
            Set<String> keys = map.keySet();
            widget = null;
            for (String key : keys) {
                if (key.equals("WidgetType")) {
                    widget = map.get(key);

                    if (widget.equalsIgnoreCase("DatePicker")) {
                        for (String k : keys) {
                            if (k.equals("ID")) {
                                Id = map.get(k);
                            }
                            if (k.equals("MaxDate")) {
                                maxDate = map.get(k);
                            }
                            if (k.equals("MinDate")) {
                                minDate = map.get(k);
                            }
                            if (k.equals("InitDate")) {
                                initDate = map.get(k);
                            }

                        }
                        showDatePicker(Id, maxDate, minDate, initDate);
                    } else if (widget.equalsIgnoreCase("TimePicker")) {
                        for (String k : keys) {
                            if (k.equals("ID")) {
                                Id = map.get(k);
                            }
                            if (k.equals("InitTime")) {
                                initTime = map.get(k);
                            }
                        }
                        showTimePicker(Id, initTime);

                    } else {
                        TLog.d(LOG, "Invalid WidgetType");
                    }
                }
            }
            return;
        }

        TLog.e(LOG, "UNPARSED philips URL: " + url);

    }



    /**
     * Shows a 24-hour picker starting at initTime, written as hour and minute joined by "_":
     * "20_15" opens at 20:15, and null starts at 00:00. The chosen time goes back in the same
     * format without padding, so 9:05 is sent as "9_5".
     */
    private void showTimePicker(String id, String initTime) {
        final String initId = id;
        int hours = 0;
        int mins = 0;
        String str[] = null;
        if (initTime != null) {
            str = initTime.split("_");
            hours = Integer.parseInt(str[0].toString());
            mins = Integer.parseInt(str[1].toString());
        }

        Activity currentActivity = getActivity();
        if (currentActivity != null && !currentActivity.isFinishing()) {
            TimePickerDialog tp = new TimePickerDialog(currentActivity,
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            m_Calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            m_Calendar.set(Calendar.MINUTE, minute);
                            String time = hourOfDay + "_" + minute;
                            webView.loadUrl(EPGUtils.timePickerCallback(initId, time));
                        }
                    }, hours, mins, true);
            tp.show();
        }
    }

    /**
     * Dates travel as year_month_day with a 1-based month, while DatePicker uses 0-based months,
     * so 1 is subtracted on the way in and added on the way out: a month part of 3 opens on index
     * 2, and choosing index 2 sends 3 back. Any date left null keeps 0 in each part and is passed
     * that way to DatePickerDialogWithRange.
     */
    private void showDatePicker(String id, String maxDate, String minDate, String initDate) {
        final String initId = id;
        int year = 0;
        int month = 0;
        int day = 0;
        int maxYear = 0;
        int maxMonth = 0;
        int maxDay = 0;
        int minYear = 0;
        int minMonth = 0;
        int minDay = 0;

        String str[] = null;
        if (initDate != null) {
            str = initDate.split("_");
            year = Integer.parseInt(str[0].toString());
            month = Integer.parseInt(str[1].toString()) - 1;
            day = Integer.parseInt(str[2].toString());

        }
        if (maxDate != null) {
            str = maxDate.split("_");
            maxYear = Integer.parseInt(str[0].toString());
            maxMonth = Integer.parseInt(str[1].toString()) - 1;
            maxDay = Integer.parseInt(str[2].toString());

        }
        if (minDate != null) {
            str = minDate.split("_");
            minYear = Integer.parseInt(str[0].toString());
            minMonth = Integer.parseInt(str[1].toString()) - 1;
            minDay = Integer.parseInt(str[2].toString());

        }

        DatePickerDialog.OnDateSetListener datePickerOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                m_Calendar.set(Calendar.YEAR, year);
                m_Calendar.set(Calendar.MONTH, monthOfYear);
                m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String date = year + "_" + (monthOfYear + 1) + "_" + dayOfMonth;
                webView.loadUrl(EPGUtils.datePickerCallback(initId, date));
            }
        };
        Activity currentActivity = getActivity();
        if (currentActivity != null && !currentActivity.isFinishing()) {
            DatePickerDialogWithRange datePickerDialogWithRange = new DatePickerDialogWithRange(currentActivity,
                    datePickerOnDateSetListener, year, month, day, minYear, minMonth, minDay, maxYear, maxMonth, maxDay);
            datePickerDialogWithRange.show();
        }
    }

    /**
     * Keeps only the letters of id and accepts "C", "W" or "S" in any case, returning the letter
     * as found; anything else gives "C". For example "s12" gives "s", "AB5" gives "C", and "12",
     * which has no letters, gives "C".
     */
    private String getChannelType(String id) {

        String channelid = id.replaceAll("\\P{L}", "");
        String channelType = channelid;
        if(channelid == null || (!channelid.equalsIgnoreCase("C")
                && !channelid.equalsIgnoreCase("W") &&
                !channelid.equalsIgnoreCase("S"))){
            channelType = "C";
        }
        return channelType;
    }

    /**
     * Only Message is required, so a URL without it shows nothing. Both "Button" and "Buttons" are
     * accepted as the key for the button list.
     */
    private void handlePopUp(String url) {

        url = EPGUtils.decodeString(url);
        Map<String, String> map = EPGUtils.getQueryMap(url);
        String title = null;
        String message = null;
        String button = null;
        String callback = null;
        String timeOut = null;
        Set<String> keys = map.keySet();
        for (String key : keys) {
            if(key.equals("Title")) {
                title = map.get(key);
            }
            if(key.equals("Message")) {
                message = map.get(key);
            }
            if(key.equals("Button") || key.equals("Buttons")) {
                button = map.get(key);
            }
            if(key.equals("Callback")) {
                callback = map.get(key);
            }
            if(key.equals("Timeout")) {
                timeOut = map.get(key);
            }
        }
        if (message != null) {
            this.createPopUP(title, message, button, callback, timeOut);
        }
    }

    /**
     * Up to three comma-separated labels become the positive, neutral and negative buttons, in
     * that order, and report indexes 0, 1 and 2 to the callback; labels after the third are
     * ignored. Without buttons the dialog closes itself after Timeout seconds, defaulting to 3
     * when Timeout is missing or 0, so "5" gives 5000 ms.
     */
    private void createPopUP(String title, String message, String buttons, final String callback,
            String timeOut) {

        Activity currentActivity = getActivity();
        if (currentActivity != null && !currentActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setMessage(message).setTitle(title);
            int time = 3;
            if (buttons != null) {
                String[] str = buttons.split(",");

                // i counts the button slots already filled; each filled slot moves it on to the
                // next label.
                int i = 0;
                if (i < str.length) {
                    builder.setPositiveButton(str[i], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (callback != null) {
                                webView.loadUrl(EPGUtils.createPopUpUrl(callback, 0));
                            }
                            dialog.dismiss();
                        }
                    });
                    i = i + 1;
                }
                if (i < str.length) {
                    builder.setNeutralButton(str[i], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (callback != null) {
                                webView.loadUrl(EPGUtils.createPopUpUrl(callback, 1));
                            }
                            dialog.dismiss();
                        }
                    });
                    i = i + 1;
                }
                if (i < str.length) {
                    builder.setNegativeButton(str[i], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (callback != null) {
                                webView.loadUrl(EPGUtils.createPopUpUrl(callback, 2));
                            }
                            dialog.dismiss();
                        }
                    });
                    i = i + 1;
                }
            } else {
                if (timeOut != null) {
                    time = Integer.parseInt(timeOut);
                }
                if (time == 0) {
                    time = 3;
                }
                time = time * 1000;
            }
            AlertDialog d = builder.create();
            d.show();
            // A dialog with buttons stays open until one is pressed; only button-less dialogs get
            // the timer.
            if (buttons == null) {
                timerDelayRemoveDialog(time, d);
            }
        }
    }

    /**
     * Dismisses d after time milliseconds, using a Handler bound to the calling thread's Looper.
     */
    public void timerDelayRemoveDialog(long time, final AlertDialog d) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (d != null) {
                    d.dismiss();
                }
            }
        }, time);
    }

    /**
     * PushURLToTV reports back through onPushURLToTVCompleted or onPushURLError.
     */
    private void onPushURL(String pushUrl, MRADevice m_selectedDev) {

        if(m_selectedDev != null) {

            new PushURLToTV(m_selectedDev, this, pushUrl).push();
        }
    }

    /**
     * Runs when the page reports a completed link: it stores the linked id, asks the engine for a
     * rescan and shows the link-only controls.
     */
    private void onLinkOk(String jointspaceId, String epgId) {
        TLog.i(LOG, "onLinkOk");
        EPGUtils.setSelectedDeviceId(jointspaceId);
        MRApplication.getEngine().forceRescan();
        setVisiblilityOfViewsThatShouldNotBeVisibleOnLinkingPage(true);
    }

    public static EPGViewController newInstance() {
        TLog.i(LOG, "EPGViewController newInstance");

        return new EPGViewController();
    }

    /**
     * Dismisses the dialog only when it exists and is showing, so it is safe to call from onPause
     * before any loss has happened.
     */
    private void dismissDeviceLostDialogs() {
        if(currentDeviceLostDialog != null && currentDeviceLostDialog.isShowing()) {
            currentDeviceLostDialog.dismiss();
        }
    }

    /**
     * Reverse of onCurrentDeviceLost: closes the lost dialog and enables both volume buttons
     * without checking capabilities again.
     */
    protected void onCurrentDeviceRecovered() {

        this.dismissDeviceLostDialogs();
        m_volumeUp.setEnabled(true);
        m_volumeDown.setEnabled(true);
    }

    /**
     * Handles this class's own codes first, then MessagePumpEngine IDs. CHANNEL_CHANGE_SUCCESS
     * reads the current channel again only when a record or TAD action is pending; a plain switch
     * needs no follow-up. IDs not listed go to BaseFragment.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        if (msg.what == CHANNEL_CHANGE_SUCCESS) {
            TLog.d(LOG, "Channel Change Success received");
            if(m_selectedDevice != null) {
                if (m_record) {
                    new TVCurrentChannel(m_selectedDevice, this).getAsync();
                } else if (m_tad) {
                    new TVCurrentChannel(m_selectedDevice, this).getAsync();
                }
            }
            return true;
        } else if(msg.what == PUSH_URL_FAILURE) {
            Toast.makeText(getActivity(), R.string.epg_push_error, Toast.LENGTH_LONG).show();
            return true;
        }

        MessagePumpEngine.MessageID type = MessagePumpEngine
                .MessageID
                .getID(msg.what);

        switch (type) {
        // The page is told the new accessibility for any device that gains or loses the JS
        // capability, but the recovered and lost UI reacts only for the selected device.
        case DM_CAPABILITY_ADDED_JS: {

            MRADevice device = (MRADevice) msg.obj;
            int access = EPGUtils.getTVAccessibility(device);
            webView.loadUrl(EPGUtils.createSetTVAccessibilityUrl(access));
            if ((device != null) && (device.isSelectedDevice())) {
                this.onCurrentDeviceRecovered();
            }
            TLog.d(LOG, "Set TV Accessibility Called with parameter :" + access);
            handled = true;
            break;
        }
        case DM_CAPABILITY_LOST_JS: {

            MRADevice device = (MRADevice) msg.obj;
            int access = EPGUtils.getTVAccessibility(device);
            webView.loadUrl(EPGUtils.createSetTVAccessibilityUrl(access));
            if ((device != null) && (device.isSelectedDevice())) {
                this.onCurrentDeviceLost();
            }
            TLog.d(LOG, "Set TV Accessibility Called with parameter :" + access);
            handled = true;
            break;
        }
        // When the selected device gains its EPG service later, the source spinner is rebuilt and
        // shown if the device has several sources.
        case DM_CAPABILITY_ADDED_EPG: {
            MRADevice newDevice = (MRADevice) msg.obj;
            if (newDevice.equals(m_selectedDevice)) {
                EPGService service = (m_selectedDevice == null) ? null
                        : (EPGService) m_selectedDevice.getService(ServiceCapability.EPG_CONTROLLER);
                if((service != null) && (isSourceButtonRequired(service)))
                    m_selectSource.setVisibility(View.VISIBLE);
            }
            handled = true;
            break;
        }
        default:
            handled = super.handleMessage(msg);
        }

        return handled;
    }

    /**
     * Disables the volume buttons and shows the connection-lost dialog, which onCreateDialog
     * builds.
     */
    protected void onCurrentDeviceLost() {
        TLog.i(LOG, "current device lost");
        m_volumeUp.setEnabled(false);
        m_volumeDown.setEnabled(false);
        this.showDialog(DIALOG_CONNECTION_LOST);
    }


    /**
     * The dialog cannot be cancelled, so only OK closes it, and it is kept in
     * currentDeviceLostDialog for later dismissal. If the activity is gone or finishing, the call
     * falls back to the base implementation.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (id == DIALOG_CONNECTION_LOST) {
            Activity currentActivity = getActivity();
            if (currentActivity != null && !currentActivity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.connection_lost_dialog_title);
                String message = String.format("%s",
                        getString(R.string.connection_lost_dialog_message));
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                currentDeviceLostDialog = builder.create();
                return currentDeviceLostDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Both volume buttons share one path that reads the command code from the view's tag; the
     * voice button toggles recognition, cancelling it if one is running.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.control_volume_up:
                sendRC6RemoteCommand(v);
                break;

            case R.id.control_volume_down:
                sendRC6RemoteCommand(v);
                break;

            case R.id.voicesearch:
                TLog.i(LOG, "onVoiceSearchClick");
                if (m_speechKitModel.getVoiceSelection()) {
                    m_speechKitModel.cancelRecognizer();
                } else {
                    m_speechKitModel.startNuanceRecognition();
                }
                break;

            default:
                break;

        }

    }

    /**
     * Sends through the VIRTUAL_REMOTE service; without a device nothing is sent.
     */
    private void sendRemoteCommand(int rc, int SYS, int remoteCommand) {
        if (m_selectedDevice != null) {
            VirtualRemoteService service = (VirtualRemoteService) m_selectedDevice
                    .getService(ServiceCapability.VIRTUAL_REMOTE);
            service.sendCommand(rc, SYS, remoteCommand);
        }
    }

    /**
     * The tag holds an int: bits 16 to 27 give SYS, and when SYS is nonzero only the low 16 bits
     * are kept as the command. For example 0x0010020 gives SYS 1 and command 0x20, while a tag
     * below 0x10000 gives SYS 0 and is sent unchanged. A missing or non-numeric tag, or a null
     * service, throws and is only logged.
     */
    public void sendRC6RemoteCommand(View view) {
        try {
            int rc = 0;
            int remoteCommand = Integer.parseInt(view.getTag().toString());
            // Every command goes out with rc set to RC6.
            switch (remoteCommand) {
                default:
                    rc = RC6;
                    break;
            }
            int SYS = (remoteCommand & 0xFFF0000) >> 16;
            if (SYS != 0)
                remoteCommand = remoteCommand & 0xFFFF;
            this.sendRemoteCommand(rc, SYS, remoteCommand);
        } catch (Exception e) {
            TLog.w(LOG, "Error:" + e.getMessage());
        }
    }

    /**
     * Scales the level by 100 into the voice button's drawable level, so level 5 becomes 500.
     */
    @Override
    public void updateAudioLevel(int audioLevel) {

        m_voiceButton.setImageLevel(audioLevel * 100);
    }

    /**
     * WebChromeClient that returns false from each JavaScript dialog hook, leaving alerts,
     * confirms and prompts to WebView's default handling.
     */
    public static class AVMWebChromClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // don't call result.confirm()
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            return false;
        }

    }

    /**
     * Looks up the last selected source for an EPG id off the main thread. A non-null result
     * replaces m_lastFavId on the main thread, while null keeps the current value; neither the
     * spinner selection nor the page is changed.
     */
    class FetchLastSelectedId extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params) {

            TLog.i(LOG, "fetching last selectetd id in background");
            String epgId = params[0];
            String lastFavId = null;
            // EPGUtils builds the per-device URL and returns the fav id from its XML, or null.
            String url = EPGUtils.createSpecificDeviceLinkedUrl(epgId);
            lastFavId = EPGUtils.parseSpecificLinkedDeviceXml(url);
            TLog.i(LOG, "lastFavId : " + lastFavId);
            return lastFavId;
        }

        @Override
        protected void onPostExecute(String result) {

            TLog.i(LOG, "post execute: ");
            if (result != null) {
                super.onPostExecute(result);
                m_lastFavId = result;
            }

        }

    }

    /**
     * Routed through m_messageHandler so the toast is shown from handleMessage rather than from
     * the callback.
     */
    @Override
    public void onPushURLError() {
        Message message = Message.obtain(m_messageHandler, PUSH_URL_FAILURE);
        m_messageHandler.sendMessage(message);
    }

    /**
     * Opens the virtual remote screen once the push has completed.
     */
    @Override
    public void onPushURLToTVCompleted() {
        VirtualRemoteActivity.startVirtualRemote(getActivity());
    }

    /**
     * TVSwitchChannel reports back through onSwitchChannelSuccess or onSwitchChannelError.
     */
    private void onChangeChannel(String favid, String channel, String number) {

        if(m_selectedDevice != null){

            new TVSwitchChannel(m_selectedDevice, this, favid, channel, number).switchChannel();
        }
    }

    /**
     * Without TAKE_AWAY_DISPLAY only a toast is shown and m_tad stays false.
     */
    private void switchToTAD(String favid, String channel, String number) {

        if(m_selectedDevice != null) {
            if (m_selectedDevice.hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
                m_tad = true;
                onChangeChannel(favid, channel, number);
            } else {
                Toast.makeText(getActivity(), "Your Device does not Support TAD", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Drop-down rows use fixed dimension sizes, are recycled through convertView and highlight the
     * currently selected source. Row text comes from the fragment's m_sourceOptions field, which
     * isSourceButtonRequired replaces together with the adapter.
     */
    public class CustomSpinnerAdapter extends ArrayAdapter<String> {

        public CustomSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> m_sourceOptions) {
            super(context, textViewResourceId, m_sourceOptions);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = View.inflate(getContext(), R.layout.spinner_text_layout, null);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.dropdown_item_width), getResources()
                                .getDimensionPixelSize(R.dimen.dropdown_item_height));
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

    /**
     * Clears both pending actions so a later plain switch does not record or open TAD.
     */
    @Override
    public void onSwitchChannelError() {
        TLog.d(LOG, "Switch Channel Error Received");
        Toast.makeText(getActivity(), "Channel Unavailable", Toast.LENGTH_SHORT).show();
        m_tad = false;
        m_record = false;
    }

    /**
     * Saves the fingerprint and queries the current channel 3000 ms later through
     * CHANNEL_CHANGE_SUCCESS in handleMessage.
     */
    @Override
    public void onSwitchChannelSuccess(String fingerprint) {
        TLog.d(LOG, "Switch Channel Success Received");
        TLog.d(LOG, "Fingerprint : onSwitchChannelSuccess :" + fingerprint);
        m_fingerprint = fingerprint;
        Message message = Message.obtain(m_messageHandler, CHANNEL_CHANGE_SUCCESS);
        m_messageHandler.sendMessageDelayed(message, 3000);
    }
    /**
     * Acts only when the TV's current fingerprint equals the one from the switch, ignoring case
     * and surrounding spaces. Record takes priority over TAD and only the flag that fired is
     * cleared; on a mismatch both flags stay set.
     */
    @Override
    public void onTVCurrentChannelSuccess(String fingerprint) {
        TLog.d(LOG, "Get Current Channel Success Received");
        TLog.d(LOG, "Fingerprint : onTVCurrentChannelSuccess :" + fingerprint);

        if (m_fingerprint.trim().equalsIgnoreCase(fingerprint.trim())) {

            TLog.i(LOG, "Fingerprints are matching");

            if (m_record) {
                EPGUtils.sendRecordCommand(m_selectedDevice);
                m_record = false;
            } else if (m_tad) {

                // The host activity must implement AppHomeViewControllerListener, otherwise the
                // cast throws.
                TLog.i(LOG, "onTVCurrentChannelSuccess show tad view");
                ((AppHomeViewController.AppHomeViewControllerListener) getActivity()).showTADView();
                m_tad = false;
            }
        } else {

            TLog.i(LOG, "Fingerprints does not match");
        }
    }

    @Override
    public void onTVCurrentChannelError(int err) {

    }

    /**
     * The result is split on commas; the first part is shown in the search box while the full text
     * is passed to performSearch with type "Voice".
     */
    @Override
    public void onVoiceSearchResult(String text) {

        String[] searchResults = text.split(",");
        m_search.setText(searchResults[0]);
        performSearch(text, "Home", "Voice");
    }

    /**
     * Back first leaves search mode and shows the guide again; only a press outside search mode
     * reaches BaseFragment.
     */
    @Override
    public void onBackButtonPressed(View view)
    {
        if (inSearch) {
            searchWebView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            inSearch = false;
        } else {
            super.onBackButtonPressed(view);
        }
    }

    /**
     * Button path for text search; an empty box does nothing and the guide stays visible.
     */
    public void performSearch(View v) {
        String text = m_search.getText().toString();
        if (!text.isEmpty()) {
            hideKeyboard();
            performSearch(text, "Home", "Text");
        }
    }
}
