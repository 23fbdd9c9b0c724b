package philips.myremote.base;

import android.view.View;

/**
 * Activity hosting a player fragment (the default fragment). It forwards the layout's player
 * clicks to that fragment.
 */
public class BasePlayerViewControllerWrapper extends BaseViewController {

    public void onPlayPauseClick(View view) {
        ((BasePlayerViewController) findDefaultFragment()).onPlayPauseClick(view);
    }

    public void onPrevClick(View view) {
        ((BasePlayerViewController) findDefaultFragment()).onPrevClick(view);
    }

    public void onNextClick(View view) {
        ((BasePlayerViewController) findDefaultFragment()).onNextClick(view);
    }
}
