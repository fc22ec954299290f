/*
 * Full-screen viewer that pages through images named in the intent. The "images" extra holds
 * relative paths and "currentPosition" is the page to open first. Each path gets a zoomable page
 * that loads the image from a fixed base address. The title shows the current position as
 * "n/total" and updates on each page change. The back key is handled by BasicActivity through
 * @BackAction, and the on-screen back button goes through ActivityUtils.goBack.
 */
package com.ralmetix.hwmarket.ui.func;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.widget.TouchImageView;
import com.ralmetix.hwmarket.data.adapter.ViewPagerAdapter;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * isControlBack makes BasicActivity's onKeyDown finish this screen on the back key, using the
 * annotation's animations.
 */
@BackAction(isControlBack = true)
@ContentView(R.layout.activity_image_viewer)
public class ImageViewerActivity extends BasicActivity {
    @ViewInject(R.id.pImageViewer_txtTitle)
    private TextView txtTitle;

    @ViewInject(R.id.pImageViewer_vpPicture)
    private ViewPager vpPicture;

    private List<String> images;
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs the view injection, so vpPicture and txtTitle are set from here on.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                images = data.getStringArrayList("images");
                currentPosition = data.getInt("currentPosition", 0);
                // A missing or empty list leaves the pager without an adapter and the title
                // untouched.
                if (images != null && images.size() > 0) {
                    // Captured as final for the listener; the list is not changed after this
                    // point.
                    final int totalSize = images.size();
                    vpPicture.setAdapter(new ViewPagerAdapter(getViewPagerItems(images)));
                    vpPicture.setCurrentItem(currentPosition);
                    // The title is 1-based: position 2 out of 5 images shows "3/5".
                    txtTitle.setText((currentPosition + 1) + "/" + totalSize);
                    vpPicture.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                        @Override
                        public void onPageSelected(int position) {
                            // Keeps currentPosition in step with swipes, so it always names the
                            // page on screen.
                            currentPosition = position;
                            txtTitle.setText((currentPosition + 1) + "/" + totalSize);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) { }
                    });
                }
            }
        }
    }

    /**
     * 通过图片Url 构造ViewPager pageitem
     */
    private List<View> getViewPagerItems(List<String> images) {
        // Every page is built up front, one view per path, and the loads for all of them are
        // started here.
        List<View> list = new ArrayList<>();
        for (String item : images) {
            View pageView = View.inflate(this, R.layout.pageitem_imageviewer, null);
            final TouchImageView imgView = (TouchImageView) pageView.findViewById(R.id.pageitem_imageviewer_imgPicture);
            // The MATRIX scale type makes drawing follow the view's image matrix, which the
            // zooming view uses.
            imgView.setScaleType(ImageView.ScaleType.MATRIX);
            imgView.setZoomToOriginalSize(true);

            ProgressBar progressBar = (ProgressBar) pageView.findViewById(R.id.pageitem_imageviewer_pbbar);
            // The progress bar is centered inside the page's FrameLayout.
            FrameLayout.LayoutParams pbLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            pbLayout.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(pbLayout);
            // Each page gets its own BitmapUtils, which loads the base address plus the relative
            // path into the view.
            new BitmapUtils(this).display(imgView, "http://www.market.example/" + item);
            list.add(pageView);
        }
        return list;
    }

    @OnClick(R.id.pImageViewer_ibtn_back)
    public void onViewClick(View view) {
        ActivityUtils.goBack(this);
    }
}
