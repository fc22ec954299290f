/*
 * Stand-in for InfiniteIndicator's InfiniteIndicatorLayout (cn.lightsky.infiniteindicator), as far
 * as the app calls it: a looping ViewPager of slides with auto scroll and a row of dots, all built
 * in code. FragmentHome and ProductionDetailActivity read the private field mRecyleAdapter by
 * reflection to clear the slides, so that field keeps its name and type.
 */
package cn.lightsky.infiniteindicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.lightsky.infiniteindicator.indicator.RecyleAdapter;
import cn.lightsky.infiniteindicator.slideview.BaseSliderView;

public class InfiniteIndicatorLayout extends RelativeLayout {

	public enum IndicatorPosition {
		/**
		 * Only Center_Bottom exists in this stub, while the library's IndicatorPosition also names
		 * other places for the dots, such as the top and the right side.
		 */
		Center_Bottom
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ViewPager mViewPager;
	private final LinearLayout mIndicator;
	private RecyleAdapter mRecyleAdapter;

	private long mInterval = 4000;
	private boolean mAutoScrolling;
	private boolean mStopScrollWhenTouch;
	private boolean mResumeAfterTouch;

	private final Runnable mScrollTask = new Runnable() {
		@Override
		public void run() {
			scrollOnce();
			mHandler.postDelayed(this, mInterval);
		}
	};

	public InfiniteIndicatorLayout(Context context) {
		this(context, null);
	}

	public InfiniteIndicatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRecyleAdapter = new RecyleAdapter();
		mViewPager = new ViewPager(context);
		mViewPager.setAdapter(mRecyleAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mIndicator = new LinearLayout(context);
		mIndicator.setOrientation(LinearLayout.HORIZONTAL);
		addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public <T extends BaseSliderView> void addSlider(T slider) {
		mRecyleAdapter.addSlider(slider);
	}

	/** The app always pages forward (direction 1). */
	public void setDirection(int direction) {
	}

	public void setInterval(long interval) {
		mInterval = interval;
	}

	/** The app always loops: two or more slides repeat (see RecyleAdapter). */
	public void setInfinite(boolean infinite) {
	}

	public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
		mStopScrollWhenTouch = stopScrollWhenTouch;
	}

	/** Places the dots, builds one per slide and shows the first slide. Called after the slides are added. */
	public void setIndicatorPosition(IndicatorPosition position) {
		// The position argument is never read in this stub, so the dots always sit at the bottom
		// centre, unlike the library, which places them by the chosen position.
		int margin = dp(8);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(CENTER_HORIZONTAL);
		lp.bottomMargin = margin;
		mIndicator.setLayoutParams(lp);

		mIndicator.removeAllViews();
		int count = mRecyleAdapter.getRealCount();
		for (int i = 0; count > 1 && i < count; i++) {
			View dot = new View(getContext());
			LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(6), dp(6));
			dotLp.leftMargin = dp(3);
			dotLp.rightMargin = dp(3);
			mIndicator.addView(dot, dotLp);
		}
		mViewPager.setCurrentItem(mRecyleAdapter.getStartPosition(), false);
		selectDot(mViewPager.getCurrentItem());
	}

	public void startAutoScroll() {
		startAutoScroll((int) mInterval);
	}

	/** Starts paging every interval after the given delay; does nothing with fewer than two slides. */
	public void startAutoScroll(int delayTimeInMills) {
		if (mRecyleAdapter.getRealCount() > 1) {
			mAutoScrolling = true;
			mHandler.removeCallbacks(mScrollTask);
			mHandler.postDelayed(mScrollTask, delayTimeInMills);
		}
	}

	public void stopAutoScroll() {
		mAutoScrolling = false;
		mHandler.removeCallbacks(mScrollTask);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mStopScrollWhenTouch) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN && mAutoScrolling) {
				stopAutoScroll();
				mResumeAfterTouch = true;
			} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mResumeAfterTouch) {
				mResumeAfterTouch = false;
				startAutoScroll();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void scrollOnce() {
		int real = mRecyleAdapter.getRealCount();
		if (real < 2) {
			return;
		}
		int current = mViewPager.getCurrentItem();
		int next = current + 1;
		if (next >= mRecyleAdapter.getCount()) {
			// at the end of the repeats: go on from the same slide in the middle repeat
			int same = mRecyleAdapter.getStartPosition() + current % real;
			mViewPager.setCurrentItem(same, false);
			next = same + 1;
		}
		mViewPager.setCurrentItem(next, true);
	}

	private void selectDot(int position) {
		int count = mIndicator.getChildCount();
		for (int i = 0; i < count; i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == position % count ? 0xFFFFFFFF : 0x88FFFFFF);
			mIndicator.getChildAt(i).setBackgroundDrawable(dot);
		}
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
