/*
 * A WebView that loads the TV's presentation URL once setSelectedDevice is called, with JavaScript
 * on. It turns two WebView events into calls on the callback. Nothing loads until
 * setSelectedDevice runs. The anonymous clients read the callback from a field, so a later call
 * replaces the callback and installs new clients before the next load.
 */
package philips.myremote.virtualremote;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.services.WebRemoteService;
import philips.myremote.utils.TLog;

/**
 * Shows the remote control page that the TV serves at its UPnP presentation URL.
 */
public class WebRemoteViewController extends WebView
{

    static private final String LOG = WebRemoteViewController.class.getSimpleName();

    public interface IWebRemoteCallback
    {
        void OnWebRemoteReceivedError();

        void OnWebRemoteFinished();
    }

    /**
     * Set at the start of setSelectedDevice, before the clients that read it are installed.
     */
    private IWebRemoteCallback m_callback;

    public WebRemoteViewController(Context context)
    {
        super(context);
    }

    public WebRemoteViewController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WebRemoteViewController(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Loads the device's presentation URL. A load error is reported through
     * OnWebRemoteReceivedError, and the page closing its window through OnWebRemoteFinished.
     */
    public void setSelectedDevice(MRADevice device, IWebRemoteCallback callback)
    {
        m_callback = callback;

        // The cast throws ClassCastException if the service registered under WEB_REMOTE is of
        // another type.
        WebRemoteService service = (WebRemoteService) device.getService(ServiceCapability.WEB_REMOTE);
        String url = service.getPresentationURL();
        TLog.i(LOG, "web remote url: " + url);

        // Page scripts need JavaScript; onCloseWindow fires only when the page's script closes its
        // window.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                TLog.w(LOG, "web remote error " + errorCode + ": " + description);
                m_callback.OnWebRemoteReceivedError();
            }
        });
        setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onCloseWindow(WebView window)
            {
                super.onCloseWindow(window);
                m_callback.OnWebRemoteFinished();
            }
        });

        // Called last, so the first load's errors and window close already reach the new clients.
        loadUrl(url);
    }
}
