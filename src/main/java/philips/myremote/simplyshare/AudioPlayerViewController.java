/*
 * Runs the audio player screen: it inflates its layout, binds track text, seek bars, album image
 * and transport buttons, and mirrors the state of the playbackService it inherits. The lifecycle
 * order matters. onCreate loads a shared default artwork once, and onActivityCreated finds the
 * views and attaches listeners. onResume copies the repeat and shuffle choices stored in the
 * "lastUsed" preferences into the service and refreshes the now-playing details; onPause writes
 * them back. Service events reach commandIssued, which refreshes the track info or re-enables
 * shuffle. Play/pause first asks for the renderer state asynchronously, and playpauseCallBack then
 * chooses to pause, play or resend the current item.
 */
package philips.myremote.simplyshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

public class AudioPlayerViewController extends BasePlayerViewController {
	/**
	 * Static, so every instance shares one drawable that outlives each view; onDestroyView clears
	 * its callback so the drawable no longer refers to a destroyed view.
	 */
	private static Drawable defaultMusicBackground;
    private static final String LOG = AudioPlayerViewController.class.getSimpleName();

    private ImageButton shuffleButton;
	private TextView trackArtist;
	private TextView trackTitle;
	private TextView trackAlbum;
	
	
	public void onActivityCreated(Bundle savedInstanceState) {
        TLog.i(LOG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
        assignViews();
        setupListeners();
        // Must be set before onResume runs getRepeatShuffleState, because updateShuffleButton
        // reads this field.
        shuffleButton = (ImageButton)findViewById(R.id.shuffle);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
        TLog.i(LOG, "onCreate");
		super.onCreate(savedInstanceState);
        // Loads only when not yet loaded; after an OutOfMemoryError the field stays null,
        // setDefaultBackground shows no image, and the next onCreate tries again.
        if (defaultMusicBackground == null)
		try{
			defaultMusicBackground = 
					getApplicationContext().getResources().getDrawable(R.drawable.default_music_background);
		} catch(OutOfMemoryError err) {
            TLog.e(LOG, "OutOfMemoryError" + err);
		}		
	}


    @Override
    public void onDestroyView() {
        TLog.i(LOG, "onDestroyView");
        super.onDestroyView();
        if (defaultMusicBackground != null)
            defaultMusicBackground.setCallback(null);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TLog.i(LOG, "onCreateView");
        return inflater.inflate(R.layout.audio_player_view, container, false);
	}


    /**
     * Depends on assignViews having run first, since prevButton and nextButton are assigned there.
     */
    private void setupListeners() {
        prevButton.setOnTouchListener(prevButtonTouchListener);
        nextButton.setOnTouchListener(nextButtonTouchListener);
    }


	/**
	 * Stored values default to 0 and false. The repeat value indexes RendererRepeate.values()
	 * directly, so it must be an ordinal written by saveRepeatShuffleState. For example, a stored
	 * 2 with the service at 0 sets repeat_mode to values()[2]. setShuffle is called only when the
	 * stored flag differs from the service, and both buttons are redrawn afterwards.
	 */
	private void getRepeatShuffleState(){
        if(playbackService != null) {
            SharedPreferences settings = getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
            int repeatMode = settings.getInt("audioplayerRepeatState", 0);
            if (repeatMode != playbackService.repeat_mode.ordinal())
                playbackService.repeat_mode = RendererRepeate.values()[repeatMode];
            updateRepeatButton();
            boolean shuffled = settings.getBoolean("audioplayerShuffleState", false);
            if (playbackService.isShuffled() != shuffled) {
                playbackService.setShuffle(shuffled);
            }
            updateShuffleButton();
        }
	}

	
	private void saveRepeatShuffleState(){
        if (playbackService != null) {
            SharedPreferences settings = getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("audioplayerRepeatState", playbackService.repeat_mode.ordinal());
            editor.putBoolean("audioplayerShuffleState", playbackService.isShuffled());
            // commit writes synchronously, so the values are on disk before onPause returns to the
            // base class.
            editor.commit();
        }
	}
	

	 private void assignViews(){
	     	trackNumber = (TextView)findViewById(R.id.track_number);	       
	     	trackTimePassed = (TextView)findViewById(R.id.track_time_passed);
	     	trackTimeDuration = (TextView)findViewById(R.id.track_time_left);
	     	trackArtist = (TextView)findViewById(R.id.track_artist);
	     	trackTitle = (TextView)findViewById(R.id.track_title);
	     	trackAlbum = (TextView)findViewById(R.id.track_album);
	     	
			volumeSeekBar = (SeekBar)findViewById(R.id.volume);
			volumeSeekBar.setOnSeekBarChangeListener(volumeChangeListener);
			bottomLayout = (View) findViewById(R.id.volume_panel);
			//Hide the the volume bar for SimplyShare
			if(!getResources().getBoolean(R.bool.release_conf_volume_bar_simplyshare)){
				volumeSeekBar.setVisibility(View.GONE);
				// The volume panel may be absent from the layout, so it is checked for null,
				// unlike the seek bar.
				if(bottomLayout != null)
					bottomLayout.setVisibility(View.GONE);
			}
			trackTime = (SeekBar)findViewById(R.id.track_time);
			trackTime.setOnSeekBarChangeListener(trackTimeChangeListener);
			
			backgroundImage = (ImageView)findViewById(R.id.album_image);
			backgroundImage.setOnTouchListener(gestureListener);

	        timeTrackPanel = (RelativeLayout)findViewById(R.id.track_time_panel);
	        
	        playButton = (ImageButton)findViewById(R.id.button_play_pause);
	        prevButton = (ImageButton)findViewById(R.id.button_prev);
	        nextButton = (ImageButton)findViewById(R.id.button_next);
	 }    



	 
	public void onPause() {
        TLog.i(LOG, "onPause");
		// Saved before super.onPause while playbackService is still reachable, so the next
		// onResume can restore it.
		saveRepeatShuffleState();
		super.onPause();
	}	 

    public void onResume() {
        TLog.i(LOG, "onResume");
        super.onResume();
        if(playbackService == null){
            TLog.i(LOG, "onResume,playbackService == null");
        }
        else{
            // Only when no list item was just selected does the screen redraw the current
            // now-playing object; the service is then asked to update details for it with 0.
            if(!listItemSelected){
                //if playing is resumed set current nowplaying object.
                trackChanged(null);
                playbackService.updateTrackDetails(playbackService.getNowPlayingObject(),0);
            }
            getRepeatShuffleState();
        }
	}

	/**
	 * Passes msg to the base class but reads the track data itself from the service's now-playing
	 * object, so callers can pass null. When there is no current item the previous text stays on
	 * screen; getBitmap starts loading the artwork.
	 */
	protected void trackChanged(PlaybackMessage msg) {
        TLog.i(LOG, "trackChanged");
		super.trackChanged(msg);
		if(playbackService != null) {
			UPnPAVObject item = playbackService.getNowPlayingObject();
			if(item != null){
				trackArtist.setText(item.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ARTIST));
				trackTitle.setText(item.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE));
				trackAlbum.setText(item.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ALBUM));
				getBitmap(item);
			}
		}
	}


	public void onShuffleClick(View v){
        TLog.i(LOG, "onShuffleClick");
        if(playbackService != null) {
            // Disabled until commandIssued receives PS_SHUFFLE or PS_UNSHUFFLE, which keeps
            // repeated taps from toggling again while a change is pending.
            shuffleButton.setEnabled(false);
            playbackService.setShuffle(!playbackService.isShuffled());
        }
	}

	  
	public void onRepeatClick(View v) {
        TLog.i(LOG, "onRepeatClick");
        setRepeatMode();
        updateRepeatButton();
	};

	
	 /**
	  * Cycles NONE to TRACK to QUEUE and back to NONE; any other value is left unchanged.
	  */
	 public void setRepeatMode(){

       if(playbackService != null) {
           if(playbackService.repeat_mode == RendererRepeate.NONE)
               playbackService.repeat_mode = RendererRepeate.TRACK;
           else if(playbackService.repeat_mode == RendererRepeate.TRACK)
               playbackService.repeat_mode = RendererRepeate.QUEUE;
           else if(playbackService.repeat_mode == RendererRepeate.QUEUE)
               playbackService.repeat_mode = RendererRepeate.NONE;
       }

	}
	   
	public void updateRepeatButton(){
        if (playbackService != null) {
            ImageButton repeatButton = (ImageButton) findViewById(R.id.repeat);
            Drawable repeatDrawable = repeatButton.getDrawable();
            // The drawable level is the enum ordinal, so reordering RendererRepeate changes both
            // the image shown and the meaning of stored preference values.
            repeatDrawable.setLevel(playbackService.repeat_mode.ordinal());
        }
	}

	
	 private void updateShuffleButton(){
         if(playbackService != null) {
             Drawable shuffleDrawable = shuffleButton.getDrawable();
             // Level 1 means shuffled and level 0 means in order.
             shuffleDrawable.setLevel(playbackService.isShuffled() ? 1 : 0);
         }
	 }


    @Override
    protected void setDefaultBackground() {
        // Fragment.getResources throws when the fragment is not attached, so detached calls return
        // early.
        if(!isAdded())
            return;

        backgroundImage.setBackgroundColor(getResources()
                .getColor(R.color.player_default_background));
		volumeSeekBar.setBackgroundColor(getResources()
				.getColor(R.color.player_grayed_background));
        // May be null if the load in onCreate ran out of memory.
        backgroundImage.setImageDrawable(defaultMusicBackground);
		backgroundImage.setScaleType(ScaleType.CENTER);
    }

    @Override
    protected void setOnSuccessBackground(Bitmap response) {
        if(!isAdded())
            return;
        // Black behind the volume bar when artwork loaded, against the gray used by
        // setDefaultBackground.
        volumeSeekBar.setBackgroundColor(android.graphics.Color.BLACK);
        super.setOnSuccessBackground(response);
    }

    @Override
    protected void commandIssued(PlaybackServiceCommand message) {
        // Service commands can arrive after the fragment has detached; those are only logged.
        if(isAdded()) {
            TLog.i(LOG, "commandIssued = " + message);
            switch (message) {
                case PS_PLAY:
                    updateTrackNumber();
                    displayTrackNumber();
                    trackChanged(null);
                    break;
                // Both shuffle outcomes end the pending toggle started in onShuffleClick.
                case PS_SHUFFLE:
                    updateShuffleButton();
                    shuffleButton.setEnabled(true);
                    break;
                case PS_UNSHUFFLE:
                    updateShuffleButton();
                    shuffleButton.setEnabled(true);
                    break;
                default:
                    TLog.i(LOG, "Unhandled case in commandIssued");
                    break;
            }
        } else {
            TLog.i(LOG, "activity not attached  " + message);
        }
    }

    @Override
    public void onPlayPauseClick(View v) { // overriden
        if(playbackService != null) {
            // Cancels the query from an earlier tap before starting a new one.
            if (rendererStateAsync != null) {
                rendererStateAsync.cancel(true);
            }
            rendererStateAsync = playbackService.new getRendererStateAsync(new playpauseCallBack(), null);
            rendererStateAsync.execute();
        }
    }

    /**
     * Compares the reported int with RendererState ordinals and ignores obj. PLAYING pauses and
     * shows image level 1, PAUSED plays and shows level 0, STOPPED resends the current item's URL
     * to the renderer, and any other state does nothing.
     */
    class playpauseCallBack implements rendererStateCallback{

        @Override
        public void call(int state,UPnPAVObject obj) {
            if(playbackService != null) {
                if (state == RendererState.PLAYING.ordinal()) {
                    playbackService.pause();
                    playButton.setImageLevel(1);
                } else if (state == RendererState.PAUSED.ordinal()) {
                    playbackService.play();
                    playButton.setImageLevel(0);
                } else if (state == RendererState.STOPPED.ordinal()) {
                    if (playbackService.getNowPlayingObject() != null) {
                        playbackService.setURLForRenderer(playbackService.getNowPlayingObject());
                    }
                }
            }
        }

    }

}
