/*
 * Splash screen that waits two seconds, then either shows a two-page welcome pager or goes
 * straight to MainActivity. The choice compares the installed version code with the one saved in
 * the common config, which reads as 0 when nothing is saved. Only tapping the enter label saves
 * the current version, so the welcome pages come back on each launch until the user taps it. The
 * enter label shows only while the last page is selected, and both exit paths end in goToMainPage.
 */
package com.ralmetix.hwmarket.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.utils.system.ApkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ConfigUtils;
import com.ralmetix.hwmarket.data.adapter.ViewPagerAdapter;
import com.ralmetix.hwmarket.data.constant.ConfigConst;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页
 */
@BackAction(isControlBack = true)
@ContentView(R.layout.activity_logo)
public class LogoActivity extends BasicActivity implements ViewPager.OnPageChangeListener {

    @ViewInject(R.id.pLogo_txtEnter)
    private TextView txtEnter;
    @ViewInject(R.id.pLogo_VpLauncher)
    private ViewPager vpLauncher;// 欢迎页面

    /**
     * Read once in onCreate and written to the config when the user taps enter.
     */
    private int intCurVersion = 0;// 当前的版本号
    private ConfigUtils configUtils;// 配置文件读取类


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so the full-screen setup runs
        // ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        vpLauncher.setOnPageChangeListener(this);// 设置监听

        intCurVersion = ApkUtils.getVersionCode(this);// 获取当前的版本号，用来判断是否需要初始化欢迎页面。
        configUtils = ConfigUtils.getInstance(this, ConfigConst.CONFIG_COMMON);// 初始化读取配置文件的类
        // 获取记录的版本号
        int recordVersion = (Integer) configUtils.get(ConfigConst.TAG_VERSION, 0);
        // A newer build than the recorded one shows the welcome pager. For example, current
        // version 5 against a recorded 3, or against no record (read as 0), takes the first
        // branch, while 5 against 5 goes straight to the main page.
        if (intCurVersion > recordVersion) {
            // Posting at uptimeMillis plus 2000 delays the runnable by two seconds on this
            // thread's looper.
            new Handler().postAtTime(launcherRunnable, SystemClock.uptimeMillis() + 2000);
        } else {
            new Handler().postAtTime(logoRunnable, SystemClock.uptimeMillis() + 2000);
        }
    }

    /**
     * 不绘制状态栏样式
     */
    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    /**
     * let's begin to go
     */
    @OnClick(R.id.pLogo_txtEnter)
    public void OnViewClick(View view) {
        // Saving the version here is what keeps the welcome pager from showing again for this
        // version.
        configUtils.put(ConfigConst.TAG_VERSION, intCurVersion);
        goToMainPage();
    }

    private Runnable launcherRunnable = new Runnable() {

        @Override
        public void run() {
            initShowLaunchers();
        }
    };

    private Runnable logoRunnable = new Runnable() {

        @Override
        public void run() {
            goToMainPage();
        }
    };

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The label fades in on the page whose index is one less than the pager's child count and
        // fades out on every other page.
        if (position == vpLauncher.getChildCount() - 1) {
            txtEnter.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
            txtEnter.setVisibility(View.VISIBLE);
        } else {
            txtEnter.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_out));
            txtEnter.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化显示欢迎页面
     */
    private void initShowLaunchers() {
        initViewPager();
        vpLauncher.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
        vpLauncher.setVisibility(View.VISIBLE);
    }

    /**
     * 进入主页
     */
    public void goToMainPage() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps the splash off the back stack; the transition override applies the fade
        // to this switch.
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }


    /**
     * 加载欢迎页面
     */
    public void initViewPager() {
        // Each resource becomes a full-size, center-cropped ImageView page, in array order.
        int[] resids = {R.mipmap.ic_logo01, R.mipmap.ic_logo02};
        // 把要滑动的图片添加到ArrayList集合中
        List<View> views = new ArrayList<>();
        // 遍历数组把图片都添加到LIST里面
        for (int i = 0; i < resids.length; i++) {
            ImageView imgView = new ImageView(this);
            imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgView.setImageResource(resids[i]);
            views.add(imgView);
        }
        vpLauncher.setAdapter(new ViewPagerAdapter(views));
    }
}
