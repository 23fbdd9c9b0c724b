/*
 * Shows the legal notice page, whose URL comes from a string resource, in the layout's WebView
 * with JavaScript enabled. A progress indicator is shown while a page loads and hidden when it
 * finishes or fails. It locks the activity to sensor portrait on phones and sensor landscape
 * otherwise, and back closes the hosting activity.
 */
package philips.myremote.apphome;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseFragment;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class LegalNotice extends BaseFragment {

    private static final String LOG = LegalNotice.class.getSimpleName();

    Button m_back;
    private ProgressBar loadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TLog.i(LOG, "onCreateView");

        return inflater.inflate(R.layout.legal_notice, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TLog.i(LOG, "onActivityCreated");

        WebView webview = (WebView) getView().findViewById(R.id.webview);

        // The loading bar is kept in a field because the client callbacks below use it after this
        // method returns.
        loadingBar = (ProgressBar) getView().findViewById(R.id.loading_icon);

        if (MRApplication.IS_PHONE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        String url = getString(R.string.legal_notice_url);
        webview.getSettings().setJavaScriptEnabled(true);

        // The bar is shown at each page start and hidden on finish or error. Because this client
        // does not override URL loading, links open inside this WebView.
        webview.setWebViewClient(new WebViewClient() {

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
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                loadingBar.setVisibility(View.GONE);
            }
        });

        webview.loadUrl(url);
    }

    @Override
    public void onBackButtonPressed(View v) {
        // getActivity is null once detached, hence the check before finish.
        Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }
}
