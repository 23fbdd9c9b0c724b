package philips.myremote.simplyshare;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseViewController;
import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Tooltip;
import philips.oneremote.R;

/**
 * This Activity is a wrapper activity for ContentViewController.
 * It hosts the ContentViewController fragment and forwards the view click handlers to it.
 */
public class ContentViewControllerWrapper extends BaseViewController implements
        ContentViewController.ContentViewControllerListener {
    private static final String LOG = ContentViewControllerWrapper.class.getSimpleName();

    /**
     * Set before onCreate so that every later findDefaultFragment call refers to the
     * content_fragment slot.
     */
    public ContentViewControllerWrapper() {
        defaultFragmentId = R.id.content_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TLog.i(LOG, "onCreate");
        super.onCreate(savedInstanceState);

        // This layout must place a ContentViewController at content_fragment. Each handler below
        // casts to that type and throws ClassCastException otherwise.
        setContentView(R.layout.content_browsing_view_wrapper);

    }

    /**
     * Calling this method will send the news to the ContentViewController saying that
     * user wants to go to previous folder;
     * 
     * @param view
     *            the clicked view
     */
    public void goToPreviousFolder(View view) {
        ((ContentViewController) findDefaultFragment()).goToPreviousFolder(view);
    }

    /**
     * Calling this method will call "onNowPlayingClick" in ContentViewController
     * 
     * @param view
     *            - the clicked view;
     */
    public void onNowPlayingClick(View view) {
        ((ContentViewController) findDefaultFragment()).onNowPlayingClick(view);
    }

    /**
     * Calling this method will send the news to the contentViewController saying that
     * user wants to expand the DMR List
     * 
     * @param view
     *            - the View that was clicked
     */
    public void onDMRListExpand(View view) {
        ((ContentViewController) findDefaultFragment()).onDMRListExpand(view);
    }

    /**
     * Calling this method will send the news to the contentViewController saying that
     * user wants to expand the DMS List
     * 
     * @param view
     *            - the View that was clicked
     */
    public void onDMSListExpand(View view) {
        ((ContentViewController) findDefaultFragment()).onDMSListExpand(view);
    }

    /**
     * Calling this method will send the news to the ContentViewController saying that
     * user wants to colapse the DMR List
     * 
     * @param view
     *            - the view that was clicked
     */
    public void onDMRListColapse(View view) {
        ((ContentViewController) findDefaultFragment()).onDMRListColapse(view);
    }

    /**
     * Calling this method will send the news to the ContentViewController saying that
     * user wants to colapse the DMS List
     * 
     * @param view
     *            - the view that was clicked
     */
    public void onDMSListColapse(View view) {
        ((ContentViewController) findDefaultFragment()).onDMSListColapse(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TLog.i(LOG, "onActivityResult");
        // The superclass runs first, then the same result is passed to the fragment. Results from
        // the player started with request code 0 come back through this method.
        super.onActivityResult(requestCode, resultCode, data);
        ((ContentViewController) findDefaultFragment()).onActivityResult(requestCode, resultCode,
                data);
    }

    /*
     * ----------------------------------------------------------------------------------------
     * -------------------------------------- Listeners methods-----------------------------------
     * ----------------------------------------------------------------------------------------
     */

    @Override
    public void showPlayback(ContentViewController.ContentViewControllerListener.ContentType contentType,
            String currentRendererId, String currentSourceId, boolean listItemSelected,
            String currentTitle) {
        Intent mIntent = null;
        // The device is looked up by source id only. If no device matches, nothing is started and
        // the call only logs.
        MRADevice currentDevice = MRApplication.getEngine().getDevice(null, null, null,
                currentSourceId, null);

        if (currentDevice == null) {
            TLog.i(LOG, "current device is null");
        } else {
            // Each content type opens its own player activity. The extras below are the same for
            // all three.
            switch (contentType) {
                case AUDIO:
                    mIntent = new Intent(ContentViewControllerWrapper.this,
                            AudioPlayerViewControllerWrapper.class);
                    break;
                case VIDEO:
                    mIntent = new Intent(ContentViewControllerWrapper.this,
                            VideoPlayerViewControllerWrapper.class);
                    break;
                case IMAGE:
                    mIntent = new Intent(ContentViewControllerWrapper.this,
                            SlideshowViewControllerWrapper.class);
                    break;
                default:
                    break;
            }

            // The extra keys are plain string literals. Any activity reading them must use exactly
            // the same strings.
            mIntent.putExtra("philips.myremote.renderer.id", currentRendererId);
            mIntent.putExtra("philips.myremote.source.id", currentSourceId);
            mIntent.putExtra("philips.myremote.renderer.item.pressed", listItemSelected);
            mIntent.putExtra("philips.myremote.directory.name", currentTitle);

            startActivityForResult(mIntent, 0);
        }
    }

    @Override
    public void hidePlayback() {
    }

    @Override
    public void onSimplyShareInformationClick(View v) {
        TLog.i(LOG, "onSimplyShareInformationClick");
        // The clicked view stays selected while the tooltip is up.
        v.setSelected(true);
        Tooltip.startTooltipForResult(this, R.layout.ss_tooltip, MRApplication.IS_PHONE, TOOLTIP_REQUEST_CODE);
        // Opening the tooltip also closes both device lists, and the same view is passed to each
        // collapse handler.
        onDMRListColapse(v);
        onDMSListColapse(v);
    }
}
