package philips.myremote.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Custom ListView used to create Horizontal scrollable listview
 * 
 */
public class SnappingHorizontalListView extends AbsSnappingHorizontalListView {
	private static final String LOG = SnappingHorizontalListView.class
			.getSimpleName();

	private Drawable m_divider;
	private int m_dividerWidth;
	private DataSetObserver m_dataSetObserver;

	/**
	 * Different Constructors
	 * 
	 * @param context
	 */
	public SnappingHorizontalListView(Context context) {
		super(context);
	}

	/**
	 * Different Constructors
	 * 
	 * @param context
	 */
	public SnappingHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Different Constructors
	 * 
	 * @param context
	 */
	public SnappingHorizontalListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * To set adapter to the list view and initializes views of the list view
	 * from the adapter passed
	 * 
	 * @param adapter
	 *            - Adapter to be set the list view
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		m_firstVisiblePosition = 0;
		m_currentPosX = 0;

		if (getAdapter() != null) {
			
			// The old adapter must stop notifying this view before it is replaced.
			if (m_dataSetObserver != null) {
				getAdapter().unregisterDataSetObserver(m_dataSetObserver);
			}
			m_dataSetObserver = null;
			resetList();
		}

		super.setAdapter(adapter);

		if (getAdapter() != null) {
			m_dataSetObserver = new AdapterDataSetObserver();
			getAdapter().registerDataSetObserver(m_dataSetObserver);
			// The recycler keeps one scrap pool per view type, so its count must follow the
			// adapter; with no adapter a single pool is used.
			m_recycler.setViewTypeCount(getAdapter().getViewTypeCount());
			requestLayout();
		} else {
			m_recycler.setViewTypeCount(1);
		}
	}


	/**
	 * <p>
	 * Fills listView to left and right based on the scroll position
	 * </p>
	 * 
	 * <p>
	 * Used when all views are initially detached from parent or all views are
	 * removed due to adapter dataset change.
	 * </p>
	 * 
	 * @param scrollToPos
	 */
	private void fillToListAll(int scrollToPos) {

		if (getChildCount() == 0) {
			// When no view are attached to listview
			View prevIterationView = null;
			int listviewLeftEdge = getPaddingLeft();
			int curLeftEdge = getRight() - getLeft() - getPaddingRight();

			// Index of the item just past the right edge. Example: width 320, right padding 20,
			// scroll 0, item width 100 gives 3, and the loop below then places 2, 1 and 0
			// leftwards from x=300.
			m_firstVisiblePosition = (scrollToPos + curLeftEdge)
					/ m_childWidth;
			if (getAdapter() != null && getAdapter().getScreenType() != HorizontalListAdapter.SCROLL_TYPE.PAGE) {
					if(!isCyclicModeAllowed()){
						if (m_firstVisiblePosition > getAdapter().getCount())
						{m_firstVisiblePosition = getAdapter().getCount();
						}
					}
			}

			curLeftEdge = m_firstVisiblePosition * m_childWidth - scrollToPos;
			// No children are attached here, so every non-negative index takes the modulo branch
			// and ends in 0..count-1.
			if (m_isCyclicMotionEnabled) {
				if (m_firstVisiblePosition >= getChildCount()
						&& getAdapter().getCount() > 0) {
					m_firstVisiblePosition = m_firstVisiblePosition
							% getAdapter().getCount();
				} else if (m_firstVisiblePosition < 0) {
					m_firstVisiblePosition = m_firstVisiblePosition
							+ getAdapter().getCount();
				}
			}

			// Loop until view can be placed in left region.
			while (curLeftEdge > listviewLeftEdge
					&& (m_isCyclicMotionEnabled || m_firstVisiblePosition > 0)) {
				m_firstVisiblePosition--;

				if ((m_isCyclicMotionEnabled) && (m_firstVisiblePosition < 0)) {
					m_firstVisiblePosition = getAdapter().getCount() - 1;
				}
				// A view built with fromLeft false ends at curLeftEdge and goes to child index 0;
				// the next one ends where this one starts.
				prevIterationView = alignChild(m_firstVisiblePosition
						% getAdapter().getCount(), curLeftEdge, false);
				if (m_selectedPosition == m_firstVisiblePosition) {
					prevIterationView.setSelected(true);
				} else {
					prevIterationView.setSelected(false);
				}
				curLeftEdge = prevIterationView.getLeft();
			}
			TLog.v(LOG, "Fillling List");
		}

	}



	/**
	 * <p>
	 * Fills listView to right based on the scroll position
	 * </p>
	 * 
	 * @param scrollToPos
	 */
	private void fillToListRight(int scrollToPos) {
		int listviewRightEdge = getRight() - getLeft() - getPaddingRight();
		int numChildren = getChildCount();
		int numItems = getAdapter().getCount();
		View prevIterationView = getChildAt(numChildren - 1);
		int curRightEdge = 0;
		if (prevIterationView != null) {
			curRightEdge = prevIterationView.getRight();

		} else {
			m_firstVisiblePosition = scrollToPos / m_childWidth;
			curRightEdge = m_firstVisiblePosition * m_childWidth - scrollToPos;
		}
		int lastVisiblePosition = 0;
		if (!m_isCyclicMotionEnabled) {
			if (m_firstVisiblePosition < 0) {
				TLog.w(LOG, "First index can not be negetive");
				m_firstVisiblePosition = 0;
			}
			// Next item to attach is one past the last attached child, e.g. first 4 with 3
			// children gives 7. In cyclic mode with 5 items this wraps to 2.
			lastVisiblePosition = m_firstVisiblePosition + numChildren;
			if (lastVisiblePosition < 0) {
				TLog.w(LOG, "Last index can not be negetive");
				lastVisiblePosition = 0;
			}
		} else {
			lastVisiblePosition = (m_firstVisiblePosition + numChildren)
					% numItems;
		}
		while (curRightEdge < listviewRightEdge
				&& (m_isCyclicMotionEnabled || (lastVisiblePosition) < numItems)) {

			if (m_isCyclicMotionEnabled
					&& lastVisiblePosition >= getAdapter().getCount()) {
				lastVisiblePosition = 0;
			}
			prevIterationView = alignChild(lastVisiblePosition,
					curRightEdge, true);

			if (m_selectedPosition == lastVisiblePosition) {
				prevIterationView.setSelected(true);
	
			} else {
				prevIterationView.setSelected(false);
				
			}
			lastVisiblePosition++;
			curRightEdge = prevIterationView.getRight();
			TLog.v(LOG, "Fillling to right");
		}
		TLog.v(LOG, "Fillling to right ended");
	}

	/**
	 * <p>
	 * Fills listView to left based on the scroll position
	 * </p>
	 * 
	 * @param scrollToPos
	 */
	private void fillToListLeft(int scrollToPos) {
		int listviewLeftEdge = getPaddingLeft();
		int numItems = getAdapter().getCount();
		View prevIterationView = getChildAt(0);
		int curLeftEdge = 0;
		if (prevIterationView != null) {
			curLeftEdge = prevIterationView.getLeft();
		} else {
			curLeftEdge = getRight() - getLeft() - getPaddingRight();

			m_firstVisiblePosition = (scrollToPos + curLeftEdge)
					/ m_childWidth;

			if (m_firstVisiblePosition >= numItems) {

				m_firstVisiblePosition = numItems;

			}

			curLeftEdge = m_firstVisiblePosition * m_childWidth - scrollToPos;

		}
		while (curLeftEdge > listviewLeftEdge
				&& (m_isCyclicMotionEnabled || m_firstVisiblePosition > 0)) {
			m_firstVisiblePosition--;
			if (m_isCyclicMotionEnabled && (m_firstVisiblePosition < 0)) {
				m_firstVisiblePosition = getAdapter().getCount() - 1;
			}
			prevIterationView = alignChild(m_firstVisiblePosition,
					curLeftEdge, false);
			if (m_selectedPosition == m_firstVisiblePosition) {
				prevIterationView.setSelected(true);
			} else {
				prevIterationView.setSelected(false);
			}

			curLeftEdge = prevIterationView.getLeft();
			TLog.v(LOG, "Fillling to left");
		}
		TLog.v(LOG, "Fillling to left ended");
	}

	/**
	 * To set divider for list view item. Same divider is displayed on both side
	 * of the list view item.
	 * 
	 * @param divider
	 *            Divider to be used to separate list view items.
	 */
	public void setDivider(Drawable divider) {
		if (divider != null) {
			m_dividerWidth = divider.getIntrinsicWidth();

		} else {
			// A width of 0 makes dispatchDraw skip divider drawing.
			m_dividerWidth = 0;
		}
		m_divider = divider;
	}


	/**
	 * To draw divider in the specified rectangular area
	 * 
	 * @param canvas
	 *            Canvas used to draw
	 * @param bounds
	 *            Rectangle area within which the divider has to be placed.
	 */
	private void drawDivider(Canvas canvas, Rect bounds, int childIndex) {
		if (m_divider != null) {
	        m_divider.setBounds(bounds);
	        m_divider.draw(canvas);

		}

	}

	/**
	 * To draw divider for list view items.
	 * 
	 * @param canvas
	 *            Canvas used to draw
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Dividers are drawn after the children so they appear on top.
		super.dispatchDraw(canvas);

		if ((m_divider == null) || (m_dividerWidth == 0)) {
			return;
		}
		final int count = getChildCount();
		Rect bounds = new Rect();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.getHitRect(bounds);

			int left = bounds.left;

			// Each child gets a divider inside its right edge and the first child also one inside
			// its left edge. Children at 0-100 and 100-200 with width 2 give 98-100, 198-200 and
			// 0-2.
			bounds.left = bounds.right - m_dividerWidth;
			drawDivider(canvas, bounds, i);

			if (i == 0) {
				bounds.left = left;
				bounds.right = left + m_dividerWidth;
				drawDivider(canvas, bounds, i);
			}
		}
	}


	/**
	 * Align the view around the given left edge.
	 * 
	 * (left edge incase of left direction) (right edge incase of right
	 * direction) Also it adds the view into viewgroup, since addViewInLayout
	 * will be done within the function. LayoutChildren will not be executed for
	 * corresponding index.
	 * 
	 * @param position
	 *            child at index to be aligned
	 * @param leftEdge
	 *            around which the view will be aligned. If view is filled to
	 *            right then its the starting point of that view. If view is
	 *            filled to left then its the ending point of that view.
	 * @param fromLeft
	 *            filling direction of children false: view is aligned towards
	 *            to left of the right edge true: view is aligned towards to
	 *            right of the left edge
	 * @return View that has been aligned
	 */
	private View alignChild(int position, int leftEdge,
			boolean fromLeft) {
		if (position < 0) {

			TLog.w(LOG,
					"Index can not be negetive value in while aligning Child");

		}
		final View child = getView(position);
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0);

		}
		lp.viewType = getAdapter().getItemViewType(position);

		// Index -1 appends and 0 prepends, so child order always matches left-to-right screen
		// order, which detachInvisibleChildren and the fill methods rely on.
		addViewInLayout(child, fromLeft ? -1 : 0, lp);

		int childWidthSpec;
		int childHeightSpec;

		// PAGE items fill the full height exactly; other modes let the item pick its own height.
		if (getAdapter().getScreenType() == HorizontalListAdapter.SCROLL_TYPE.PAGE) {
			childWidthSpec = MeasureSpec.makeMeasureSpec(m_childWidth,
					MeasureSpec.EXACTLY);
			childHeightSpec = MeasureSpec.makeMeasureSpec(getHeight(),
					MeasureSpec.EXACTLY);
		} else {
			childWidthSpec = MeasureSpec.makeMeasureSpec(m_childWidth,
					MeasureSpec.EXACTLY);
			childHeightSpec = MeasureSpec.makeMeasureSpec(
					getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
		}

		child.measure(childWidthSpec, childHeightSpec);
		// Children are bottom-aligned, so bottom always equals this view's measured height.
		int top = (getMeasuredHeight() - child.getMeasuredHeight());
		
		int bottom = top
				+ (child.getMeasuredHeight() != 0 ? child.getMeasuredHeight()
						: 0);
		int width = child.getMeasuredWidth();

		int l, r;
		if (fromLeft) {
			// aligning on the left positions
			l = leftEdge;
			r = l + width;
		} else {
			// aligning on the right positions
			l = leftEdge - width;
			r = leftEdge;
		}
		child.layout(l, top, r, bottom);

		return child;
	}
	private class AdapterDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			// The adapter decides between a full reset and rebinding the attached children in
			// place. An emptied adapter leaves nothing to rebind, so it resets too.
			if (m_listAdapter.isRelayoutOnDataSetChanged() || getAdapter().getCount() == 0) {
				resetList();
			} else {
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					// data set position of the view (based on first visible)
					int position = (m_firstVisiblePosition + i)
							% getAdapter().getCount();
					View v = getChildAt(i);

					LayoutParams lp = (LayoutParams) v
							.getLayoutParams();
					int viewType = lp.viewType;
					// Same view type: the adapter rebinds the existing view in place. Its return
					// value is ignored, so the adapter must update the view passed in.
					if (viewType == m_listAdapter
							.getItemViewType(position)) {
						m_listAdapter.getView(position, v,
								SnappingHorizontalListView.this);
					} else {
						int leftEdge = v.getLeft();

						m_recycler.addScrapView(v);
						detachViewFromParent(i);

						v = alignChild(position, leftEdge, true);
						// alignChild appended the new view; it takes the old view's place.
						detachViewFromParent(v);
						attachViewToParent(v, i, v.getLayoutParams());

					}
				}
			}
			super.onChanged();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// The observer field is cleared before setAdapter(null), so setAdapter does not
			// unregister it a second time.
			if (m_dataSetObserver != null) {
				getAdapter().unregisterDataSetObserver(m_dataSetObserver);
			}
			m_dataSetObserver = null;
			m_recycler.clear();
			setAdapter(null);
			removeAllViewsInLayout();
			super.onInvalidated();
		}
	}

	/**
	 * Detach the views that are out of the list view boundary.
	 * 
	 * @param toLeft
	 *            scrolling direction.
	 */
	private void detachInvisibleChildren(boolean toLeft) {
		int count = 0;
		int numChildren = getChildCount();

		int lastVisiblePosition = m_firstVisiblePosition
				+ numChildren - 1;
		if (toLeft) {
			int listviewLeft = getPaddingLeft();            
			//Detach children (views) that are invisible towards left.
			for (int i = 0; i < numChildren;) {
				final View child = getChildAt(i);
				
				if (child.getRight() <= listviewLeft) {
					++count;
					m_recycler.addScrapView(child);
					detachViewFromParent(i);
					--numChildren;
				} else {
					i++;
				}
			}                      

		} else {
			int listviewRight = getWidth() - getPaddingRight();
			// Walking from the end keeps indices of children not yet checked stable while
			// detaching.
			for (int i = numChildren - 1; i >= 0; i--) {
				final View child = getChildAt(i);
				if (child.getLeft() >= listviewRight) {
					++count;
					m_recycler.addScrapView(child);
					detachViewFromParent(i);

				}
			}
		}
		TLog.i(LOG, "Removed " + count);

		if (toLeft) {
			// Each child dropped on the left moves the first visible index forward by one,
			// wrapping to the start in cyclic mode.
			m_firstVisiblePosition += count;
			if (m_isCyclicMotionEnabled
					&& (m_firstVisiblePosition >= getAdapter()
							.getCount())) {
				m_firstVisiblePosition -= getAdapter().getCount();
			}
			TLog.v(LOG, "detachInvisibleChildren:"
					+ m_firstVisiblePosition + " " + lastVisiblePosition);
		} else {
			lastVisiblePosition -= count;
			if (m_isCyclicMotionEnabled && lastVisiblePosition < 0) {
				lastVisiblePosition = getAdapter().getCount() - count;
			}
			TLog.v(LOG, "detachInvisibleChildren:"
					+ m_firstVisiblePosition + " " + lastVisiblePosition);
		}
	}

	/**
	 * Method implementation to handle the scrolling or moving of the listView.
	 * Called when the listView is scrolled. This detaches and stores the
	 * views
	 * that goes outside the screen and attaches the views that comes in to the
	 * screen based on the scroll position.
	 * 
	 */
	@Override
	protected boolean handleScrolling(int deltaX) {
		boolean overScrolled = false;
		TLog.d(LOG, "handleScrolling:" + deltaX);
		if (deltaX != 0) {
			boolean toLeft = (deltaX < 0) ? true : false;
			int rightEdge = getAdapter().getCount() * m_childWidth;
			// Content offset after this move, e.g. current 200 and deltaX -30 give 230. A negative
			// delta moves content left and reveals items on the right.
			int scrollToPos = m_currentPosX - deltaX;

			// Overscroll is only reported, in non-cyclic mode, for positions before 0 or past
			// content width minus view width, e.g. 10 items of 100 in a 320 view allow up to 680.
			// Children are moved either way.
			if (!m_isCyclicMotionEnabled) {
				if (scrollToPos < 0) {
					overScrolled = true;

				} else if (scrollToPos > rightEdge - getMeasuredWidth()) {
					overScrolled = true;
				}
			}
			int childCount = getChildCount();
			// Children are shifted first because detachInvisibleChildren tests their new positions
			// and the fill methods continue from the edges of the children that remain.
			for (int i = childCount-1; i >= 0; i--) {
				getChildAt(i).offsetLeftAndRight(deltaX);
			}
			detachInvisibleChildren(toLeft);
			if (toLeft) {
				fillToListRight(scrollToPos);
			} else {
				fillToListLeft(scrollToPos);
			}
			m_currentPosX = scrollToPos;
			TLog.d(LOG, "handleScrolling:fvp:" + m_firstVisiblePosition);
			invalidate();
		} 

		return overScrolled;
	}

	/**
	 * To Measure and align the layout of the view items in the listview
	 * 
	 * @param widthMeasureSpec
	 *            Width measure specification
	 * @param heightMeasureSpec
	 *            Height measure specification
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getAdapter() != null) {
			// In CONTINUOUS mode the list takes the height of its first item.
			if (this.getAdapter().getScreenType() == HorizontalListAdapter.SCROLL_TYPE.CONTINUOUS) {
				// height follows the measured height of the first child

				View child = getChildAt(0);
				if (child != null) {

					int childHeightSpec = MeasureSpec.makeMeasureSpec(
							this.getMeasuredHeight(),
							MeasureSpec.UNSPECIFIED);

					child.measure(widthMeasureSpec, childHeightSpec);
					this.setMeasuredDimension(
							this.getMeasuredWidth(),
							child.getMeasuredHeight());
				} else {

					if (getAdapter() != null && getAdapter().getCount() > 0) {
						// With no children yet, item 0 is built only to measure height, then
						// handed to the recycler so the next fill can reuse it.
						View first = getView(0);
						if (first != null) {
							LayoutParams lp = (LayoutParams) first
									.getLayoutParams();
							if (lp == null) {
								lp = new LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT, 0);
								first.setLayoutParams(lp);

							}
							if (lp != null) {
								lp.viewType = getAdapter().getItemViewType(0);
							}

							int childWidthSpec;
							int childHeightSpec;

							if (getAdapter().getScreenType() == HorizontalListAdapter.SCROLL_TYPE.PAGE) {
								childWidthSpec = MeasureSpec.makeMeasureSpec(
										m_childWidth, MeasureSpec.EXACTLY);
								childHeightSpec = MeasureSpec.makeMeasureSpec(
										getHeight(), MeasureSpec.EXACTLY);
							} else {
								childWidthSpec = MeasureSpec.makeMeasureSpec(
										m_childWidth, MeasureSpec.EXACTLY);
								childHeightSpec = MeasureSpec.makeMeasureSpec(
										getMeasuredHeight(),
										MeasureSpec.UNSPECIFIED);
							}

							first.measure(childWidthSpec, childHeightSpec);
							int childHeight = first.getMeasuredHeight();
							this.setMeasuredDimension(this.getMeasuredWidth(),
									childHeight);

							m_recycler.addScrapView(first);

						} else {
							TLog.v(LOG,
									"Child view can not be null, since adapter child count is greater than 0");
						}
					} else {
						TLog.v("LOG",
								"Can not measure, since Viewgroup and adapeter does not have children");
					}
				}
			}

			// Item width: PAGE uses the full width, a display count divides it (320 / 4 = 80),
			// otherwise an earlier value is kept or the full width is used.
			if (getAdapter().getScreenType() == HorizontalListAdapter.SCROLL_TYPE.PAGE) {
				m_childWidth = getMeasuredWidth();
			} else if (m_childDisplayCount > 0) {
				m_childWidth = getMeasuredWidth()
						/ (m_childDisplayCount);
			} else if (m_childWidth == 0) {
				m_childWidth = getMeasuredWidth();
			}

		}

	}

	@Override
	public void resetList() {
		TLog.d(LOG, "resetList");
		m_currentPosX = 0;
		int childCount = getChildCount();
		// Children go to the recycler before they are detached so the next fill can reuse them.
		for (int i = 0; i < childCount; i++) {
			m_recycler.addScrapView(getChildAt(i));
		}

		detachAllViewsFromParent();
		removeAllViewsInLayout();
		requestLayout();
	}
	
	/**
	 * Layout the child views of the viewgroup
	 */
	@Override
	protected void layoutChildren() {
		TLog.d(LOG, "layoutChildren");
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				m_recycler.addScrapView(getChildAt(i));
			}
			detachAllViewsFromParent();
			removeAllViewsInLayout();
			// Every layout recycles all children and refills from the stored scroll offset. The
			// count check keeps the modulo in fillToListAll away from zero.
			if (getAdapter() != null && getAdapter().getCount() > 0) {
				fillToListAll(m_currentPosX);

			}
	}


}
