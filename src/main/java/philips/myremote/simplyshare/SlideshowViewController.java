/*
 * Runs the photo slideshow screen. Once the activity exists it binds the picture name, folder,
 * counter, image and button views, applies the saved slideshow interval to the playback service,
 * and turns off repeat and shuffle. Service events reach trackChanged and commandIssued, which
 * refresh the title and folder and request the picture through getBitmap. The two background hooks
 * restyle the panels around the image for the placeholder and loaded cases. Play/pause toggles the
 * service's slideshow and sets the button image level to 0 while it runs and to 1 while it is
 * stopped.
 */
package philips.myremote.simplyshare;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.content.Context;

import com.philips.upnp.UPnPAVObject;

import philips.myremote.base.BasePlayerViewController;
import philips.myremote.services.PlaybackControllerService.PlaybackMessage;
import philips.myremote.services.PlaybackControllerService.PlaybackServiceCommand;
import philips.myremote.services.PlaybackControllerService.RendererRepeate;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/*
 * Slideshow fragment.
 */
public class SlideshowViewController extends BasePlayerViewController {

    static final String SHOWCASE_TIMEOUT = "showcase_timeout";
    static final int DEFAULT_SEEKBAR_VALUE = 4;
    static final int SEEKBAR_MIN_VALUE = 3;
    static final String PREF_FILE_NAME = "prefs.xml";
    private static final String LOG = SlideshowViewController.class.getSimpleName();
    /**
     * Shared by all instances because it is static, so it is decoded at most once per process. It
     * stays null if decoding ran out of memory; setDefaultBackground then passes null, which
     * leaves the image view empty.
     */
    private static Drawable defaultPhotoBackground;
    private TextView pictureFolder;
    private TextView pictureName;
    private RelativeLayout pictureNumberLayout;

    private boolean repeatAll = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TLog.i(LOG, "onCreateView");
        return inflater.inflate(R.layout.slideshow_view, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TLog.i(LOG, "onCreate");
        super.onCreate(savedInstanceState);
        // A failed load leaves the field null, so the next onCreate tries again.
        if (defaultPhotoBackground == null) {
            try {
                defaultPhotoBackground = getApplicationContext().getResources().getDrawable(R.drawable.default_photo_background);
            } catch (OutOfMemoryError err) {
                TLog.w(LOG, "OutOfMemoryError" + err);
            }
        }

    }

    @Override
    public void onDestroyView() {
        TLog.i(LOG, "onDestroyView");
        super.onDestroyView();
        if (defaultPhotoBackground != null) {
            // Clearing the callback detaches the static drawable from the destroyed view, so the
            // drawable no longer holds a reference back to that view.
            defaultPhotoBackground.setCallback(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        TLog.i(LOG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        pictureFolder = (TextView) findViewById(R.id.picture_folder_name);
        pictureName = (TextView) findViewById(R.id.picture_name);
        // trackNumber, backgroundImage, playButton, bottomLayout and the prev/next buttons are
        // inherited fields. They must be assigned here before trackChanged, commandIssued or the
        // background hooks use them.
        trackNumber = (TextView) findViewById(R.id.picture_numer);
        backgroundImage = (ImageView) findViewById(R.id.preview_image);
        playButton = (ImageButton) findViewById(R.id.button_play_pause);
        bottomLayout = findViewById(R.id.picture_numer_background_layout);
        pictureNumberLayout = (RelativeLayout) findViewById(R.id.picture_numer_layout);
        pictureName.setText(getCurrentFile());
        pictureFolder.setText(getParentDirectory());
        backgroundImage.setOnTouchListener(gestureListener);
        // Level 0 is the running look, the same level onPlayPauseClick sets after startSlideshow.
        playButton.getDrawable().setLevel(0);
        prevButton = (ImageButton) findViewById(R.id.button_prev);
        nextButton = (ImageButton) findViewById(R.id.button_next);

        // If the service is not bound yet, the interval, repeat and shuffle settings are not
        // applied here.
        if (playbackService != null) {
            cofigureSlideshow();
            playbackService.repeat_mode = RendererRepeate.NONE;
            playbackService.setShuffle(false);
        }
    }

    /**
     * Applies the stored slideshow interval to the playback service if it differs.
     */
    private void cofigureSlideshow() {

        // Reads the interval from the "lastUsed" preferences, using 5 if none was saved. For
        // example, a stored 8 while the service reports 5 leads to setSlideshowInterval(8). A
        // stored value equal to the service's value makes no call.
        int slideShowTimeInterval = getSharedPreferences("lastUsed", Context.MODE_PRIVATE).getInt("SLIDE_SHOW_INTERVAL", 5);

        if (playbackService != null && playbackService.getSlideshowInterval() != slideShowTimeInterval) {
            playbackService.setSlideshowInterval(slideShowTimeInterval);
        }
    }

    @Override
    public void onPause() {
        TLog.i(LOG, "DLNA-set: onPause");
        super.onPause();

    }

    @Override
    public void onResume() {
        TLog.i(LOG, "DLNA-set: onResume");
        super.onResume();
        // Skipped when returning from a list selection. Otherwise the counter is rebuilt as
        // current, the localized "of" word and total, for example "3 of 12". trackChanged(null)
        // then reloads the title and picture.
        if (!listItemSelected) {
            if (playbackService != null) {
                trackNumber.setText(String.format("%d %s %d", currentTrack, getString(R.string.queuing_of), listSize));
                trackChanged(null);
            }
        }
    }

    /**
     * Slideshow start function.
     */
    public void startShowCase() {

        TLog.i(LOG, "startShowCase");
        playing = true;

    }

    /**
     * Handles rotate click.
     *
     * @param v The rotate button ({@link View}) that has been clicked.
     */
    public void onRotateClick(View v) {
        TLog.i(LOG, "onRotateClick");

        // Each click flips the flag.
        if (repeatAll) {
            repeatAll = false;
        }
        else
        {
            repeatAll = true;
        }
    }

    @Override
    protected void trackChanged(PlaybackMessage msg) {
        TLog.i(LOG,"trackChanged");
        // The base handling runs first. A missing service or no now-playing item leaves the title,
        // folder and image unchanged.
        super.trackChanged(msg);
        if (playbackService != null) {
            UPnPAVObject item = playbackService.getNowPlayingObject();
            if (item != null) {
                pictureName.setText(item.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE));
                pictureFolder.setText(getParentDirectory());
                getBitmap(item);
            }
        }
    }

    @Override
    protected void setDefaultBackground() {
        // Callbacks can arrive after the fragment is detached, and getResources needs it attached,
        // so detached calls do nothing.
        if (isAdded()) {
            backgroundImage.setBackgroundColor(getResources().getColor(R.color.player_default_background));
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.player_grayed_background));
            pictureNumberLayout.setBackgroundColor(getResources().getColor(R.color.player_default_background));
            backgroundImage.setImageDrawable(defaultPhotoBackground);
            backgroundImage.setScaleType(ScaleType.CENTER);
        }

    }


    @Override
    protected void setOnSuccessBackground(Bitmap response) {
        // A loaded picture gets a black strip below it instead of the gray placeholder strip.
        if (isAdded()) {
            bottomLayout.setBackgroundColor(Color.BLACK);
            super.setOnSuccessBackground(response);
        }
    }

    /*
     * When the actiity is stopped stop the showcase
     */

    @Override
    public void onStop() {
        TLog.i(LOG, "onStop");
        super.onStop();
        // Only a running show is stopped. The button then moves to level 1, the stopped look.
        if (playing) {
            stopShowCase();
            playButton.getDrawable().setLevel(1);
        }

    }

    @Override
    public void onBackButtonPressed(View v) {
        super.onBackButtonPressed(v);
        stopShowCase();

    }

    /**
     * Slidshow stop function.
     */
    public void stopShowCase() {
        TLog.i(LOG, "stopShowCase");
        playing = false;

    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment SlideshowViewController.
     */
    public static SlideshowViewController newInstance() {
        return new SlideshowViewController();
    }

    @Override
    protected void commandIssued(PlaybackServiceCommand message) {
        if (isAdded()) {
            TLog.i(LOG, "command issues = " + message);
            // Only PS_PLAY acts: it recomputes and shows the counter, then reloads the title and
            // picture. All other commands are ignored.
            switch (message) {
                case PS_PLAY:
                    updateTrackNumber();
                    displayTrackNumber();
                    trackChanged(null);
                    break;
                default:
                    break;

            }
        } else
            TLog.i(LOG, "activity not attached = " + message);
    }

    /**
     * @param view OnClick callback to handle onward click events.
     */
    @Override
    public void onPlayPauseClick(View view) {
        if (playbackService != null) {
            // The toggle follows the service's own slideshow flag rather than the local playing
            // field, so the button matches what the service reports.
            if (playbackService.getisInSlideshow()) {
                playbackService.endSlideshow();

                playButton.setImageLevel(1);
            } else {
                playbackService.startSlideshow();
                playButton.setImageLevel(0);
            }
        }
    }

}
