/*
 * Hosts the four bottom tabs (home, shopping, cart, user center), swapping fragments in one
 * container and updating the cart badge and total from EventBus events. onCreate registers the
 * connectivity receiver, shows the home tab, tries an auto login from stored credentials and
 * starts a version check. Tab clicks go through onViewClick, which keeps curTabPosition and
 * curTabView in step with the highlighted icon, and then through showFragment, which re-reads each
 * fragment from the FragmentManager, hides them all and adds or shows the chosen one. Connectivity
 * changes reach the home fragment through connectivityChangedListener, which is set when that
 * fragment is created. Back opens an exit dialog whose confirm button posts ApplicationExitEvent.
 */
package com.ralmetix.hwmarket.ui;

import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.dialog.MessageDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkTask;
import com.ralmetix.hwmarket.assembly.receiver.ConnectivityReceiver;
import com.ralmetix.hwmarket.assembly.utils.generic.AESUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.CommonUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ConfigUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.BadageView;
import com.ralmetix.hwmarket.data.constant.ConfigConst;
import com.ralmetix.hwmarket.data.event.ApplicationExitEvent;
import com.ralmetix.hwmarket.data.event.TrolleyCartChangeEvent;
import com.ralmetix.hwmarket.data.event.ViewTrolleyCartFragmentEvent;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.main.FragmentHome;
import com.ralmetix.hwmarket.ui.main.FragmentShopping;
import com.ralmetix.hwmarket.ui.main.FragmentTrolley;
import com.ralmetix.hwmarket.ui.main.FragmentUserinfo;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

/**
 * 主页面
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BasicActivity {

    /**
     * The badge number is also read back as the base for incremental cart updates.
     */
    @ViewInject(R.id.pMain_txtGoodsNum)
    private BadageView txtGoodsNum;// 购物车商品数量的角标
    /**
     * Its text is parsed back into a number, so the label also stores the running total.
     */
    @ViewInject(R.id.pMain_txtTotalMoney)
    private TextView txtTotalMoney;// 购物车中商品金额的总价

    /**
     * Index into the icon arrays in onViewClick: 0 home, 1 shopping, 2 cart, 3 user center.
     */
    private int curTabPosition = 0;// 当前Tab索引
    /**
     * Must stay the TextView whose icon matches curTabPosition, because the next switch resets
     * that view to its normal icon.
     */
    private View curTabView;// 当前选中的tab
    /**
     * These four are refreshed from the FragmentManager by hideAllFragments on every switch; null
     * means that fragment has not been added yet.
     */
    private Fragment fragmentHome;
    private Fragment fragmentShopping;
    private Fragment fragmentTrolley;
    private Fragment fragmentUserInfo;
    private long exitTime = 0;

    private ConfigUtils configUtils;// 配置文件读取类
    private ConnectivityReceiver connectivityReceiver;// 网络变化广播接受者

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 动态注册网络变化的广播接收者
        registeConnectivityReceiver();
        // Creating the home fragment here also sets it as the connectivity listener, so the
        // receiver registered just above can forward to it.
        showFragment(R.id.pMain_txtHome);
        // Logs in only when auto login is enabled and both stored values are present; failures are
        // printed and otherwise ignored.
        autoLogin();
        // Matches curTabPosition's initial 0, so the first tab switch resets the home label's
        // icon.
        curTabView = findViewById(R.id.pMain_txtHome);// 设置当前的tab
        configUtils = ConfigUtils.getInstance(this, ConfigConst.CONFIG_COMMON);// 初始化读取配置文件的类
        // 检查版本信息
        NetworkTask.checkVersion(this, false);
    }

    /**
     * 是否启用状态栏样式
     */
    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    /**
     * 自动登录
     */
    private void autoLogin() {
        try {
            ConfigUtils configer = ConfigUtils.getInstance(this, ConfigConst.CONFIG_USER);
            // Config values come back as Object, hence the casts; the defaults false and empty
            // string make a fresh install skip the login.
            boolean isAutoLogin = (Boolean) configer.get(ConfigConst.TAG_IS_AUTOLOGIN, false);
            if (isAutoLogin) {
                String usrname = (String) configer.get(ConfigConst.TAG_USER_NAME, "");
                String password = (String) configer.get(ConfigConst.TAG_USER_PWD, "");
                if (!TextUtils.isEmpty(usrname) && !TextUtils.isEmpty(password)) {
                    // The stored user name and password are kept encrypted and decrypted only here
                    // before the login request; a decryption exception is caught below.
                    String uname = new AESUtils().decrypt(usrname);
                    String upassword = new AESUtils().decrypt(password);
                    NetworkTask.login(this, false, uname, upassword, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 购物车数量和金额变化
     */
    public void onEventMainThread(TrolleyCartChangeEvent event) {
        // A reset replaces the badge count; otherwise the change is added. For example, a badge of
        // 3 with atomicNumber 2 becomes 5, and with atomicNumber -1 becomes 2.
        txtGoodsNum.setNum(event.isReset ? event.atomicNumber : txtGoodsNum.getNum() + event.atomicNumber);
        // The incremental path reads the current total back from the label, so a label showing 10
        // plus an atomicMoney of 5.5 gives 15.5.
        float totalMoney = event.isReset ? event.atomicMoney : event.atomicMoney + ViewHelper.getMoneyValueFromTextView(txtTotalMoney);
        // Hides the total whenever it is zero or negative.
        int visibility = Float.compare(totalMoney, 0) <= 0 ? View.GONE : View.VISIBLE;
        txtTotalMoney.setText("￥" + FormatUtils.formatPrice(totalMoney));
        txtTotalMoney.setVisibility(visibility);
    }

    /**
     * 点击Tab切换视图
     */
    @OnClick({R.id.pMain_txtHome, R.id.pMain_txtShopping, R.id.pMain_txtCart, R.id.pMain_txtUsercenter})
    public void onViewClick(View view) {
        // Both arrays are indexed by tab position, so their order must match the positions set in
        // the switch below.
        int[] normalIcons = {R.mipmap.ic_home, R.mipmap.ic_buy, R.mipmap.ic_cart, R.mipmap.ic_user};
        int[] hoverIcons = {R.mipmap.ic_home_hover, R.mipmap.ic_buy_hover, R.mipmap.ic_cart_hover, R.mipmap.ic_user_hover};
        // Starts as the current position, so an unknown id leaves the tab unchanged.
        int currentTabPos = curTabPosition;
        switch (view.getId()) {
            case R.id.pMain_txtHome:
                currentTabPos = 0;
                break;
            case R.id.pMain_txtShopping:
                currentTabPos = 1;
                break;
            case R.id.pMain_txtCart:
                // The cart tab requires login: without it the login screen opens and the tab,
                // icons and fragment stay as they were.
                if (!UserToken.isLogin()) {
                    ActivityUtils.goForward(this, LoginActivity.class, false);
                    return;
                }
                currentTabPos = 2;
                break;
            case R.id.pMain_txtUsercenter:
                currentTabPos = 3;
                break;
            default:
                break;
        }
        // Clicking the tab that is already selected does nothing, so the cart event in
        // showFragment fires only when switching to the cart.
        if (currentTabPos != curTabPosition) {
            // 当前点击位置的Tab不和之前的Tab位置相等，说明需要切换位置
            Drawable drawable = currentTabPos == -1 ? null : CommonUtils.getDrawable(this, normalIcons[curTabPosition]);
            // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to
            // the intrinsic size first.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            Drawable tabCurDrawable = CommonUtils.getDrawable(this, hoverIcons[currentTabPos]);// 当前选中的ICON
            tabCurDrawable.setBounds(0, 0, tabCurDrawable.getIntrinsicWidth(), tabCurDrawable.getIntrinsicHeight());
            ((TextView) curTabView).setCompoundDrawables(null, drawable, null, null);
            // The outgoing tab gets its normal icon before curTabView and curTabPosition move to
            // the clicked tab, which then gets the hover icon.
            curTabView = view;
            curTabPosition = currentTabPos;
            ((TextView) curTabView).setCompoundDrawables(null, tabCurDrawable, null, null);

            // Example: from home (0), tapping shopping sets position 1, puts ic_home back on home
            // and ic_buy_hover on shopping, then switches the fragment.
            showFragment(view.getId());
        }
    }

    /**
     * 根据<strong>txtId</strong>切换显示视图
     */
    private void showFragment(int txtId) {
        // One transaction hides every fragment and adds or shows the chosen one, and is committed
        // once at the end.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Also refreshes the four fragment fields, which the cases below use to choose between
        // adding and showing.
        hideAllFragments(fm, ft);
        // Home uses gray and every other tab blue; the color is applied through
        // setStatusBarTintResource after the commit.
        int statusBarTintColor = R.color.gray;
        switch (txtId) {
            case R.id.pMain_txtHome:
                statusBarTintColor = R.color.gray;
                initShowFragment(ft, FragmentHome.class, fragmentHome);
                break;
            case R.id.pMain_txtShopping:
                statusBarTintColor = R.color.blue;
                initShowFragment(ft, FragmentShopping.class, fragmentShopping);
                break;
            case R.id.pMain_txtCart:
                statusBarTintColor = R.color.blue;
                // Posted only when the cart fragment already exists, so the first visit, which
                // creates it, sends no event.
                if (fragmentTrolley != null) {
                    EventBus.getDefault().post(new ViewTrolleyCartFragmentEvent());
                }
                initShowFragment(ft, FragmentTrolley.class, fragmentTrolley);
                break;
            case R.id.pMain_txtUsercenter:
                statusBarTintColor = R.color.blue;
                initShowFragment(ft, FragmentUserinfo.class, fragmentUserInfo);
                break;
            default:
                break;
        }
        // commit is asynchronous, so a fragment added here is found by findFragmentByTag on a
        // later switch, not within this call.
        ft.commit();
        setStatusBarTintResource(statusBarTintColor);
    }

    // 显示fragment
    private void initShowFragment(FragmentTransaction ft, Class<? extends Fragment> cls, Fragment fragment) {
        try {
            // A null reference means the manager holds no fragment with that tag, so one is
            // created; otherwise the hidden fragment is shown again.
            if (fragment == null) {
                // Reflection needs an accessible no-argument constructor and a public TAG field,
                // the same field hideAllFragments looks fragments up by. Any failure lands in the
                // catch, and the fragment is not added.
                Fragment newFragment = cls.newInstance();
                ft.add(R.id.pMain_flContainer, newFragment, cls.getField("TAG").get(newFragment).toString());
                System.out.println("------>接口class对象：" + String.valueOf(newFragment.getClass()) +
                        " =? " + String.valueOf(FragmentHome.class));
                // Only the home fragment becomes the connectivity listener; the cast requires it
                // to implement OnConnectivityChangedListener.
                if (cls.equals(FragmentHome.class)) {
                    // 为网络变化广播接受者设置回调监听
                    connectivityChangedListener = (OnConnectivityChangedListener) newFragment;
                }
            } else {
                ft.show(fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 隐藏所有fragment
    private void hideAllFragments(FragmentManager fm, FragmentTransaction ft) {
        // Each lookup overwrites its field, so a fragment the manager no longer holds resets the
        // field to null.
        fragmentHome = fm.findFragmentByTag(FragmentHome.TAG);
        if (fragmentHome != null) {
            ft.hide(fragmentHome);
        }
        fragmentShopping = fm.findFragmentByTag(FragmentShopping.TAG);
        if (fragmentShopping != null) {
            ft.hide(fragmentShopping);
        }
        fragmentTrolley = fm.findFragmentByTag(FragmentTrolley.TAG);
        if (fragmentTrolley != null) {
            ft.hide(fragmentTrolley);
        }
        fragmentUserInfo = fm.findFragmentByTag(FragmentUserinfo.TAG);
        if (fragmentUserInfo != null) {
            ft.hide(fragmentUserInfo);
        }
    }

    @Override
    public void onEventMainThread(ApplicationExitEvent event) {
        // Runs the base handling first, then ActivityUtils.abortExit.
        super.onEventMainThread(event);
        ActivityUtils.abortExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the down action of the back key is taken here; other keys go to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true stops the default back handling, so the activity is not finished
            // directly.
            showExitDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy; the receiver was registered in onCreate.
        unregisteConnectivityReceiver();
        super.onDestroy();
    }

    /**
     * 显示退出应用的对话框
     */
    private void showExitDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setCaption(R.string.home_exitDialog_Title);
        dialog.setMessageAlign2Center();
        dialog.setMessageContent(R.string.home_exitDialog_Message);
        dialog.setOnNegitiveButton(R.string.home_exitDialog_Cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog.
                ViewHelper.letDialogDismiss(dialog);
            }
        });
        dialog.setOnPositiveButton(R.string.home_exitDialog_Ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirm leaves the exit to ApplicationExitEvent handling, which this activity
                // does in onEventMainThread; the dialog is not dismissed here.
                EventBus.getDefault().post(new ApplicationExitEvent());
            }
        });
        dialog.show();
    }

    /*****************************************************************************************************
     * 网络变化监听事件---begin
     ***********************************************************************************************************/
    /**
     * 网络变化广播接收者
     */
    private void registeConnectivityReceiver() {
        // The null check keeps a second call from registering another receiver.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(new ConnectivityReceiver.OnConnectivityChangedListener() {

                @Override
                public void onConnectivityChanged(boolean isNetworkAviable) {
                    // The listener is null until the home fragment has been created, so broadcasts
                    // that arrive earlier are dropped.
                    if (connectivityChangedListener != null) {
                        connectivityChangedListener.onConnectivityChanged(isNetworkAviable);
                    }
                }
            });
            // Listens for the system connectivity change broadcast.
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    private void unregisteConnectivityReceiver() {
        // Skips unregistering when no receiver was created.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * Callback that the home fragment must implement; after each connectivity broadcast it
     * receives whether the network is available.
     */
    public interface OnConnectivityChangedListener {
        void onConnectivityChanged(boolean isNetworkAviable);
    }

    /**
     * Set by initShowFragment when the home fragment is created and read by the connectivity
     * receiver's callback.
     */
    private OnConnectivityChangedListener connectivityChangedListener;// 网络变化的监听事件
    /*****************************************************************************************************
     * 网络变化监听事件---end
     ***********************************************************************************************************/
}
