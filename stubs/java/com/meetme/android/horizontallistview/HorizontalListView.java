// Stand-in for MeetMe's Android-HorizontalListView, which no registry here serves: a row of all the adapter's views, scrolled by touch, a tap clicks an item.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private int mContentWidth;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetViews();
		}

		@Override
		public void onInvalidated() {
			resetViews();
		}
	};

	private final GestureDetector mGestureDetector;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only drag scrolling is handled, so a fling stops where the finger leaves, while the
		// library's view keeps scrolling with a Scroller.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				getParent().requestDisallowInterceptTouchEvent(true);
				scrollBy((int) distanceX, 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int x = (int) e.getX() + getScrollX();
				int y = (int) e.getY();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		resetViews();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollTo(position);
	}

	// Scrolls so that the item at position is at the left edge.
	public void scrollTo(int position) {
		View child = getChildAt(position);
		scrollTo(child == null ? 0 : child.getLeft() - getPaddingLeft(), 0);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(Math.max(0, Math.min(x, mContentWidth - getWidth())), 0);
	}

	/**
	 * Every item's view is made anew, with no convert view, on each data change, and all of them
	 * stay attached, while the library lays out only the visible views and recycles the rest.
	 */
	private void resetViews() {
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null)
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int padding = getPaddingTop() + getPaddingBottom();
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(widthSpec, getChildMeasureSpec(heightMeasureSpec, padding, params.height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			int height = maxHeight + padding;
			if (heightMode == MeasureSpec.AT_MOST)
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		mContentWidth = x + getPaddingRight();
		scrollTo(getScrollX(), 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
