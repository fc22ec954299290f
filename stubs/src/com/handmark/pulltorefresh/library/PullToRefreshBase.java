/*
 * Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library), in
 * the form this project used: it also has OnPullRefreshListener and setRefreshing(boolean,
 * OnPullRefreshListener). Written from the app's callers. A vertical LinearLayout holding a start
 * indicator, the refreshable view and an end indicator; the indicators are TextViews built in code.
 *
 * A vertical drag dispatched to this view (MotionEvent down, move, up) while the refreshable view
 * is at its top (or bottom) and the mode allows it, released after more than twice the indicator
 * height, enters refreshing and calls the registered listener; with no listener it springs back.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * The library's Mode also has MANUAL_REFRESH_ONLY, which this Mode lacks.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		/** A pull from the start (top) was released. */
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		/** A pull from the end (bottom) was released. */
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Called once, on the main thread, by {@link #setRefreshing(boolean, OnPullRefreshListener)}. */
	public interface OnPullRefreshListener {
		void onRefreshing();
	}

	/** Finger travel is divided by this to get the indicator height. */
	private static final float FRICTION = 2f;
	private static final int INDICATOR_HEIGHT_DIP = 48;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private T mRefreshableView;
	private Indicator mStartIndicator;
	private Indicator mEndIndicator;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private boolean mRefreshing;

	private int mTouchSlop;
	private int mIndicatorHeight;
	private float mInitialX, mInitialY;
	private boolean mIsBeingDragged;
	private boolean mDraggingFromStart;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		// The inner view is built from the same attributes and keeps the padding.
		setPadding(0, 0, 0, 0);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mIndicatorHeight = (int) (INDICATOR_HEIGHT_DIP * getResources().getDisplayMetrics().density + 0.5f);

		mStartIndicator = new Indicator(context);
		super.addView(mStartIndicator.view, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mIndicatorHeight));

		mRefreshableView = createRefreshableView(context, attrs);
		// The attributes carry this view's id and visibility; they belong to the wrapper only.
		mRefreshableView.setId(View.NO_ID);
		mRefreshableView.setVisibility(View.VISIBLE);
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		mEndIndicator = new Indicator(context);
		super.addView(mEndIndicator.view, -1, new LayoutParams(LayoutParams.MATCH_PARENT, mIndicatorHeight));
	}

	/** Builds the view that is pulled (list, grid or scroll view), from this view's XML attributes. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its very start, so that a pull down may begin. */
	protected boolean isReadyForPullStart() {
		return !mRefreshableView.canScrollVertically(-1);
	}

	/** Whether the refreshable view shows its very end, so that a pull up may begin. */
	protected boolean isReadyForPullEnd() {
		return !mRefreshableView.canScrollVertically(1);
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	/** Children given in layout XML go into the refreshable view (the ScrollView's content). */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	public Mode getMode() {
		return mMode;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Enters refreshing and shows the start indicator. No listener is called. */
	public void setRefreshing(boolean doScroll) {
		// doScroll is ignored here: the indicator appears at full height at once, whereas the
		// library scrolls it into view when doScroll is true. The library also does nothing if it
		// is already refreshing, while here the state is set again.
		mIsBeingDragged = false;
		mRefreshing = true;
		mEndIndicator.hide();
		mStartIndicator.showRefreshing();
	}

	/**
	 * Enters refreshing and posts one call of {@code listener.onRefreshing()} to the main thread,
	 * also when already refreshing. The pull listener is not called.
	 */
	public void setRefreshing(boolean doScroll, final OnPullRefreshListener listener) {
		setRefreshing(doScroll);
		if (listener != null) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onRefreshing();
				}
			});
		}
	}

	public void onRefreshComplete() {
		// The library scrolls the indicator back out of view; here it is hidden at once.
		if (mRefreshing) {
			mRefreshing = false;
			mStartIndicator.hide();
			mEndIndicator.hide();
		}
	}

	public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
		return new ILoadingLayout() {
			@Override
			public void setPullLabel(CharSequence pullLabel) {
				if (includeStart) {
					mStartIndicator.pullLabel = pullLabel;
				}
				if (includeEnd) {
					mEndIndicator.pullLabel = pullLabel;
				}
			}
		};
	}

	private boolean canPull() {
		return mMode != Mode.DISABLED && !mRefreshing;
	}

	private boolean allowsStart() {
		return mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH;
	}

	private boolean allowsEnd() {
		return mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			mIsBeingDragged = false;
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialX = ev.getX();
				mInitialY = ev.getY();
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					checkStartDrag(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			mIsBeingDragged = false;
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialX = ev.getX();
				mInitialY = ev.getY();
				mIsBeingDragged = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					checkStartDrag(ev);
				}
				if (mIsBeingDragged) {
					int height = (int) (pullDistance(ev) / FRICTION);
					currentIndicator().showPull(height, height >= mIndicatorHeight);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					onRelease(pullDistance(ev) / FRICTION);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					currentIndicator().hide();
				}
				return true;
		}
		return true;
	}

	private void checkStartDrag(MotionEvent ev) {
		float dx = ev.getX() - mInitialX;
		float dy = ev.getY() - mInitialY;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		if (dy > 0 && allowsStart() && isReadyForPullStart()) {
			mDraggingFromStart = true;
			mIsBeingDragged = true;
		} else if (dy < 0 && allowsEnd() && isReadyForPullEnd()) {
			mDraggingFromStart = false;
			mIsBeingDragged = true;
		}
	}

	private float pullDistance(MotionEvent ev) {
		float dy = ev.getY() - mInitialY;
		return Math.max(0f, mDraggingFromStart ? dy : -dy);
	}

	private Indicator currentIndicator() {
		return mDraggingFromStart ? mStartIndicator : mEndIndicator;
	}

	private void onRelease(float height) {
		Indicator indicator = currentIndicator();
		if (height < mIndicatorHeight || (mOnRefreshListener == null && mOnRefreshListener2 == null)) {
			indicator.hide();
			return;
		}
		mRefreshing = true;
		indicator.showRefreshing();
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mDraggingFromStart) {
			mOnRefreshListener2.onPullDownToRefresh(this);
		} else {
			mOnRefreshListener2.onPullUpToRefresh(this);
		}
	}

	/** A loading indicator: one TextView, hidden unless pulled or refreshing. */
	private final class Indicator {
		final TextView view;
		/**
		 * These defaults are fixed English text, whereas the library takes its labels from string
		 * resources that follow the device language.
		 */
		CharSequence pullLabel = "Pull to refresh";
		CharSequence releaseLabel = "Release to refresh";
		CharSequence refreshingLabel = "Loading...";

		Indicator(Context context) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			view.setVisibility(View.GONE);
		}

		void showPull(int height, boolean release) {
			view.setText(release ? releaseLabel : pullLabel);
			show(height);
		}

		void showRefreshing() {
			view.setText(refreshingLabel);
			show(mIndicatorHeight);
		}

		private void show(int height) {
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.height = height;
			view.setLayoutParams(lp);
			view.setVisibility(View.VISIBLE);
		}

		void hide() {
			view.setVisibility(View.GONE);
		}
	}
}
