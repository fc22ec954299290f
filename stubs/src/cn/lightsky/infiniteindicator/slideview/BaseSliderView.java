/*
 * Stand-in for InfiniteIndicator's BaseSliderView (cn.lightsky.infiniteindicator.slideview), as far
 * as the app calls it: one slide with an image URL (loaded with Picasso), a scale type and a click
 * listener. Written from the app's callers.
 */
package cn.lightsky.infiniteindicator.slideview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public abstract class BaseSliderView {

	public enum ScaleType {
		CenterCrop, Fit
	}

	public interface OnSliderClickListener {
		void onSliderClick(BaseSliderView slider);
	}

	protected final Context mContext;
	private String mUrl;
	private ScaleType mScaleType = ScaleType.Fit;
	private OnSliderClickListener mOnSliderClickListener;

	protected BaseSliderView(Context context) {
		mContext = context;
	}

	public BaseSliderView image(String url) {
		mUrl = url;
		return this;
	}

	public BaseSliderView setScaleType(ScaleType type) {
		mScaleType = type;
		return this;
	}

	public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
		mOnSliderClickListener = listener;
		return this;
	}

	/** A new view for this slide; the looping pager may show one slide at two positions at once. */
	public abstract View getView();

	/** Sets the scale type and the click listener on the target and starts loading the image. */
	protected void bindEventAndShow(ImageView target) {
		target.setScaleType(mScaleType == ScaleType.CenterCrop
				? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnSliderClickListener != null) {
					mOnSliderClickListener.onSliderClick(BaseSliderView.this);
				}
			}
		});
		Picasso.with(mContext).load(mUrl).into(target);
	}
}
