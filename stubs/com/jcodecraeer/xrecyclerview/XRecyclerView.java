/*
 * Stand-in for the XRecyclerView library (com.jcodecraeer.xrecyclerview): a RecyclerView with a
 * pull-to-refresh header, added header views, a load-more footer and the LoadingListener; the
 * real one is not available here.
 *
 * Like the library, it wraps the adapter it is given: position 0 is the refresh header, the
 * added header views follow, then the adapter's items, then the footer. Positions that the
 * adapter's view holders report therefore count the refresh header and the added headers.
 * Pulling the list down at its top past the header's height and letting go calls onRefresh;
 * coming to rest at the end of the list calls onLoadMore, unless a load is under way, a refresh
 * is, or setIsnomore(true) was called. The indicators are texts; the library's animated progress
 * styles are not drawn.
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int TYPE_REFRESH_HEADER = 10000;
    private static final int TYPE_FOOTER = 10001;
    private static final int TYPE_HEADER_FIRST = 10002;
    private static final float DRAG_RATE = 2f;

    private final ArrayList<View> mHeaderViews = new ArrayList<View>();
    private TextView mRefreshHeader;
    private TextView mFooterView;
    private int mRefreshHeight;
    private Adapter mAdapter;
    private WrapAdapter mWrapAdapter;
    private LoadingListener mLoadingListener;
    private boolean isRefreshing = false;
    private boolean isLoadingData = false;
    private boolean isNoMore = false;
    private float mLastY = -1;

    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            mWrapAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            mWrapAdapter.notifyItemRangeChanged(positionStart + getHeadersCount(), itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            mWrapAdapter.notifyItemRangeInserted(positionStart + getHeadersCount(), itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            mWrapAdapter.notifyItemRangeRemoved(positionStart + getHeadersCount(), itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            mWrapAdapter.notifyItemMoved(fromPosition + getHeadersCount(), toPosition + getHeadersCount());
        }
    };

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mRefreshHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
        mRefreshHeader = new TextView(context);
        mRefreshHeader.setGravity(Gravity.CENTER);
        mRefreshHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mFooterView = new TextView(context);
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        updateFooter();
    }

    /** The library's animation style of the refresh indicator; this stand-in shows a text. */
    public void setRefreshProgressStyle(int style) {
    }

    /** The library's animation style of the load-more indicator; this stand-in shows a text. */
    public void setLoadingMoreProgressStyle(int style) {
    }

    public void addHeaderView(View view) {
        mHeaderViews.add(view);
        if (mWrapAdapter != null) {
            mWrapAdapter.notifyDataSetChanged();
        }
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    /** true: the footer says there is no more, and reaching the end no longer loads more. */
    public void setIsnomore(boolean isnomore) {
        isNoMore = isnomore;
        isLoadingData = false;
        updateFooter();
    }

    public void loadMoreComplete() {
        isLoadingData = false;
        updateFooter();
    }

    public void refreshComplete() {
        isRefreshing = false;
        mRefreshHeader.setText("下拉刷新");
        setRefreshHeaderHeight(0);
    }

    private void startRefresh() {
        isRefreshing = true;
        mRefreshHeader.setText("正在刷新...");
        setRefreshHeaderHeight(mRefreshHeight);
        mLoadingListener.onRefresh();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (adapter == null) {
            mWrapAdapter = null;
            super.setAdapter(null);
            return;
        }
        mWrapAdapter = new WrapAdapter();
        super.setAdapter(mWrapAdapter);
        adapter.registerAdapterDataObserver(mDataObserver);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && mLoadingListener != null && mAdapter != null
                && !isLoadingData && !isNoMore && !isRefreshing && isAtEnd()) {
            isLoadingData = true;
            updateFooter();
            mLoadingListener.onLoadMore();
        }
    }

    /**
     * The last item before the footer is wholly in view. (canScrollVertically cannot tell: the
     * idle footer has no height and is not laid out, so the list seems to go on.)
     */
    private boolean isAtEnd() {
        LayoutManager layout = getLayoutManager();
        if (layout instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layout).findLastCompletelyVisibleItemPosition() >= mWrapAdapter.getItemCount() - 2;
        }
        return !canScrollVertically(1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                int height = mRefreshHeader.getLayoutParams().height;
                if (isOnTop() && mLoadingListener != null && !isRefreshing && (deltaY > 0 || height > 0)) {
                    setRefreshHeaderHeight(height + (int) (deltaY / DRAG_RATE));
                    mRefreshHeader.setText(mRefreshHeader.getLayoutParams().height >= mRefreshHeight
                            ? "释放立即刷新" : "下拉刷新");
                    if (mRefreshHeader.getLayoutParams().height > 0) {
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (isOnTop() && mLoadingListener != null && !isRefreshing) {
                    if (mRefreshHeader.getLayoutParams().height >= mRefreshHeight) {
                        startRefresh();
                    } else {
                        setRefreshHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnTop() {
        return mRefreshHeader.getParent() != null;
    }

    private void setRefreshHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mRefreshHeader.getLayoutParams();
        lp.height = Math.max(0, height);
        mRefreshHeader.setLayoutParams(lp);
    }

    /** The footer takes room only while it has something to say. */
    private void updateFooter() {
        ViewGroup.LayoutParams lp = mFooterView.getLayoutParams();
        if (isLoadingData) {
            mFooterView.setText("正在加载...");
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mFooterView.setVisibility(View.VISIBLE);
        } else if (isNoMore) {
            mFooterView.setText("没有更多了");
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mFooterView.setVisibility(View.VISIBLE);
        } else {
            lp.height = 0;
            mFooterView.setVisibility(View.GONE);
        }
        mFooterView.setLayoutParams(lp);
    }

    private int getHeadersCount() {
        return mHeaderViews.size() + 1;
    }

    private static class SimpleViewHolder extends ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class WrapAdapter extends Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return getHeadersCount() + mAdapter.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_REFRESH_HEADER;
            }
            if (position < getHeadersCount()) {
                return TYPE_HEADER_FIRST + position - 1;
            }
            int adjPosition = position - getHeadersCount();
            if (adjPosition < mAdapter.getItemCount()) {
                return mAdapter.getItemViewType(adjPosition);
            }
            return TYPE_FOOTER;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) {
                return new SimpleViewHolder(mRefreshHeader);
            }
            if (viewType == TYPE_FOOTER) {
                return new SimpleViewHolder(mFooterView);
            }
            if (viewType >= TYPE_HEADER_FIRST && viewType < TYPE_HEADER_FIRST + mHeaderViews.size()) {
                return new SimpleViewHolder(mHeaderViews.get(viewType - TYPE_HEADER_FIRST));
            }
            return mAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int adjPosition = position - getHeadersCount();
            if (adjPosition >= 0 && adjPosition < mAdapter.getItemCount()) {
                mAdapter.onBindViewHolder(holder, adjPosition);
            }
        }
    }
}
