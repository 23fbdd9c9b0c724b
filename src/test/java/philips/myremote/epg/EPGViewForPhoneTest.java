package philips.myremote.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.tad.TADViewControllerWrapper;
import philips.myremote.virtualremote.VirtualRemoteActivity;
import philips.oneremote.R;
import standin.dlna.ChannelServer;
import standin.epg.GcmDelivery;
import standin.epg.StandInEpgServer;
import standin.tv.StandInTv;
import standin.tv.TvChannels;

/**
 * The phone's TV guide from the app's start, on the living-room TV with its channels and the
 * stand-in EPG server, whose guide of the TV the phone has linked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GuidePages.class)
public class EPGViewForPhoneTest {

    /**
     * The rule supplies the TVs, the EPG server and each TV's channel lists.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    private StandInTv tv;
    private TvChannels channels;
    private StandInEpgServer epg;
    private Activity home;
    /**
     * Set by start and read by has() when each poll runs, so it must be set before any wait on a
     * capability.
     */
    private MRADevice selected;
    /**
     * Replaced in the reminder test by the guide that the reminder opens.
     */
    private Activity guide;
    private WebView page;

    /** The living-room TV with its channels and its guide; linked to the phone or not. */
    private void start(boolean linked) throws Exception {
        // The 2k11 test calls the other overload directly to pass in its own TV.
        start(standIns.tv(), linked);
    }

    /**
     * The order matters: channels and guide go on the server before the link, and the app is
     * launched only after the link exists.
     */
    private void start(StandInTv tv, boolean linked) throws Exception {
        this.tv = tv;
        channels = standIns.tadTv(tv);
        epg = standIns.epg();
        Guide.of(epg, tv, channels);
        if (linked)
            epg.link(EPGUtils.getEpgUuid(), tv.getJointSpaceId());
        AppRun.phone();
        home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        selected = AppRun.controllableTv();
        // An unlinked TV is not waited for, since it gains EPG_CONTROLLER only after linking from
        // the page.
        if (linked)
            assertTrue(AppRun.waitFor(has(ServiceCapability.EPG_CONTROLLER), 5000));
    }

    /** The app starts with the TV that the phone has linked, and the guide is opened from home. */
    private void openTheGuide() throws Exception {
        start(true);
        open();
    }

    private void open() {
        // Lets the home screen finish its work before the row is clicked. follow then returns the
        // activity that the click started.
        AppRun.settle(100);
        AppRun.clickRow(home, "TV guide");
        guide = AppRun.follow();
        page = (WebView) guide.findViewById(R.id.epg_web_view);
    }

    @After
    public void noSpeech() {
        // The voice tests set this property as the recognized text. Clearing it keeps one test's
        // text from reaching aRecognizerErrorShowsTheRetryMessage, which expects no text.
        System.clearProperty("speechkit.text");
    }

    private Callable<Boolean> has(final int capability) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return selected.hasCapability(capability);
            }
        };
    }

    private Callable<Boolean> showing(final ChannelServer.Channel channel) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Comparing from the channel's side keeps the poll false, not failing, while the
                // TV reports no current channel.
                return channel.ccid.equals(tv.getCurrentChannel());
            }
        };
    }

    private Callable<Boolean> started(final Class<? extends Activity> screen) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so repeated polls keep seeing it; the poll is
                // false until an activity has started.
                Intent next = shadowOf(guide).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(screen.getName());
            }
        };
    }

    private ChannelServer.Channel antenna(int preset) {
        // Presets count from 1 and list positions from 0, so antenna(2) reads get(1). This is the
        // channel that Guide.of names C2, as long as the list is in preset order.
        return channels.list(ChannelServer.WATCH_TV).get(preset - 1);
    }

    private String lastScript() {
        // Throws if the app has sent no script yet, since index size − 1 is then −1.
        return GuidePages.scripts(page).get(GuidePages.scripts(page).size() - 1);
    }

    @Test
    public void anUnlinkedTvGetsTheLinkingPageAndLinkingItAddsTheGuide() throws Exception {
        start(false);
        open();
        // The linking page's URL carries the TV's model, and voice search stays hidden while the
        // TV is unlinked.
        assertTrue(GuidePages.page(page).endsWith("&TVModel=2K14O1"));
        assertEquals(View.GONE, guide.findViewById(R.id.voicesearch).getVisibility());
        GuidePages.tap(page, epg.getBaseUrl() + "/Link.aspx?");
        GuidePages.tap(page, "philips://epg/action=linkok&jointspaceid=js-0001&epgid=EPG-1");
        assertTrue(epg.isLinked(EPGUtils.getEpgUuid(), "js-0001"));
        // Linking from the page must be enough for the selected TV to gain EPG_CONTROLLER without
        // a restart.
        assertTrue(AppRun.waitFor(has(ServiceCapability.EPG_CONTROLLER), 5000));
        AppRun.settle(100);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.voicesearch).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.select_source).getVisibility());
    }

    @Test
    public void aLinkedTvGetsItsGuideAndTheSourceSpinnerReloadsIt() throws Exception {
        openTheGuide();
        String url = GuidePages.page(page);
        // The guide URL carries appId, UDID, jointSpaceId and epgId in this order.
        assertTrue(url, url.startsWith(epg.getBaseUrl() + "/?appId=philips.oneremote&UDID=" + EPGUtils.getEpgUuid()
                + "&jointSpaceId=js-0001&epgId=EPG-1&"));
        assertTrue(GuidePages.fetch(page).contains("One News"));

        Spinner source = (Spinner) guide.findViewById(R.id.select_source);
        assertEquals(View.VISIBLE, source.getVisibility());
        // There are two sources, one for each channel list that Guide.of fills.
        assertEquals(2, source.getCount());
        assertEquals("TV tuner", source.getItemAtPosition(0));
        assertEquals("Satellite", source.getItemAtPosition(1));
        source.setSelection(1);
        AppRun.settle(100);
        // Choosing Satellite reloads the page with favId=AS0, the list id Guide.of gives satellite
        // channels.
        assertTrue(GuidePages.page(page).endsWith("&favId=AS0"));
        String satellite = GuidePages.fetch(page);
        assertTrue(satellite.contains("Sat One News"));
        // The ">" is needed because "Sat One News" still contains "One News". Only the antenna
        // channel's title appears right after a tag end.
        assertFalse(satellite.contains(">One News"));
    }

    @Test
    public void changeChannelSwitchesTheTv() throws Exception {
        openTheGuide();
        // C2 names antenna preset 2.
        GuidePages.tap(page, "philips://epg/action=change&channelid=C2");
        assertTrue(AppRun.waitFor(showing(antenna(2)), 5000));
    }

    @Test
    public void changeChannelOnA2k11TvPressesTheChannelsDigits() throws Exception {
        // A second TV whose model string is 2k11 and whose jointspace id is js-0011; its guide is
        // linked like the default TV's.
        start(standIns.tv("127.0.0.1", "Study TV", "2k11", "QF1EU-0.150.12", "js-0011", "aa:bb:cc:dd:ee:11"), true);
        open();
        GuidePages.tap(page, "philips://epg/action=change&channelid=C3");
        assertTrue(AppRun.waitFor(showing(antenna(3)), 5000));
        // On this TV, switching to C3 must also show Digit3 among the received keys.
        assertTrue(tv.getReceivedKeys().contains("Digit3"));
    }

    @Test
    public void recordNowSwitchesTheTvAndPressesRecord() throws Exception {
        openTheGuide();
        // The action and parameter names are in odd case, and the test expects them to be handled
        // anyway.
        GuidePages.tap(page, "philips://epg/action=RecordNoW&Channelid=C3");
        assertTrue(AppRun.waitFor(showing(antenna(3)), 5000));
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.getReceivedKeys().contains("Record");
            }
        }, 5000));
    }

    @Test
    public void aChannelIdsLetterPicksTheListAndItsDigitsThePreset() throws Exception {
        openTheGuide();
        // follow hands the link straight to the WebViewClient, bypassing the page's links. S2
        // names satellite preset 2, list index 1.
        GuidePages.follow(page, "philips://epg/action=change&channelid=S2");
        assertTrue(AppRun.waitFor(showing(channels.list(ChannelServer.WATCH_SATELLITE).get(1)), 5000));
    }

    @Test
    public void viewOnTvOpensThePageOnTheTvAndTheRemote() throws Exception {
        openTheGuide();
        String link = GuidePages.tap(page, "philips://epg/action=ViewOnTV&URL=");
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.getBrowserUrl() != null;
            }
        }, 5000));
        // The text after "URL=" (4 characters) must reach the TV's browser exactly as it stands,
        // with no decoding.
        assertEquals(link.substring(link.indexOf("URL=") + 4), tv.getBrowserUrl());
        assertTrue(AppRun.waitFor(started(VirtualRemoteActivity.class), 5000));
    }

    @Test
    public void viewOnTheTvPlayerSwitchesTheTvAndOpensTheTadScreen() throws Exception {
        openTheGuide();
        // The TV must first gain TAKE_AWAY_DISPLAY, which is given up to 10000 ms here.
        assertTrue(AppRun.waitFor(has(ServiceCapability.TAKE_AWAY_DISPLAY), 10000));
        GuidePages.tap(page, "philips://epg/action=ViewOnTAD&id=C2");
        assertTrue(AppRun.waitFor(showing(antenna(2)), 5000));
        assertTrue(AppRun.waitFor(started(TADViewControllerWrapper.class), 5000));
    }

    @Test
    public void aPopupShowsItsTextAndAnswersThePageWithTheButtonPressed() throws Exception {
        openTheGuide();
        // '+' in the Title parameter reads as a space, so the popup's title is "One Film".
        GuidePages.tap(page, "philips://epg/action=Popup&Title=One+Film");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("One Film", shadowOf(popup).getTitle().toString());
        assertTrue(shadowOf(popup).getMessage().toString().contains("One, film"));
        popup.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // settle(0) runs posted tasks so that the answer script reaches the WebView before it is
        // read.
        AppRun.settle(0);
        assertEquals("javascript:EPGPopupResult('1');", lastScript());
    }

    @Test
    public void aPopupWithoutButtonsClosesAfterItsTimeout() throws Exception {
        openTheGuide();
        GuidePages.tap(page, "philips://epg/action=Popup&Title=One+News");
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        // Settling 3100 ms must carry the clock past the buttonless popup's timeout.
        AppRun.settle(3100);
        assertFalse(popup.isShowing());
    }

    @Test
    public void theProgressIndicatorFollowsThePage() throws Exception {
        openTheGuide();
        View loading = guide.findViewById(R.id.loading_icon);
        // Display=1 shows the loading icon and Display=0 hides it again.
        GuidePages.tap(page, "philips://epg/action=ProgressIndicator&Display=1");
        assertEquals(View.VISIBLE, loading.getVisibility());
        GuidePages.tap(page, "philips://epg/action=ProgressIndicator&Display=0");
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void otherTimesSearchesForTheProgramme() throws Exception {
        openTheGuide();
        // The search WebView replaces the guide page, and its URL carries the text with
        // referrer=EPG.
        GuidePages.tap(page, "philips://epg/action=ReloadSearch&Text=Two+Film");
        WebView search = (WebView) guide.findViewById(R.id.search_web_view);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        assertTrue(GuidePages.page(search).contains("&items=Two Film&referrer=EPG&searchType=Text&"));
        assertTrue(GuidePages.fetch(search).contains("Two Film"));
    }

    @Test
    public void moreInfoOpensTheBrowser() throws Exception {
        openTheGuide();
        String link = GuidePages.tap(page, "philips://epg/action=ViewOnBrowser&Url=");
        Intent browser = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Unlike ViewOnTV, the Url parameter here is compared after EPGUtils.decodeString.
        assertEquals(EPGUtils.decodeString(link.substring(link.indexOf("Url=") + 4)), browser.getDataString());
        assertTrue(browser.getDataString().startsWith(epg.getBaseUrl() + "/Programme.aspx?"));
    }

    @Test
    public void theDatePickerAnswersThePage() throws Exception {
        openTheGuide();
        GuidePages.tap(page, "philips://epg/action=NativeWidget&WidgetType=DatePicker");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        java.time.LocalDate tomorrow = java.time.LocalDate.now().plusDays(1);
        // DatePickerDialog counts months from 0, hence the −1. The expected script uses months 1
        // to 12, unpadded, joined by underscores, so a day in March gives "_3_".
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(0);
        assertEquals("javascript:DatePickerResult('day','" + tomorrow.getYear() + "_" + tomorrow.getMonthValue() + "_"
                + tomorrow.getDayOfMonth() + "');", lastScript());
    }

    @Test
    public void theTimePickerAnswersThePage() throws Exception {
        openTheGuide();
        GuidePages.tap(page, "philips://epg/action=NativeWidget&WidgetType=TimePicker");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A time of 20:15 is expected back as '20_15'.
        picker.updateTime(20, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(0);
        assertEquals("javascript:TimePickerResult('time','20_15');", lastScript());
    }

    @Test
    public void textSearchShowsTheSearchPageAndBackClosesItFirst() throws Exception {
        openTheGuide();
        guide.findViewById(R.id.search_selector).performClick();
        EditText text = (EditText) guide.findViewById(R.id.search);
        text.setText("Film");
        // The search action submits the text; this search's referrer is Home rather than EPG.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        WebView search = (WebView) guide.findViewById(R.id.search_web_view);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertTrue(GuidePages.page(search).contains("&items=Film&referrer=Home&searchType=Text&"));
        assertTrue(GuidePages.fetch(search).contains("Three Film"));

        // The first back closes only the search and shows the guide again; the second finishes the
        // activity.
        guide.onBackPressed();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertFalse(guide.isFinishing());
        guide.onBackPressed();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void voiceSearchSearchesForWhatWasSaid() throws Exception {
        openTheGuide();
        // This becomes the text the recognizer returns. It is expected in the search URL with
        // searchType=Voice and in the search field.
        System.setProperty("speechkit.text", "Sat Two");
        guide.findViewById(R.id.voicesearch).performClick();
        AppRun.settle(100);
        WebView search = (WebView) guide.findViewById(R.id.search_web_view);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertTrue(GuidePages.page(search).contains("&items=Sat Two&referrer=Home&searchType=Voice&"));
        assertTrue(GuidePages.fetch(search).contains("Sat Two News"));
        assertEquals("Sat Two", ((EditText) guide.findViewById(R.id.search)).getText().toString());
    }

    @Test
    public void theFirstVoiceSearchOnATvIsLoggedAsItsFirstUse() throws Exception {
        openTheGuide();
        System.setProperty("speechkit.text", "News");
        guide.findViewById(R.id.voicesearch).performClick();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !epg.getUsageEvents(EPGUtils.getEpgUuid()).isEmpty();
            }
        }, 5000));
        // The first event for the UDID must be firstuse for js-0001, dated today.
        StandInEpgServer.UsageEvent event = epg.getUsageEvents(EPGUtils.getEpgUuid()).get(0);
        assertEquals("firstuse", event.getName());
        assertEquals("js-0001", event.getJointSpaceId());
        assertEquals(java.time.LocalDate.now(), event.getDate());
    }

    @Test
    public void aRecognizerErrorShowsTheRetryMessage() throws Exception {
        openTheGuide();
        // No speechkit.text is set, so recognition fails; a retry dialog appears and no search
        // page is shown.
        guide.findViewById(R.id.voicesearch).performClick();
        AppRun.settle(100);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(retry);
        assertTrue(retry.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.VOICE_SEARCH_RETRY1),
                shadowOf(retry).getTitle().toString());
        assertEquals(View.GONE, guide.findViewById(R.id.search_web_view).getVisibility());
    }

    @Test
    public void aReminderPushShowsTheReminderAndDetailsOpenTheGuideAtIt() throws Exception {
        openTheGuide();
        // Tapping the server's SetReminder link stores a reminder for the phone's UDID. Back then
        // leaves the guide.
        GuidePages.tap(page, epg.getBaseUrl() + "/SetReminder.aspx?");
        StandInEpgServer.Reminder reminder = epg.getReminders(EPGUtils.getEpgUuid()).get(0);
        assertEquals("One Film", reminder.getProgramme().getTitle());
        guide.onBackPressed();

        // Back on the reminder closes it.
        epg.sendReminder(reminder.getMsgId());
        // deliverPushes hands the pushes to the home screen; follow then takes the activity they
        // started.
        GcmDelivery.deliverPushes(home, epg);
        AppRun.settle(100);
        Activity ignored = AppRun.follow();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        AppRun.settle(0);
        assertTrue(ignored.isFinishing());

        epg.sendReminder(reminder.getMsgId());
        GcmDelivery.deliverPushes(home, epg);
        AppRun.settle(100);
        // The second push for the same reminder must again open a ReminderDialog, whose positive
        // button leads on.
        Activity dialog = AppRun.follow();
        assertEquals(ReminderDialog.class, dialog.getClass());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("One Film starts at "));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(0);
        // Two started activities are followed in turn, and the second must be the phone guide.
        AppRun.follow();
        guide = AppRun.follow();
        assertEquals(EPGViewForPhone.class, guide.getClass());
        page = (WebView) guide.findViewById(R.id.epg_web_view);
        assertTrue(GuidePages.page(page).endsWith("&reminderId=" + reminder.getMsgId()));
        String html = GuidePages.fetch(page);
        // The text from the reminder section to the channel section must name the film. If the
        // reminder section is missing or comes second, substring throws.
        assertTrue(html.substring(html.indexOf("<section class=\"reminder\""), html.indexOf("<section class=\"channel\"")).contains("One Film"));
    }
}
