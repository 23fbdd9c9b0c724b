package philips.myremote.simplyshare;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the height of a view from one pixel height to another, for the expanding and
 * collapsing device lists.
 */
public class DropDownAnim extends Animation
{
    private static final long DURATION_MS = 300;

    private final View mView;
    private final int mFromHeight;
    private final int mToHeight;

    /**
     * @param view the view whose layout height changes
     * @param down whether the moving edge goes down; which edge moves follows from how the view
     *            is anchored in its layout, so the height alone is animated
     * @param fromHeight start height in pixels
     * @param toHeight end height in pixels
     */
    public DropDownAnim(View view, boolean down, int fromHeight, int toHeight)
    {
        mView = view;
        mFromHeight = fromHeight;
        mToHeight = toHeight;
        setDuration(DURATION_MS);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        mView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds()
    {
        return true;
    }
}
