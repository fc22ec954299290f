/*
 * Stand-in for InfiniteIndicator's RecyleAdapter (cn.lightsky.infiniteindicator.indicator): the
 * pager adapter over the added slides. Two or more slides repeat LOOP times, so the pager can go on
 * from the middle.
 */
package cn.lightsky.infiniteindicator.indicator;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import cn.lightsky.infiniteindicator.slideview.BaseSliderView;

public class RecyleAdapter extends PagerAdapter {

	private static final int LOOP = 1000;

	private final List<BaseSliderView> mSliders = new ArrayList<BaseSliderView>();

	public <T extends BaseSliderView> void addSlider(T slider) {
		mSliders.add(slider);
		notifyDataSetChanged();
	}

	public void removeAllSliders() {
		mSliders.clear();
		notifyDataSetChanged();
	}

	/** Number of slides added (not counting the repeats). */
	public int getRealCount() {
		return mSliders.size();
	}

	/** The first position of the middle repeat, where paging starts. */
	public int getStartPosition() {
		return getCount() == getRealCount() ? 0 : getRealCount() * (LOOP / 2);
	}

	@Override
	public int getCount() {
		return mSliders.size() > 1 ? mSliders.size() * LOOP : mSliders.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mSliders.get(position % mSliders.size()).getView();
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
