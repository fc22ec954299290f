package com.ralmetix.hwmarket.assembly.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.ralmetix.hwmarket.R;

/**
 * Swipe-to-refresh container that also fires a load-more callback. This happens when its ListView
 * shows the last adapter row and the recorded upward drag reaches the touch slop.
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private ListView mListView;
    private OnLoadMoreListener mOnLoadMoreListener;
    private View mFooterView;
    private int mScaledTouchSlop = 0;
    private int mDownY = 0;
    private int mLastY = 0;
    private boolean isLoading = false;
    private Context context;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public RefreshLayout(Context context) {
        super(context);
        initRefreshLayout(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRefreshLayout(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int childCount = this.getChildCount();
        // The ListView is looked up once, on the first layout that has a child. SwipeRefreshLayout
        // adds its spinner as child 0, so only a ListView as the last child is picked up.
        if (mListView == null && childCount > 0) {
            View view = getChildAt(childCount - 1);
            if (view instanceof ListView) {
                mListView = (ListView) view;
                // This replaces any scroll listener set on the list elsewhere.
                mListView.setOnScrollListener(this);
            }
        }
    }

    private void initRefreshLayout(Context context) {
        this.context = context;
        mScaledTouchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
        mFooterView = View.inflate(this.context, R.layout.footer_loadmore, null);

        setProgressBackgroundColorSchemeResource(R.color.white);
        // true lets the spinner scale in as it is pulled; 120 is the resting offset in pixels.
        setProgressViewEndTarget(true, 120);
        setSize(SwipeRefreshLayout.LARGE);
        setColorSchemeResources(R.color.theme_bgcolor, R.color.skyblue, R.color.deep_purple);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (isCanLoadMore()) {
            loadMoreData();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN and MOVE only record positions; returning the parent's result keeps the
                // refresh gesture working.
                mDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (isCanLoadMore()) {
                    loadMoreData();
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isCanLoadMore() {
        // All three must hold: not loading, list at its last row, and drag distance at least the
        // slop.
        return !isLoading && isBottom() && isPullUp();
    }

    private boolean isBottom() {
        // The last visible position must equal count - 1; for example, with 20 items it must be
        // 19.
        return mListView != null && mListView.getAdapter() != null
                && mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1;
    }

    private boolean isPullUp() {
        // Screen y grows downward, so a positive difference means the finger moved up since
        // DOWN.
        return (mDownY - mLastY) >= mScaledTouchSlop;
    }

    private void loadMoreData() {
        if (mOnLoadMoreListener != null) {
            // Shows the footer and blocks further triggers until the caller ends the load with
            // setLoading(false), which also zeroes both positions.
            setLoading(true);
            mOnLoadMoreListener.onLoadMore();
        }
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        if (this.isLoading) {
            // Only reached after isBottom() has confirmed mListView is set.
            mListView.addFooterView(mFooterView);
        } else {
            mListView.removeFooterView(mFooterView);
            mDownY = 0;
            mLastY = 0;
        }
    }
}
