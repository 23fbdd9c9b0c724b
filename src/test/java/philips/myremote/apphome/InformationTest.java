/*
 * Tests the information screens. The helpers read the help browser's start_linear_layout_view
 * container, which holds either one WebView or rows of buttons: page returns the WebView, buttons
 * collects the titles, and tap clicks one by title. The tests open every information row and the
 * legal notice, open the JointSpace notice from the device list, walk the help browser's tree and
 * links, and open and close a tooltip over a SimplyShare screen.
 */
package philips.myremote.apphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.base.BaseViewController;
import philips.myremote.simplyshare.Share;
import philips.myremote.utils.Tooltip;
import philips.oneremote.R;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * The activity is cast to FragmentActivity, so a plain Activity fails with ClassCastException.
     * The lookup returns null when no fragment has the tag, which the assertNotNull below turns
     * into a failure naming the tag.
     */
    private static Object fragment(Activity activity, String tag) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The page's WebView in the help browser, or null while it lists buttons. */
    private static WebView page(Activity browser) {
        // This returns null for an empty container too, and whenever its first child is not a
        // WebView, as in the button list.
        ViewGroup main = (ViewGroup) browser.findViewById(R.id.start_linear_layout_view);
        return main.getChildCount() > 0 && main.getChildAt(0) instanceof WebView ? (WebView) main.getChildAt(0) : null;
    }

    /** The help browser's buttons, by title. */
    private static List<String> buttons(Activity browser) {
        ViewGroup main = (ViewGroup) browser.findViewById(R.id.start_linear_layout_view);
        List<String> titles = new ArrayList<String>();
        // Children without a button_text view are skipped, so only button rows add titles, in
        // container order.
        for (int i = 0; i < main.getChildCount(); i++) {
            TextView text = (TextView) main.getChildAt(i).findViewById(R.id.button_text);
            if (text != null)
                titles.add(text.getText().toString());
        }
        return titles;
    }

    /**
     * This clicks the first child whose text equals the title exactly, then settles so that the
     * click's posted work runs before the caller reads the container again. If no child matches,
     * an AssertionError names the title.
     */
    private static void tap(Activity browser, String title) {
        ViewGroup main = (ViewGroup) browser.findViewById(R.id.start_linear_layout_view);
        for (int i = 0; i < main.getChildCount(); i++) {
            TextView text = (TextView) main.getChildAt(i).findViewById(R.id.button_text);
            if (text != null && text.getText().toString().equals(title)) {
                main.getChildAt(i).performClick();
                AppRun.settle(100);
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }

    @Test
    public void informationRowsOpenTheirPagesAndGettingStartedTheLegalNotice() throws Exception {
        AppRun.phone();
        Activity home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.information).performClick();
        AppRun.settle(100);
        // Each pair is a row title and the tag of the fragment the opened page must hold. The loop
        // keeps the last page, Getting started, because the legal notices button is on it. Each
        // page's screen text must begin with the row's title, and that text also serves as the
        // failure message.
        String[][] rows = { { "Share media", "SimplyShareInformation" }, { "TV guide", "TVGuideInformation" },
                { "Watch TV", "TADInformation" }, { "Control", "ControlInformation" },
                { "Getting started", "GettingStartedInformation" } };
        Activity page = null;
        for (String[] row : rows) {
            AppRun.clickRow(home, row[0]);
            page = AppRun.follow();
            assertEquals(InformationActivity.class, page.getClass());
            assertNotNull(row[1], fragment(page, row[1]));
            assertTrue(AppRun.screen(page), AppRun.screen(page).startsWith("TextView : " + row[0] + "\n"));
        }
        // The legal notice sits in a fragment tagged TVGuideSettings and loads its HTML from the
        // information assets into R.id.webview.
        page.findViewById(R.id.legalNoticesButton).performClick();
        Activity notice = AppRun.follow();
        assertTrue(fragment(notice, "TVGuideSettings") instanceof LegalNotice);
        assertEquals("file:///android_asset/information/legal_notice.html",
                shadowOf((WebView) notice.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theDeviceListOpensTheJointSpaceNotice() throws Exception {
        AppRun.phone();
        Activity home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        // The device button opens the device list, whose jointspace image opens the JointSpace
        // notice under the same fragment tag.
        home.findViewById(R.id.selected_device_name).performClick();
        Activity list = AppRun.follow();
        list.findViewById(R.id.jointspaceImage).performClick();
        Activity notice = AppRun.follow();
        assertTrue(fragment(notice, "TVGuideSettings") instanceof JointSpaceNotice);
        assertEquals("file:///android_asset/information/jointspace_notice.html",
                shadowOf((WebView) notice.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theHelpBrowserWalksItsTreeFollowsItsLinksAndSendsOthersToTheBrowser() throws Exception {
        AppRun.phone();
        Activity home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        ((BaseViewController) home).onRemoteControlInformationClick(null);
        Activity control = AppRun.follow();
        assertEquals(InformationViewControllerWrapper.class, control.getClass());
        assertEquals("file:///android_asset/information/control.html", shadowOf(page(control)).getLastLoadedUrl());

        // Setting SUBVIEW_TO_SHOW to main opens the browser on its button list. It is built with
        // Robolectric rather than followed from the home, so the home's own started intents are
        // untouched.
        Intent intent = new Intent(home, InformationViewControllerWrapper.class).putExtra(InformationViewController.SUBVIEW_TO_SHOW, "main");
        Activity browser = Robolectric.buildActivity(InformationViewControllerWrapper.class, intent).setup().get();
        assertEquals("[Getting started, Share media, Control, TV guide, Watch TV]", buttons(browser).toString());
        tap(browser, "Getting started");
        WebView web = page(browser);
        assertEquals("file:///android_asset/information/getting_started.html", shadowOf(web).getLastLoadedUrl());
        // The page's client handles both links itself and returns true. An information link named
        // tvguide loads tvguide.html from the same assets into the same WebView, while any other
        // URL is sent out as an ACTION_VIEW intent with that URL as its data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "philips://information/tvguide"));
        assertEquals("file:///android_asset/information/tvguide.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/help"));
        Intent external = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://example.com/help", external.getDataString());

        // The first back leaves the page and rebuilds the same five buttons, with no WebView left.
        // The second back, from the button list, finishes the activity.
        browser.findViewById(R.id.back_button).performClick();
        AppRun.settle(100);
        assertEquals("[Getting started, Share media, Control, TV guide, Watch TV]", buttons(browser).toString());
        assertNull(page(browser));
        browser.findViewById(R.id.back_button).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aTooltipOpensOverItsScreenAndClosesOnTapAndOnBack() throws Exception {
        // The tooltip needs a SimplyShare browser screen, so a TV with its DLNA side and a media
        // server sharing the sample folder are brought up before the app.
        standIns.dlna(standIns.tv());
        standIns.mediaServer(standIns.sampleMedia());
        AppRun.phone();
        ActivityController<? extends Activity> browser = Share.open(Share.launch(), 1, 1);
        View info = browser.get().findViewById(R.id.controls_information_button);
        // The loop runs twice with the same info button. The first pass closes the tooltip by
        // tapping its shown layout and the second by back, and both must finish it. While a
        // tooltip is open, the button must be selected, and the tooltip's layoutID extra must name
        // ss_tooltip.
        for (int close = 0; close < 2; close++) {
            info.performClick();
            assertTrue(info.isSelected());
            Activity tooltip = AppRun.follow();
            assertEquals(Tooltip.class, tooltip.getClass());
            assertEquals(R.layout.ss_tooltip, tooltip.getIntent().getIntExtra("layoutID", 0));
            View shown = ((ViewGroup) tooltip.findViewById(android.R.id.content)).getChildAt(0);
            if (close == 0)
                shown.performClick();
            else
                tooltip.onBackPressed();
            assertTrue(tooltip.isFinishing());
        }
    }
}
