/*
 * Implements a horizontal, adapter-backed strip of child views that the user can drag, fling and
 * tap, with either page-by-page or continuous scrolling and optional wrap-around. Touch events go
 * to a GestureDetector, whose scroll and fling callbacks end up in the subclass's
 * handleScrolling(distance). Distances come either straight from the drag or from FlingRunnable,
 * which steps a Scroller on a Handler every 20 ms. When an animation the user requested ends, the
 * strip snaps so a child edge lines up with the view edge, or bounces back inside the first and
 * last positions when wrap-around is off. Subclasses do the actual layout through layoutChildren
 * and resetList, reuse views through the shared ViewRecycler, and keep m_firstVisiblePosition and
 * m_currentPosX up to date.
 */
package philips.myremote.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom ListView with certain behaviours like Recycler View,
 * screen/container snapping, releasing while resetting.
 */
public abstract class AbsSnappingHorizontalListView extends
        AdapterView<ListAdapter> implements GestureDetector.OnGestureListener {

    /**
     * Tag used for every TLog call in this class and its inner classes.
     */
    private static final String LOG = AbsSnappingHorizontalListView.class
            .getSimpleName();

    // done to support Cyclic screen scrolling. This determines how many child
    // views are displayed.
    protected int m_childDisplayCount;
    /**
     * Width in pixels of one child slot. The scroll offset, overscroll limits and smooth-scroll
     * distances are all multiples of this value.
     */
    protected int m_childWidth;
    protected boolean m_isCyclicMotionEnabled;
    private final int m_animationDuration = 200;
    // for the scrolling behavior
    private GestureDetector m_gestureDetector;
    final ViewRecycler m_recycler = new ViewRecycler();
    private int m_cacheColorHint;
    // supports setting the current view while loading.
    protected int m_firstVisiblePosition = 0;
    /**
     * Horizontal scroll offset in pixels. setPositionOnLayout sets it to m_firstVisiblePosition *
     * m_childWidth, and overscroll is measured against 0 and the right end limit.
     */
    protected int m_currentPosX = 0;
    // used for gesturing.
    private Rect m_touchFrame;
    // save the adapter
    protected HorizontalListAdapter m_listAdapter;
    /**
     * A single fling/snap animator is shared by touch handling, smoothScrollTo and
     * setPositionOnLayout, so starting a new animation replaces the running one.
     */
    private final FlingRunnable m_flingRunnable = new FlingRunnable();
    /**
     * Adapter index of the item last chosen by a tap or by setSelection. It is kept in the range 0
     * to count-1 by the tap handling.
     */
    protected int m_selectedPosition;
    /*
     * sending listerner when ever new slot is selected on single tap.
     */
    private OnSelectionListener m_listener;
    /**
     * Notified with the first visible position when any animation ends, and when scrollTo jumps.
     */
    private onPageChangeListener m_pageChangeListerner;
    private OnUserEventListener m_onUserEventListener;
    /**
     * Duration in milliseconds of every startScroll-based animation: snapping, bouncing back from
     * overscroll and distance scrolls.
     */
    private static final int OVERSCROLL_RESTING_TIME = 200;
    /**
     * When true, onFling ignores flings, so releasing a drag only snaps.
     */
    protected boolean m_disableFling = false;

    public AbsSnappingHorizontalListView(Context context) {
        super(context);
        initComponents(context);
    }

    public AbsSnappingHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(context);
    }

    public AbsSnappingHorizontalListView(Context context, AttributeSet attrs,
                                         int defStyle) {
        super(context, attrs, defStyle);
        initComponents(context);
    }

    /**
     * All three constructors call this, so the detector always routes gestures back to this view's
     * OnGestureListener methods.
     */
    private void initComponents(Context context) {
        m_gestureDetector = new GestureDetector(context, this);
    }

    /**
     * Listener for acquiring the event for Selection/touch moved towards next
     * child.
     *
     * @param listener
     */
    public void setOnSelectionListener(OnSelectionListener listener) {
        m_listener = listener;
    }

    public interface OnSelectionListener {
        void OnSelectionChanged(int position);
    }

    public interface onPageChangeListener {
        void onPageChange(int newPageNO, boolean isUserInitiated);
    }

    public interface OnUserEventListener {
        void onTouchActionUp();

        void onTouchActionDown();

        void onSingleTapped();
    }

    /**
     * Adapter type this view needs: setAdapter casts to it. The scroll type chooses between
     * whole-page flings and velocity-based continuous flings, and also gates setChildWidth and
     * setChildDisplayCount.
     */
    public static abstract class HorizontalListAdapter extends BaseAdapter {
        public static enum SCROLL_TYPE {
            PAGE, CONTINUOUS
        }

        /**
         * Lets the adapter say whether a data change should cause a new layout. Subclasses read
         * it.
         */
        public abstract boolean isRelayoutOnDataSetChanged();

        /**
         * PAGE makes a fling move exactly to the next or previous page edge. CONTINUOUS flings
         * with the release velocity and allows child width and display count to be set.
         */
        public abstract SCROLL_TYPE getScreenType();
    }

    /**
     * Layout params that carry the adapter view type, so the recycler can put a detached view in
     * the right scrap list. Children handed to the recycler must use this type, or the cast in
     * addScrapView fails.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Defaults to 0. A negative value keeps the view out of the scrap lists.
         */
        int viewType;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * @param w the width, either {@link #FILL_PARENT},
         *          {@link #WRAP_CONTENT} or a fixed size in pixels
         * @param h the height, either {@link #FILL_PARENT},
         *          {@link #WRAP_CONTENT} or a fixed size in pixels
         * @see android.view.ViewGroup.LayoutParams#LayoutParams(int, int)
         */
        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(int w, int h, int viewType) {
            super(w, h);
            this.viewType = viewType;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Optional hook called when a view enters the scrap heap. Nothing in this class assigns one,
     * so calls are skipped while it is null.
     */
    private interface RecyclerListener {
        void onMovedToScrapHeap(View view);
    }

    /**
     * The cast needs a HorizontalListAdapter. Any other ListAdapter throws ClassCastException,
     * while null is stored as is and turns off layout and gestures.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        m_listAdapter = (HorizontalListAdapter) adapter;
    }

    @Override
    public HorizontalListAdapter getAdapter() {
        return m_listAdapter;
    }

    /**
     * There is no selected child view to return. Selection is tracked only as a position, in
     * m_selectedPosition.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public int getSelectedItemPosition() {
        return m_selectedPosition;
    }

    @Override
    public void setSelection(int position) {
        // Only records the position and redraws. No child's selected state changes here, unlike
        // the tap path.
        m_selectedPosition = position;
        invalidate();
    }

    public void disableFling(boolean disableFling) {
        m_disableFling = disableFling;
    }

    /**
     * Enables or disables cyclic scrolling.
     *
     * @param isCyclicScrollingEnabled
     */
    public void setCyclicMotionMode(boolean isCyclicScrollingEnabled) {
        m_isCyclicMotionEnabled = isCyclicScrollingEnabled;
    }

    /**
     * True while onLayout runs, so requestLayout calls made by children being added or positioned
     * during layoutChildren are ignored.
     */
    private boolean m_isInLayout;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // The flag is set before layoutChildren, where subclasses attach and measure children, and
        // cleared afterwards.
        m_isInLayout = true;
        if (m_listAdapter != null) {
            super.onLayout(changed, left, top, right, bottom);
            // Children are laid out only while an adapter is present. With no adapter, only the
            // flag is toggled.
            layoutChildren();
        }
        m_isInLayout = false;
    }

    /**
     * Reset all children.
     */
    abstract void resetList();

    /**
     * Layout and position the child.
     */
    protected abstract void layoutChildren();

    @Override
    public void requestLayout() {
        // Skipping the request during layout prevents an endless cycle in which each layout pass
        // asks for another one.
        if (!m_isInLayout) {
            super.requestLayout();
        }
    }

    /**
     * Set child width; only applies once a continuous adapter is set.
     *
     * @param childWidth
     */
    public void setChildWidth(int childWidth) {
        // Only a CONTINUOUS adapter accepts a width. With no adapter or a PAGE adapter, the call
        // does nothing.
        if (getAdapter() == null
                || getAdapter().getScreenType() != HorizontalListAdapter.SCROLL_TYPE.CONTINUOUS) {
            return;
        }
        m_childWidth = childWidth;
        // A display count of 0 means the width was given directly rather than derived from the
        // count.
        m_childDisplayCount = 0;
    }

    /**
     * Set Child Display Count; only applies once a continuous adapter is set.
     *
     * @param childDisplayCount
     */
    public void setChildDisplayCount(int childDisplayCount) {
        if (getAdapter() == null
                || getAdapter().getScreenType() != HorizontalListAdapter.SCROLL_TYPE.CONTINUOUS) {
            return;
        }
        // Divides the current measured width, so it must be called after measurement. For example,
        // 1080 px with a count of 4 gives 270 px slots. A count of 0 throws ArithmeticException.
        m_childWidth = getMeasuredWidth() / childDisplayCount;
        m_childDisplayCount = childDisplayCount;
    }

    /**
     * Builds the view for an adapter position and reuses a scrap view of the matching type when
     * one exists. setViewTypeCount must have been called first, because the scrap lists are
     * created there.
     */
    protected View getView(int position) {
        TLog.v(LOG, "getView-" + position);
        View child;

        // Taking the scrap view out of the recycler first means it cannot be handed to two
        // positions at once.
        View scrapView = m_recycler.getConvertableScrapView(position);
        if (scrapView != null) {
            child = m_listAdapter.getView(position, scrapView, this);
            // The adapter built a new view instead of reusing the offered one, so the unused scrap
            // view goes back to the recycler. Only the new view gets the cache colour.
            if (child != scrapView) {
                m_recycler.addScrapView(scrapView);
                if (m_cacheColorHint != 0) {
                    child.setDrawingCacheBackgroundColor(m_cacheColorHint);
                }
            }
        } else {
            // No scrap view was available, so the adapter creates the view from scratch.
            child = m_listAdapter.getView(position, null, this);

            if (m_cacheColorHint != 0) {
                child.setDrawingCacheBackgroundColor(m_cacheColorHint);
            }
        }
        return child;
    }

    public void setCacheColorHint(int color) {
        m_cacheColorHint = color;
    }

    public int getCacheColorHint() {
        return m_cacheColorHint;
    }

    @Override
    public int getSolidColor() {
        // Reports the cache colour hint as the view's solid background colour. A value of 0 means
        // no solid colour.
        return m_cacheColorHint;
    }

    /**
     * Scrap heap of detached child views, grouped by adapter view type. With one type a single
     * list is used. Otherwise the list index is the view type.
     */
    class ViewRecycler {
        private RecyclerListener m_recyclerListener;

        /**
         * Unsorted views that can be used by the adapter as a convert View.
         */
        private ArrayList<View>[] m_scrapViews;

        private int m_viewTypeCount;

        private ArrayList<View> m_currentScrap;

        /**
         * Views currently on screen. Used to get at views we know the positions
         * for without having to search the adapter for them.
         */
        private final View[] m_activeViews = new View[0];

        /**
         * Must run before any view is fetched or scrapped. It replaces all scrap lists with empty
         * ones, and a count below 1 throws IllegalArgumentException.
         */
        public void setViewTypeCount(int viewTypeCount) {
            if (viewTypeCount < 1) {
                throw new IllegalArgumentException(
                        "Can't have a viewTypeCount < 1");
            }
            // noinspection unchecked
            ArrayList<View>[] scrapViews = new ArrayList[viewTypeCount];
            for (int i = 0; i < viewTypeCount; i++) {
                scrapViews[i] = new ArrayList<View>();
            }
            m_viewTypeCount = viewTypeCount;
            // With a single view type, the fast paths below use m_currentScrap instead of indexing
            // the array.
            m_currentScrap = scrapViews[0];
            m_scrapViews = scrapViews;
        }

        /**
         * Negative view types, such as -1, are never recycled.
         */
        public boolean shouldRecycleViewType(int viewType) {
            return viewType >= 0;
        }

        /**
         * Clears the views out of the recycler.
         */
        void clear() {
            // Views are taken from the end of the list and removed from this ViewGroup without a
            // re-layout, so the final clear only empties lists that are already empty.
            if (m_viewTypeCount == 1) {
                final ArrayList<View> scrap = m_currentScrap;
                final int scrapCount = scrap.size();
                for (int i = 0; i < scrapCount; i++) {
                    removeDetachedView(scrap.remove(scrapCount - 1 - i), false);
                }
                scrap.clear();
            } else {
                final int typeCount = m_viewTypeCount;
                for (int i = 0; i < typeCount; i++) {
                    final ArrayList<View> scrap = m_scrapViews[i];
                    final int scrapCount = scrap.size();
                    for (int j = 0; j < scrapCount; j++) {
                        removeDetachedView(scrap.remove(scrapCount - 1 - j),
                                false);
                    }
                    scrap.clear();
                }
            }
        }

        /**
         * Gives back the most recently scrapped view of the position's type, or null. With several
         * types, a type outside 0 to count-1 also returns null.
         */
        private View getConvertableScrapView(int position) {
            if (m_viewTypeCount == 1) {
                final ArrayList<View> scrapViews = m_currentScrap;
                final int size = scrapViews.size();
                if (size > 0) {
                    return scrapViews.remove(size - 1);
                } else {
                    return null;
                }
            } else {
                // The adapter's view type for this position selects which scrap list to draw from.
                final int whichScrap = m_listAdapter.getItemViewType(position);
                if (whichScrap >= 0 && whichScrap < m_scrapViews.length) {
                    final ArrayList<View> scrapViews = m_scrapViews[whichScrap];
                    final int size = scrapViews.size();
                    if (size > 0) {
                        return scrapViews.remove(size - 1);
                    }
                }
            }
            return null;
        }

        /**
         * Put a view into the ScapViews list. These views are unordered.
         *
         * @param scrap The view to add
         */
        @SuppressWarnings({"unchecked"})
        void addScrapView(View scrap) {
            // Pressed and selected states are cleared so a reused view does not show its old
            // position's highlight.
            scrap.setSelected(false);
            scrap.setPressed(false);
            scrap.invalidate();

            // Views whose layout params are null are dropped instead of recycled.
            LayoutParams lp = (LayoutParams) scrap.getLayoutParams();
            if (lp != null) {
                int viewType = lp.viewType;
                if (shouldRecycleViewType(viewType)) {
                    if (m_viewTypeCount == 1) {
                        m_currentScrap.add(scrap);
                    } else {
                        // With several types, viewType indexes the array directly, so it must be
                        // below the count given to setViewTypeCount.
                        m_scrapViews[viewType].add(scrap);
                    }

                    if (m_recyclerListener != null) {
                        m_recyclerListener.onMovedToScrapHeap(scrap);
                    }
                }
            }
        }

        /**
         * Move all views remaining in m_activeViews to m_scrapViews.
         */
        @SuppressWarnings({"unchecked"})
        void scrapActiveViews() {
            // Moves each non-null active slot into its scrap list and empties the slot, then trims
            // the heap. m_activeViews has length 0, so the loop body never runs.
            final View[] activeViews = m_activeViews;
            final boolean hasListener = m_recyclerListener != null;
            final boolean multipleScraps = m_viewTypeCount > 1;

            ArrayList<View> scrapViews = m_currentScrap;
            final int count = activeViews.length;
            for (int i = 0; i < count; ++i) {
                final View victim = activeViews[i];
                if (victim != null) {
                    final int whichScrap = ((LayoutParams) victim
                            .getLayoutParams()).viewType;

                    activeViews[i] = null;

                    // Views of type -1 are dropped from the active array but not recycled.
                    if (whichScrap == -1) { // Don't bother...
                        continue;
                    }

                    if (multipleScraps) {
                        // With one type, the list stays m_currentScrap. Otherwise each view picks
                        // its own list.
                        scrapViews = m_scrapViews[whichScrap];
                    }
                    scrapViews.add(victim);

                    if (hasListener) {
                        m_recyclerListener.onMovedToScrapHeap(victim);
                    }
                }
            }

            // Caps each scrap list at the length of m_activeViews. Since that length is 0, pruning
            // detaches every scrap view.
            pruneScrapViews();
        }

        /**
         * Makes sure that the size of m_scrapViews does not exceed the size of
         * m_activeViews.
         */
        @SuppressWarnings({"unchecked"})
        private void pruneScrapViews() {
            // Keeps at most maxViews views per type and removes the newest extras from the end.
            // For example, with 5 scrap views and maxViews 0, extras is 5 and indices 4 down to 0
            // are removed.
            final int maxViews = m_activeViews.length;
            final int viewTypeCount = m_viewTypeCount;
            final ArrayList<View>[] scrapViews = m_scrapViews;
            for (int i = 0; i < viewTypeCount; ++i) {
                final ArrayList<View> scrapPile = scrapViews[i];
                int size1 = scrapPile.size();
                final int extras = size1 - maxViews;
                // size1 now points at the last index, and is stepped down after each removal.
                size1--;
                for (int j = 0; j < extras; j++) {
                    removeDetachedView(scrapPile.remove(size1--), false);
                }
            }
        }

        /**
         * Puts all views in the scrap heap into the supplied list.
         */
        void reclaimScrapViews(List<View> views) {
            // Only copies references. The views stay in the scrap heap as well.
            if (m_viewTypeCount == 1) {
                views.addAll(m_currentScrap);
            } else {
                final int viewTypeCount = m_viewTypeCount;
                final ArrayList<View>[] scrapViews = m_scrapViews;
                for (int i = 0; i < viewTypeCount; ++i) {
                    final ArrayList<View> scrapPile = scrapViews[i];
                    views.addAll(scrapPile);
                }
            }
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Hands every event except ACTION_UP to the gesture detector. onDown returns false, so a
        // touch-down is not intercepted and children still receive it, while a detected scroll or
        // fling returns true and takes the gesture.
        boolean handledTouch = false;
        // ACTION_UP only notifies the listener here. The release handling itself happens in
        // onTouchEvent.
        if (ev.getAction() != MotionEvent.ACTION_UP) {
            handledTouch = m_gestureDetector.onTouchEvent(ev);
        } else if (m_onUserEventListener != null) {
            m_onUserEventListener.onTouchActionUp();
        }
        return handledTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs before the UP handling, so a fling on this UP has already started a
        // requested animation, and the snap below is skipped.
        m_gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (m_onUserEventListener != null) {
                m_onUserEventListener.onTouchActionUp();
            }
            // A drag released without a requested animation is snapped to slot edges, or bounced
            // back, through stop(), but only while scrolling is allowed at all.
            if (!(m_flingRunnable.isAnimatingOnRequest())
                    && isCyclicModeAllowed()) {
                TLog.d(LOG, "onTouchEvent:stopping animation with snapping");
                m_flingRunnable.stop();
            } else {
                TLog.d(LOG, "onTouchEvent:isAnimatingOnRequest");
            }
        }
        return true;
    }

    /**
     * Returns the adapter position under the point: the child index plus m_firstVisiblePosition,
     * or INVALID_POSITION. Children are scanned last to first, so the child drawn on top wins
     * where hit rectangles overlap.
     */
    public int pointToPosition(int x, int y) {
        Rect frame = m_touchFrame;
        if (frame == null) {
            m_touchFrame = new Rect();
            frame = m_touchFrame;
        }

        final int count = getChildCount();
        // Invisible and gone children are skipped, so a point over them does not count as a hit.
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    return m_firstVisiblePosition + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Get slot index with respective to respective x and y coordinates of
     * touch.
     *
     * @param x
     * @param y
     * @return
     */
    public int pointToPos(int x, int y) {
        // The same hit test as pointToPosition, but it returns the raw child index without adding
        // the first visible position. The Rect is created once and reused to avoid allocations on
        // each touch.
        Rect frame = m_touchFrame;
        if (frame == null) {
            m_touchFrame = new Rect();
            frame = m_touchFrame;
        }

        final int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    return i;
                }
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false for the down event lets children keep the touch until a scroll or fling
        // is recognised.
        if (m_onUserEventListener != null) {
            m_onUserEventListener.onTouchActionDown();
        }
        return false;
    }

    /**
     * For PAGE adapters, a fling moves exactly to the next page edge. For CONTINUOUS adapters, it
     * starts a velocity fling. Nothing happens when scrolling is not allowed, flings are disabled,
     * or a PAGE adapter has at most one item.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        TLog.d(LOG, "onFling");
        if (m_listAdapter == null || !isCyclicModeAllowed() || m_disableFling
                || (m_listAdapter.getScreenType() == HorizontalListAdapter.SCROLL_TYPE.PAGE && getAdapter()
                .getCount() <= 1)) {
            return false;
        }
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            if (m_listAdapter.getScreenType() == HorizontalListAdapter.SCROLL_TYPE.PAGE) {
                // A leftward fling brings the last child to the left edge. For example, if the
                // last child's left is 300, the distance is -300, moving the content 300 px left.
                if (velocityX < 0) {
                    View child = getChildAt(getChildCount() - 1);
                    if (child != null) {
                        m_flingRunnable.startUsingDistance(child.getLeft() * -1);
                    }
                } else {
                    View child = getChildAt(0);
                    if (child != null) {
                        // A rightward fling moves the content right by the gap between the first
                        // child's right edge and the view width, so that child ends up filling the
                        // view from its right edge.
                        m_flingRunnable.startUsingDistance(getWidth()
                                - child.getRight());
                    }
                }
            } else {
                // The sign is flipped so the scroller's position deltas match the direction of
                // handleScrolling used by onScroll.
                m_flingRunnable.startUsingVelocity((int) -velocityX);
            }
        }
        return true;
    }

    /**
     * This class represents the mechanism of continuous and circular scrolling.
     * With fling.
     */
    protected class FlingRunnable implements Handler.Callback {
        /**
         * Delay in milliseconds between animation frames after the first one.
         */
        private static final int ANIMATION_DELAY_TIME = 20;
        /**
         * Short delay before the first frame of a new animation.
         */
        private static final int ANIMATION_START_DELAY_TIME = 10;
        /**
         * The only message this Handler uses. Removing it cancels any pending frame.
         */
        private static final int LOCAL_RUN_MESSAGE = 1000;
        /**
         * Scroller position at the previous frame. Each frame passes the difference from the
         * current position to handleScrolling.
         */
        private int m_LastFlingX;
        private final Scroller m_Scroller;
        /**
         * True for flings and distance scrolls started on request. It is false for snap and
         * overscroll animations, so their end does not call stop() again and start another snap.
         */
        private boolean m_isAnimationRequested;
        /**
         * Handler(Callback) binds to the looper of the thread that builds the view, so frames run
         * on that thread.
         */
        private final Handler m_localHandler = new Handler(this);

        /**
         * Stops the scroller, drops any pending frame and clears the request flag without
         * snapping.
         */
        public void cancelAnimation(boolean finished) {
            if (!(m_Scroller.isFinished())) {
                m_Scroller.forceFinished(finished);
            }
            m_localHandler.removeMessages(LOCAL_RUN_MESSAGE);
            m_isAnimationRequested = false;
        }

        public FlingRunnable() {
            // A linear interpolator makes distance scrolls and snaps move at a constant speed over
            // OVERSCROLL_RESTING_TIME.
            m_Scroller = new Scroller(getContext(), new LinearInterpolator());
        }

        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0) {
                return;
            }
            TLog.d(LOG, "startUsingVelocity");
            m_isAnimationRequested = true;
            // A negative velocity makes the position decrease, so it starts at Integer.MAX_VALUE
            // and has room to move down. A positive velocity starts at 0 and moves up.
            int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
            // clearing the earlier position
            m_LastFlingX = initialX;
            // setting new parameters
            m_Scroller.fling(initialX, 0, initialVelocity, 0, 0,
                    Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            // Both fling parameters and m_LastFlingX are set before the first frame, so that
            // frame's delta starts from the new origin.
            startAnimation();
        }

        public void startUsingDistance(int distance) {
            if (distance == 0) {
                return;
            }
            TLog.d(LOG, "startUsingDistance");
            m_isAnimationRequested = true;
            m_LastFlingX = 0;
            // The scroller moves from 0 to -distance, and each frame passes m_LastFlingX minus the
            // current x. The deltas therefore add up to +distance in handleScrolling units.
            m_Scroller.startScroll(0, 0, -distance, 0, OVERSCROLL_RESTING_TIME);
            startAnimation();
        }

        public boolean isAnimatingOnRequest() {
            return m_isAnimationRequested;
        }

        public boolean isFinished() {
            return m_Scroller.isFinished();
        }

        /**
         * Clears the request flag before snapping, so the snap animation started by
         * scrollIntoSlots runs as an unrequested one and ends without another stop().
         */
        public void stop() {
            TLog.d(LOG, "stop");
            m_isAnimationRequested = false;
            m_localHandler.removeMessages(LOCAL_RUN_MESSAGE);
            scrollIntoSlots();
        }

        private void startAnimation() {
            // A pending frame is dropped first, so two animations never step the same scroller at
            // once.
            m_localHandler.removeMessages(LOCAL_RUN_MESSAGE);
            m_localHandler.sendEmptyMessageDelayed(LOCAL_RUN_MESSAGE,
                    ANIMATION_START_DELAY_TIME);
        }

        private void continueAnimation() {
            m_localHandler.removeMessages(LOCAL_RUN_MESSAGE);
            m_localHandler.sendEmptyMessageDelayed(LOCAL_RUN_MESSAGE,
                    ANIMATION_DELAY_TIME);
        }

        /**
         * When wrap-around is off and the offset lies outside 0 to endPos, this starts an
         * animation back by exactly the overshoot and returns true. With an adapter set and
         * wrap-around on, it returns false and starts nothing.
         */
        private boolean handleOverScroll() {
            boolean overScrolled = false;
            TLog.d(LOG, "handleOverScroll:" + m_currentPosX);
            if (m_listAdapter != null && !m_isCyclicMotionEnabled) {
                // For example, m_currentPosX of -40 scrolls the scroller from 0 to 40, and
                // handleScrolling receives deltas that add up to -40.
                if (m_currentPosX < 0) {
                    TLog.d(LOG, "handleOverScroll: overscrolled at left end");
                    m_LastFlingX = 0;
                    m_Scroller.startScroll(0, 0, -m_currentPosX, 0,
                            OVERSCROLL_RESTING_TIME);
                    startAnimation();
                    overScrolled = true;
                } else {
                    // Largest allowed offset: all items side by side, minus one view width. For
                    // example, 10 items of 100 px in a 400 px view give 600.
                    int endPos = (m_listAdapter.getCount() * m_childWidth)
                            - getMeasuredWidth();
                    if (m_currentPosX > endPos) {
                        TLog.d(LOG, "handleOverScroll overscrolled at right end");
                        m_LastFlingX = 0;
                        m_Scroller.startScroll(0, 0, endPos - m_currentPosX, 0,
                                OVERSCROLL_RESTING_TIME);
                        startAnimation();
                        overScrolled = true;
                    }
                }
            }
            return overScrolled;
        }

        /**
         * Snaps the strip after a release, unless an overscroll bounce was started instead. The
         * scroller runs from 0 to distance, so handleScrolling receives a total of -distance.
         */
        private void scrollIntoSlots() {
            TLog.d(LOG, "scrollIntoSlots");
            if (!handleOverScroll()) {
                int distance = 0;
                // If the last child ends before the view's right coordinate, the strip moves right
                // until that child's right edge meets the view width.
                View child = getChildAt(getChildCount() - 1);
                if (child != null && child.getRight() < getRight()) {
                    distance = child.getRight() - getWidth();
                    TLog.d(LOG, "scrollIntoSlots distance1:" + distance);
                } else {
                    // Otherwise the first child decides. A gap on its left is closed, and a partly
                    // hidden first child snaps to whichever edge is nearer.
                    child = getChildAt(0);
                    if (child != null) {
                        if (child.getLeft() > getLeft()) {
                            distance = child.getLeft();
                            TLog.d(LOG, "scrollIntoSlots distance2:" + distance);
                        } else if (child.getRight() >= (child.getWidth() / 2)) {
                            distance = child.getRight() - child.getWidth();
                            TLog.d(LOG, "scrollIntoSlots distance3:" + distance);
                        } else {
                            // Less than half is showing, so the child is pushed fully off to the
                            // left. For example, with right at 50, the strip moves 50 px left.
                            distance = child.getRight();
                            TLog.d(LOG, "scrollIntoSlots distance4:" + distance);
                        }
                    }
                }
                if (distance != 0) {
                    m_LastFlingX = 0;
                    // The snap reuses the scroller but does not set the request flag, so its end
                    // only notifies page listeners.
                    m_Scroller.startScroll(0, 0, distance, 0,
                            OVERSCROLL_RESTING_TIME);
                    startAnimation();
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // With no adapter or an empty adapter, frames stop and no further message is queued.
            if (m_listAdapter == null || m_listAdapter.getCount() == 0) {
                return false;
            }
            final Scroller scroller = m_Scroller;
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();
            // The difference from the previous frame's x, not the absolute position, is what moves
            // the content.
            final int delta = m_LastFlingX - x;
            TLog.d(LOG, "run delta:"
                    + delta + " current:"
                    + x + " more:"
                    + more);
            if (delta != 0) {
                // If handleScrolling returns true during a requested animation, the animation ends
                // at once, as if the scroller had finished.
                if (handleScrolling(delta) && m_isAnimationRequested) {
                    more = false;
                }
            }
            if (more) {
                m_LastFlingX = x;
                continueAnimation();
            } else {
                // At the end of a requested fling or distance scroll, stop() snaps the strip. An
                // animation that was not requested just ends.
                if (m_isAnimationRequested) {
                    stop();
                }
                // Listeners hear about the final first position after every animation end with
                // isUserInitiated false, snaps and bounces included.
                if (m_pageChangeListerner != null) {
                    m_pageChangeListerner.onPageChange(m_firstVisiblePosition,
                            false);
                }
            }
            return true;
        }
    }

    /**
     * Handlign scrolling and snapping for Cyclic and continuous modes.
     *
     * @param distance
     * @return
     */
    protected abstract boolean handleScrolling(int distance);

    public void smoothScrollTo(int position, boolean isByUserAction) {
        // Clamps the target into 0 to count-1, then animates by whole slots from the current first
        // position. For example, going from 2 to 5 with 100 px slots calls
        // startUsingDistance(-300). The adapter must be set, and nothing moves until children
        // exist.
        if (position < 0) {
            position = 0;
        }
        if (position >= m_listAdapter.getCount()) {
            position = m_listAdapter.getCount() - 1;
        }
        if (getChildCount() > 0) {
            if (m_firstVisiblePosition != position) {
                if (position > m_firstVisiblePosition) {
                    int diff = position - m_firstVisiblePosition;
                    // The target is turned into pixels from the slot width, so m_childWidth must
                    // already be set.
                    int distance = diff * m_childWidth;
                    m_flingRunnable.startUsingDistance(-distance);
                } else {
                    int diff = m_firstVisiblePosition - position;
                    int distance = diff * m_childWidth;
                    m_flingRunnable.startUsingDistance(distance);
                }
            }
        }
    }

    protected int getAllowedDisplayItemCount() {
        // Returns the display count, capped at the item count when there are fewer items. For
        // example, a count of 4 with 3 items gives 3. With no adapter or no items, it returns the
        // display count unchanged.
        return ((getAdapter() == null || getAdapter().getCount() <= 0
                || m_childDisplayCount <= getAdapter().getCount()) ? m_childDisplayCount
                : getAdapter().getCount());
    }

    protected boolean isCyclicModeAllowed() {
        // Dragging, flinging and release snapping are allowed unless there are fewer items than
        // display slots. For example, 4 slots and 3 items turns them off.
        return getAdapter() == null || getAdapter().getCount() <= 0
                || m_childDisplayCount <= getAdapter().getCount();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        TLog.d(LOG, "onScroll");
        // A purely vertical drag, where distanceX is 0, does not move the strip.
        if (distanceX != 0.0f) {
            // The same guard as onFling: scrolling must be allowed, and a PAGE adapter needs more
            // than one item.
            if (isCyclicModeAllowed()
                    && m_listAdapter != null
                    && !(m_listAdapter.getScreenType() == HorizontalListAdapter.SCROLL_TYPE.PAGE && getAdapter()
                    .getCount() <= 1)) {
                // because on first time first view is show adapter is not
                // available
                if (getAdapter() != null && getAdapter().getCount() > 0) {
                    // The detector reports distanceX as positive when the finger moves left, so it
                    // is negated before being passed to handleScrolling.
                    handleScrolling(-(int) distanceX);
                }
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        TLog.d(LOG, "onSingleTapUp");
        if ((m_listAdapter != null) && (m_onUserEventListener != null)) {
            m_onUserEventListener.onSingleTapped();
        }
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            // A tap during any scroller motion that has not finished stops it and snaps, instead
            // of selecting.
            if (!(m_flingRunnable.isFinished())) {
                m_flingRunnable.stop();
            } else {
                int count = getChildCount();
                int pos = pointToPosition((int) e.getX(), (int) e.getY());
                // The modulo maps positions past the item count back into range in wrap-around
                // layouts. INVALID_POSITION (-1) stays -1 and is rejected by the range check
                // below.
                pos = pos % getAdapter().getCount();
                if ((pos >= 0) && (pos < getAdapter().getCount())) {
                    for (int i = 0; i < count; i++) {
                        getChildAt(i).setSelected(false);
                    }

                    m_selectedPosition = pos;
                    if (m_listener != null) {
                        m_listener.OnSelectionChanged(m_selectedPosition);
                    }
                    // Turns the adapter position back into a child index so the right child gets
                    // highlighted.
                    int relativePosition = pos - m_firstVisiblePosition;

                    if (m_isCyclicMotionEnabled && isCyclicModeAllowed()) {
                        if (relativePosition < 0) {
                            // In wrap-around mode a tapped item can come before the first visible
                            // one in adapter order. For example, with 10 items, the first at 8 and
                            // a tap on 1, the relative index becomes 10 - 8 + 1 = 3, the fourth
                            // child (8, 9, 0, 1).
                            relativePosition = getAdapter().getCount()
                                    - m_firstVisiblePosition + pos;
                        }
                    }
                    View v = getChildAt(relativePosition);
                    if (v != null) {
                        v.setSelected(true);
                    }
                    return true;
                }
            }
        }
        return true;
    }

    public void setPositionOnLayout(int position) {
        TLog.d(LOG, "setPositionOnLayout:" + position);
        if (getAdapter() == null) {
            TLog.w(LOG, "No adepter while setPositionOnLayout ");
        } else {
            // Any running animation is cancelled so it cannot move the strip away from the new
            // position.
            m_flingRunnable.cancelAnimation(true);

            if (position >= getAdapter().getCount()) {
                position = getAdapter().getCount() - 1;
            }
            if (position < 0) {
                position = 0;
            }
            if (!m_isCyclicMotionEnabled) {
                // Without wrap-around, the first position is capped so the last page is full. For
                // example, with 10 items, 4 shown and a request for 8, the first position becomes
                // 6.
                int allowedFirstPosition = getAdapter().getCount()
                        - getAllowedDisplayItemCount();
                if (position > allowedFirstPosition) {
                    m_firstVisiblePosition = allowedFirstPosition;
                } else {
                    m_firstVisiblePosition = position;
                }
            } else {
                m_firstVisiblePosition = position;
            }
            if (m_firstVisiblePosition < 0) {
                m_firstVisiblePosition = 0;
            }
            // The pixel offset is derived from the slot width, so it stays in step with the
            // overscroll limits in handleOverScroll.
            m_currentPosX = m_firstVisiblePosition * m_childWidth;
            // forceLayout marks the view for layout without requesting a pass, so the new position
            // shows on the next layout.
            forceLayout();
        }
    }

    public int getPositionOnLayout() {
        return m_firstVisiblePosition;
    }

    /**
     * Immediate scrolling or snapping.
     *
     * @param position
     */
    public void scrollTo(int position, boolean isByUserAction) {
        if (getAdapter() == null) {
            TLog.w(LOG, "No adepter while scrollTo ");
            return;
        }

        if (getChildCount() > 0) {
            if (m_firstVisiblePosition != position) {
                // Existing children are reset before the position changes, so the next layout
                // builds them for the new first position. Nothing happens before children exist or
                // when the position is already first.
                resetList();
                setPositionOnLayout(position);
                if (m_pageChangeListerner != null) {
                    m_pageChangeListerner.onPageChange(m_firstVisiblePosition,
                            isByUserAction);
                }
            }
        }
    }

    public void setOnPageChangeListener(onPageChangeListener pageChangeListerner) {
        m_pageChangeListerner = pageChangeListerner;
    }

    public void setOnUserEventListener(OnUserEventListener onUserEventListener) {
        m_onUserEventListener = onUserEventListener;
    }
}
