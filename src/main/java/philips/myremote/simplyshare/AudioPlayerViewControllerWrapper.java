/*
 * Hosts the audio player fragment: the constructor sets defaultFragmentId and onCreate sets the
 * wrapper layout. Repeat and shuffle clicks received by the activity are forwarded to the fragment
 * found by findDefaultFragment.
 */
package philips.myremote.simplyshare;

import android.os.Bundle;
import android.view.View;

import philips.myremote.base.BasePlayerViewControllerWrapper;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class AudioPlayerViewControllerWrapper extends BasePlayerViewControllerWrapper {
    private static final String LOG = AudioPlayerViewControllerWrapper.class.getSimpleName();

    public AudioPlayerViewControllerWrapper() {
        defaultFragmentId = R.id.audio_player_fragment;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.i(LOG, "onCreate");
        setContentView(R.layout.audio_player_view_wrapper);
    }

    public void onRepeatClick(View v) {
        // The cast requires the default fragment to be an AudioPlayerViewController.
        AudioPlayerViewController playerViewController = (AudioPlayerViewController) findDefaultFragment();
        playerViewController.onRepeatClick(v);
    }

    public void onShuffleClick(View v) {
        AudioPlayerViewController playerViewController = (AudioPlayerViewController) findDefaultFragment();
        playerViewController.onShuffleClick(v);
    }
}
