/*
 * Runs the video player screen. Once the activity exists it binds the volume and track-time seek
 * bars, the time labels, the title, the artwork and the transport buttons, and turns off repeat
 * and shuffle on the playback service. trackChanged shows the now-playing title and requests
 * artwork, and commandIssued repeats that refresh on PS_PLAY. Play/pause does not toggle directly:
 * it asks the service for the renderer state asynchronously, and playpauseCallBack pauses, resumes
 * or reloads the stopped item based on the answer. A release configuration flag can hide the
 * volume bar and its panel.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.philips.upnp.UPnPAVObject;

import philips.myremote.base.BasePlayerViewController;
import philips.myremote.services.PlaybackControllerService.PlaybackMessage;
import philips.myremote.services.PlaybackControllerService.PlaybackServiceCommand;
import philips.myremote.services.PlaybackControllerService.RendererRepeate;
import philips.myremote.services.PlaybackControllerService.RendererState;
import philips.myremote.services.PlaybackControllerService.rendererStateCallback;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/**
 * The VideoPlayerFragment class used to show videos.
 */
public class VideoPlayerViewController extends BasePlayerViewController {

    private static final String LOG = VideoPlayerViewController.class.getSimpleName();

    /**
     * Static, so it is decoded once per process and stays null after an out-of-memory failure
     * until a later onCreate retries.
     */
    private static Drawable defaultVideoBackground;

    // Video name
    private TextView videoName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate and return the layout
        return inflater.inflate(R.layout.video_player_view, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (defaultVideoBackground == null) {
            try {
                defaultVideoBackground = getApplicationContext().getResources().getDrawable(R.drawable.default_video_background);
            } catch (OutOfMemoryError err) {
                TLog.w(LOG, "OutOfMemoryError" + err);
            }
        }
    }

    @Override
    public void onDestroyView() {
        TLog.i(LOG, "onDestroyView");
        super.onDestroyView();
        if (defaultVideoBackground != null) {
            // Detaches the shared drawable so it keeps no reference to the destroyed view.
            defaultVideoBackground.setCallback(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        trackNumber = (TextView) findViewById(R.id.track_number);
        volumeSeekBar = (SeekBar) findViewById(R.id.volume);
        volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
        bottomLayout = findViewById(R.id.volume_panel);
        // When the release flag is false, the volume bar and its panel are hidden. The panel is
        // null-checked because the layout may not contain it, which is also why
        // setDefaultBackground checks it.
        if (!(getResources().getBoolean(R.bool.release_conf_volume_bar_simplyshare))) {
            volumeSeekBar.setVisibility(View.GONE);
            if (bottomLayout != null) {
            	bottomLayout.setVisibility(View.GONE);
            }
        }
        trackTime = (SeekBar) findViewById(R.id.track_time);
        trackTime.setOnSeekBarChangeListener(trackTimeChangeListener);
        trackTimePassed = (TextView) findViewById(R.id.track_time_passed);
        trackTimeDuration = (TextView) findViewById(R.id.track_time_left);
        videoName = (TextView) findViewById(R.id.video_name);
        backgroundImage = (ImageView) findViewById(R.id.album_image);

        backgroundImage.setOnTouchListener(gestureListener);

        timeTrackPanel = (RelativeLayout) findViewById(R.id.track_time_panel);
        playButton = (ImageButton) findViewById(R.id.button_play_pause);

        prevButton = (ImageButton) findViewById(R.id.button_prev);
        nextButton = (ImageButton) findViewById(R.id.button_next);

        // The prev/next buttons get the inherited touch listeners.
        prevButton.setOnTouchListener(prevButtonTouchListener);
        nextButton.setOnTouchListener(nextButtonTouchListener);

        // Disable shuffle and repeat
        if (playbackService != null) {
            playbackService.repeat_mode = RendererRepeate.NONE;
            playbackService.setShuffle(false);
        }

    }

    @Override
    public void onPause() {
        TLog.i(LOG, "onPause");
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        TLog.i(LOG, "onResume");
        // Skipped when returning from a list selection. Otherwise the title and artwork are
        // reloaded, the service gets the current item's details with position 0, and the
        // repeat/shuffle state is reset.
        if ((playbackService != null) && (!listItemSelected)) {
            trackChanged(null);
            playbackService.updateTrackDetails(playbackService.getNowPlayingObject(), (long) 0.0);
            resetRepeatShuffleState();
        }

    }

    @Override
    protected void trackChanged(PlaybackMessage msg) {
        super.trackChanged(msg);
        if (playbackService != null) {
            UPnPAVObject item = playbackService.getNowPlayingObject();
            if (item != null) {
                // A null item leaves the title and artwork unchanged.
                videoName.setText(item.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE));

                getBitmap(item);
            }
        }
    }

    @Override
    protected void setDefaultBackground() {
        // Only runs while attached, since getResources needs the fragment added.
        if (isAdded()) {

            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(getResources().getColor(R.color.player_default_background));
            }
            volumeSeekBar.setBackgroundColor(getResources().getColor(R.color.player_grayed_background));
            backgroundImage.setBackgroundColor(getResources().getColor(R.color.player_default_background));
            backgroundImage.setImageDrawable(defaultVideoBackground);
            backgroundImage.setScaleType(ScaleType.CENTER);
        }
    }

    @Override
    protected void setOnSuccessBackground(Bitmap response) {
        if (isAdded()) {
            // A loaded image gets a black volume strip instead of the gray placeholder color.
            volumeSeekBar.setBackgroundColor(Color.BLACK);
            super.setOnSuccessBackground(response);
        }
    }

    @Override
    protected void commandIssued(PlaybackServiceCommand message) {
        if (isAdded()) {
            TLog.i(LOG, "commandIssued = " + message);
            // Only PS_PLAY acts, refreshing the counter, title and artwork. All other commands are
            // ignored.
            switch (message) {
            case PS_PLAY:
                updateTrackNumber();
                displayTrackNumber();
                trackChanged(null);

                break;
            default:
                break;
            }
        } else {
            TLog.i(LOG, "activity not attached = " + message);
        }

    }

  @Override
  public void onPlayPauseClick(View view) {
      if (playbackService != null) {
          // Cancels a still-pending state query so that only the newest tap's result acts on the
          // renderer.
          if (rendererStateAsync != null) {
              rendererStateAsync.cancel(true);
          }
          // The query task is an inner class of the service, so it is created through the service
          // instance. Its answer arrives in playpauseCallBack.call.
          rendererStateAsync = playbackService.new getRendererStateAsync(new playpauseCallBack(), null);
          rendererStateAsync.execute();
      }

  }

  /**
   * Decides the play/pause action from the renderer state the service reported, which is passed as
   * an enum ordinal.
   */
  class playpauseCallBack implements rendererStateCallback {

      @Override
      public void call(int state, UPnPAVObject obj) {
          if (playbackService != null) {
              // PLAYING pauses and sets level 1; PAUSED resumes and sets level 0. STOPPED with a
              // now-playing item sends that item's URL to the renderer again and leaves the button
              // level as it was. Any other state, or STOPPED with no item, does nothing.
              if (state == RendererState.PLAYING.ordinal()) {
                  playbackService.pause();
                  playButton.setImageLevel(1);
              } else if (state == RendererState.PAUSED.ordinal()) {
                  playbackService.play();
                  playButton.setImageLevel(0);
              } else if (state == RendererState.STOPPED.ordinal() && playbackService.getNowPlayingObject() != null) {
                  playbackService.setURLForRenderer(playbackService.getNowPlayingObject());
              }
          }

      }

  }

}
