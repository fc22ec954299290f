/*
 * Stand-in for InfiniteIndicator's DefaultSliderView (cn.lightsky.infiniteindicator.slideview): a
 * slide that is just its image, built in code.
 */
package cn.lightsky.infiniteindicator.slideview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class DefaultSliderView extends BaseSliderView {

	public DefaultSliderView(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		ImageView target = new ImageView(mContext);
		bindEventAndShow(target);
		return target;
	}
}
