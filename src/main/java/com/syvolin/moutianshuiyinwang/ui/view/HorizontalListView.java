/*
 * Turns each adapter item into a child view, measures them side by side, and places them from the
 * left edge minus a scroll offset. A data change, from a new adapter or the adapter's observer,
 * sets mDataChanged, and the next measure or layout rebuilds every child. Drags change the offset
 * and ask for a new layout, which moves all the children. Taps and long presses are matched to a
 * child by its hit rectangle, and since child i is made from position i, the child index is the
 * adapter position.
 */
package com.syvolin.moutianshuiyinwang.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * An AdapterView that lays its adapter's items out left to right, one view per item, and scrolls
 * them sideways by dragging. A tap on an item calls the item click listener, a long press the
 * item long click listener, with the item's adapter position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Set by setAdapter and the observer, cleared by fillChildren; it makes measure or layout
     * rebuild the children first.
     */
    private boolean mDataChanged = false;
    /**
     * Pixels the content is moved left; kept between 0 and getMaxScroll.
     */
    private int mScrollOffset = 0;
    /**
     * Sum of the children's measured widths from the last measure; getMaxScroll reads it.
     */
    private int mContentWidth = 0;
    private GestureDetector mGesture;

    /**
     * Both changes and invalidation only mark the data stale; the rebuild happens in the next
     * measure or layout.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the amount the finger moved left since the last event, so a drag to
                // the left raises the offset and shows later items.
                scrollByOffset((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = getPositionAt(e.getX(), e.getY());
                if (position != INVALID_POSITION) {
                    // getChildAt(position) is correct because children are added in adapter order,
                    // one per position.
                    performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = getPositionAt(e.getX(), e.getY());
                // The long click listener is called directly, and only when one is set.
                if (position != INVALID_POSITION && getOnItemLongClickListener() != null) {
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(position),
                            position, mAdapter.getItemId(position));
                }
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // A new adapter starts scrolled to the start.
        mScrollOffset = 0;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Children are made again from the adapter, one per position, so child i is position i.
     */
    private void fillChildren() {
        // Every old child is dropped; nothing is reused across rebuilds.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // A view is asked for each position with no view to reuse.
                View child = mAdapter.getView(i, null, this);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    // Children with no layout params take their own width and the full height.
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, lp, true);
            }
        }
        // Cleared here so later measures and layouts do not rebuild again until the next change.
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            // Rebuilt before measuring so the sizes belong to the current data.
            fillChildren();
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int paddingV = getPaddingTop() + getPaddingBottom();

        int contentWidth = 0;
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A fixed width is kept exactly; WRAP_CONTENT and MATCH_PARENT both become
            // unspecified, so each child takes its natural width and the row can be wider than the
            // view.
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec;
            // The parent's height is passed on only when it is exact or the child asks for a fixed
            // height; otherwise the child picks its own height, which sets the row's height.
            if (heightMode == MeasureSpec.EXACTLY || lp.height >= 0) {
                childHeightSpec = getChildMeasureSpec(heightMeasureSpec, paddingV, lp.height);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            child.measure(childWidthSpec, childHeightSpec);
            contentWidth += child.getMeasuredWidth();
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        mContentWidth = contentWidth;

        // Wants the full content width plus padding, cut to the available width under AT_MOST.
        int width = contentWidth + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        int height = maxChildHeight + paddingV;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mDataChanged) {
            fillChildren();
            // When layout finds the data stale, the new children are measured at the size this
            // view already has, so they have sizes before being placed.
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        // The offset is clamped again because the content or the view's width may have shrunk
        // since the last scroll.
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, getMaxScroll()));
        // Children are placed end to end from the left padding, shifted left by the scroll offset.
        int x = getPaddingLeft() - mScrollOffset;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    private int getMaxScroll() {
        // Content width minus the inner width, never below 0. Example: 800 px of content in a 500
        // px view with 10 px padding each side gives 800 - 480 = 320.
        return Math.max(0, mContentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void scrollByOffset(int dx) {
        int offset = Math.max(0, Math.min(mScrollOffset + dx, getMaxScroll()));
        if (offset != mScrollOffset) {
            mScrollOffset = offset;
            // Scrolling goes through a new layout, which places every child at its new x.
            requestLayout();
        }
    }

    /**
     * The adapter position of the child under (x, y) in this view's coordinates, or
     * INVALID_POSITION.
     */
    private int getPositionAt(float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(rect);
            // Hit rectangles are in this view's coordinates, the same as the tap's x and y, and
            // they include the scroll shift.
            if (rect.contains((int) x, (int) y)) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Touches go to the children first (a child may be a button) and always to the gesture
     * detector, which scrolls and reports taps and long presses.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Both calls always run, so a child can handle a press while the gesture detector still
        // sees the same touch to scroll or report a tap.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= mGesture.onTouchEvent(ev);
        return handled;
    }
}
