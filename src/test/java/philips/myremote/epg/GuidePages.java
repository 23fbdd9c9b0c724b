package philips.myremote.epg;

import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import standin.epg.StandInEpgServer;

/**
 * Robolectric's WebView loads no page. This one GETs each page that it is handed, as a WebView
 * would, and keeps it and the JavaScript URLs, so that a test can read the page the app loaded
 * from the stand-in EPG server and tap its links: a philips:// link goes to the screen's
 * WebViewClient, as a WebView hands it over; any other link the WebViewClient leaves to the
 * WebView is loaded. The page's own JavaScript does not run.
 */
@Implements(WebView.class)
public class GuidePages extends ShadowWebView {

    private final List<String> m_loaded = new ArrayList<String>();
    private String m_html;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        m_loaded.add(url);
        if (!url.startsWith("javascript:")) {
            try {
                m_html = StandInEpgServer.get(url);
            } catch (IOException e) {
                m_html = null;
            }
        }
        super.loadUrl(url);
    }

    private static GuidePages of(WebView view) {
        return (GuidePages) Shadow.extract(view);
    }

    /** The page the WebView shows: the last URL it loaded that is not JavaScript. */
    public static String page(WebView view) {
        List<String> loaded = of(view).m_loaded;
        for (int i = loaded.size() - 1; i >= 0; i--) {
            if (!loaded.get(i).startsWith("javascript:"))
                return loaded.get(i);
        }
        return null;
    }

    /** The JavaScript the app ran in the WebView, oldest first. */
    public static List<String> scripts(WebView view) {
        List<String> scripts = new ArrayList<String>();
        for (String url : of(view).m_loaded) {
            if (url.startsWith("javascript:"))
                scripts.add(url);
        }
        return scripts;
    }

    /** The page the WebView shows, as the server sent it (null when it could not be loaded). */
    public static String fetch(WebView view) {
        return of(view).m_html;
    }

    /** The first link of the page the WebView shows that starts with the prefix. */
    public static String link(WebView view, String prefix) throws Exception {
        for (String link : StandInEpgServer.links(fetch(view))) {
            if (link.startsWith(prefix))
                return link;
        }
        return null;
    }

    /** Taps the first link of the shown page that starts with the prefix. */
    public static String tap(WebView view, String prefix) throws Exception {
        String link = link(view, prefix);
        assertNotNull("no link " + prefix + " on " + page(view), link);
        follow(view, link);
        return link;
    }

    /** A link is followed: the WebViewClient takes it, or the WebView loads it. */
    public static void follow(WebView view, String link) {
        if (!of(view).getWebViewClient().shouldOverrideUrlLoading(view, link))
            view.loadUrl(link);
    }
}
