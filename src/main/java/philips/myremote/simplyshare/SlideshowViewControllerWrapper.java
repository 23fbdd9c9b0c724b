/*
 * Hosts the slideshow fragment: the constructor stores the slideshow fragment id in
 * defaultFragmentId, and onCreate sets the wrapper layout after the base onCreate has run.
 */
package philips.myremote.simplyshare;

import android.os.Bundle;

import philips.myremote.base.BasePlayerViewControllerWrapper;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class SlideshowViewControllerWrapper extends BasePlayerViewControllerWrapper {

  private static final String LOG = SlideshowViewControllerWrapper.class.getSimpleName();;

  public SlideshowViewControllerWrapper() {
    super();
    defaultFragmentId = R.id.slideshow_fragment;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    TLog.i(LOG, "onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.slideshow_view_wrapper);
  }
}
