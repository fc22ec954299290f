/*
 * Shows a list of image paths in grid cells whose height is a quarter of the screen width less a
 * 35 dp margin. Glide loads each cell from a fixed base address plus the path, center-cropped,
 * with a fallback picture while loading or on error.
 */
package com.ralmetix.hwmarket.data.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.system.DensityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.List;

public class ImageCommentAdapter extends BasicAdapter<String> {

    private static final int _image = R.id.griditem_commentImage_imgPic;
    private int blockHeight = 0;

    public ImageCommentAdapter(Context context, List<String> list) {
        super(context, R.layout.griditem_comment_image, list);

        DisplayMetrics metrics = DeviceUtils.getScreenInfo(context);
        // For example, a 720-pixel-wide screen with dip2px giving 70 for 35 dp yields (720 - 70) /
        // 4 = 162 pixels.
        blockHeight = (metrics.widthPixels - DensityUtils.dip2px(context, 35)) / 4;
    }

    @Override
    public void initItemView(ViewHolder viewHolder) {
        viewHolder.addChildView(_image);
    }

    @Override
    public void setValue(ViewHolder viewHolder, int position, String data) {
        ImageView imgPic = (ImageView) viewHolder.getChildView(_image);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imgPic.getLayoutParams();
        layoutParams.height = blockHeight;
        imgPic.setLayoutParams(layoutParams);
        imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RequestManager requestManager = Glide.with(context);
        // String concatenation turns a null path into the text null, so such an entry still issues
        // a request against the base address.
        requestManager.load("http://www.market.example/" + data)
                .error(R.drawable.ic_default_nopic)
                .placeholder(R.drawable.ic_default_nopic)
                .centerCrop()
                .into(imgPic);
    }
}
