/*
 * Binds image addresses to grid cells whose height is a quarter of the screen width after
 * subtracting a 42 dp margin. Glide loads each address into its cell, with a fallback picture
 * while loading or on error. Empty or null entries show the camera icon instead of a remote image.
 */
package com.ralmetix.hwmarket.data.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.system.DensityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class CommentImageAdapter extends BasicAdapter<String> {

    private static final int _image = R.id.griditem_commentImage_imgPic;
    private int blockHeight = 0;

    public CommentImageAdapter(Context context) {
        super(context, R.layout.griditem_comment_image);

        DisplayMetrics metrics = DeviceUtils.getScreenInfo(context);
        // With a 1080-pixel-wide screen and dip2px returning 126 for 42 dp, the height is (1080 -
        // 126) / 4 = 238 pixels; integer division drops any remainder.
        blockHeight = (metrics.widthPixels - DensityUtils.dip2px(context, 42)) / 4;
    }

    @Override
    public void initItemView(ViewHolder viewHolder) {
        viewHolder.addChildView(_image);
    }

    @Override
    public void setValue(ViewHolder viewHolder, int position, String data) {
        ImageView imgPic = (ImageView) viewHolder.getChildView(_image);
        // The cast requires the image's parent in griditem_comment_image to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imgPic.getLayoutParams();
        layoutParams.height = blockHeight;
        imgPic.setLayoutParams(layoutParams);
        imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RequestManager requestManager = Glide.with(context);
        if (!TextUtils.isEmpty(data)) {
            requestManager.load(data)
                    .error(R.drawable.ic_default_nopic)
                    .placeholder(R.drawable.ic_default_nopic)
                    .into(imgPic);
        } else {
            requestManager.load(R.mipmap.ic_camera)
                    .error(R.drawable.ic_default_nopic)
                    .placeholder(R.drawable.ic_default_nopic)
                    .into(imgPic);
        }
    }
}
