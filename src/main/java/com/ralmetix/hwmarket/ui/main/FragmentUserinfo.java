/*
 * Shows the signed-in user's profile, balances and order badges, switches between a login board
 * and a profile board, and sends menu taps to other screens. Login state lives in the static
 * UserToken fields, which this code reads, fills from server replies and clears on logout. The
 * fragment registers with EventBus in initArguments and unregisters in onDestroy. Profile changes
 * arrive as UsrInfoChangeEvent, and the head upload posts such an event itself, so the new picture
 * is drawn by the same handler. onActivityCreated loads the full profile once when logged in,
 * while onResume swaps the boards and refreshes the order counts each time the fragment resumes.
 */
package com.ralmetix.hwmarket.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.FragmentInject;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.TrolleyNofity;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ConfigUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.BadageView;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.constant.ConfigConst;
import com.ralmetix.hwmarket.data.entry.EditUsrInfoEntry;
import com.ralmetix.hwmarket.data.entry.UsrInfoEntry;
import com.ralmetix.hwmarket.data.event.PaySuccessfulEvent;
import com.ralmetix.hwmarket.data.event.UsrInfoChangeEvent;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicFragment;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.usercenter.ChangePwdActivity;
import com.ralmetix.hwmarket.ui.usercenter.ConsumeRecorderActivity;
import com.ralmetix.hwmarket.ui.usercenter.FocusProductionActivity;
import com.ralmetix.hwmarket.ui.usercenter.UsrInfoEditActivity;
import com.ralmetix.hwmarket.ui.usercenter.about.HelpAboutActivity;
import com.ralmetix.hwmarket.ui.usercenter.addr.AddressManageActivity;
import com.ralmetix.hwmarket.ui.usercenter.order.ProductionOrderActivity;
import com.ralmetix.hwmarket.ui.usercenter.record.ViewRecorderActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Type;

import org.json.JSONObject;

@FragmentInject(R.layout.fragment_userinfo)
public class FragmentUserinfo extends BasicFragment {

    public static final String TAG = FragmentUserinfo.class.getSimpleName();
    
    // View
    @ViewInject(R.id.fUserinfo_llUserinfoBoard)
    private LinearLayout llUserinfoBoadrd;
    @ViewInject(R.id.fUserinfo_llLoginBoard)
    private LinearLayout llLoginBoard;
    @ViewInject(R.id.fUserinfo_txtLogout)
    private TextView txtLogout;
    @ViewInject(R.id.fUserinfo_imgHead)
    private RoundedImageView imgHead;
    @ViewInject(R.id.fUserinfo_txtNickName)
    private TextView txtNickName;
    @ViewInject(R.id.fUserinfo_txtLevel)
    private TextView txtLevel;
    @ViewInject(R.id.fUserinfo_txtScore)
    private TextView txtScore;
    @ViewInject(R.id.fUserinfo_txtWallet)
    private TextView txtWallet;
    
    /**
     * This badge is fed from order_state_1, and bvReceiveNum below from order_state_3, both in
     * showUsrInfo and in getOrderCountInfo.
     */
    @ViewInject(R.id.fUserinfo_bvSend2Other)
    private BadageView bvShipmentsNum;
    @ViewInject(R.id.fUserinfo_bvGoods2Receive)
    private BadageView bvReceiveNum;

    /** 函数部分 */
    @Override
    public void initArguments(View view) {
        super.initArguments(view);

        // 订阅事件总线
        EventBus.getDefault().register(this);
        
        // Placeholder texts shown until a profile is loaded; logout later writes the same
        // templates with its own values.
        txtLevel.setText(getString(R.string.userinfo_level, "未知"));
        txtScore.setText(getString(R.string.userinfo_score, 0));
        txtWallet.setText(getString(R.string.userinfo_wallet, 0));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads only when loginInfo exists, because getUserInfo reads its loginkey.
        if(UserToken.loginInfo != null){
            // 更新
            getUserInfo(true);
        }
    }
    
    /**
     * These two ids skip the login check in onViewClick; logout is still guarded, so tapping it
     * while logged out does nothing.
     */
    @OnClick(value = {R.id.fUserinfo_txtLvItem7,R.id.fUserinfo_txtLogout})
    public void onNoLoginClick(View v){
        switch (v.getId()) {
        case R.id.fUserinfo_txtLvItem7:
            // 帮助与关于
            ActivityUtils.goForward(context, HelpAboutActivity.class, false);
            break;

        case R.id.fUserinfo_txtLogout:
            // 登出
            if(UserToken.loginInfo!=null) logout();
            break;
        }
    }

    @OnClick(value = {
            R.id.fUserinfo_flSelectorItem1, R.id.fUserinfo_flSelectorItem2, R.id.fUserinfo_flSelectorItem3,
            R.id.fUserinfo_flSelectorItem4, R.id.fUserinfo_txtLvItem1, R.id.fUserinfo_txtLvItem2,
            R.id.fUserinfo_txtLvItem3, R.id.fUserinfo_txtLvItem4, R.id.fUserinfo_txtLvItem5,
            R.id.fUserinfo_txtLvItem6, R.id.fUserinfo_imgHead, R.id.fUserinfo_txtLogin})
    public void onViewClick(View v){
        
        int viewId = v.getId();
        
        // 判断登录
        if(UserToken.loginInfo == null){
            ActivityUtils.goForward(context, LoginActivity.class, false);
            return;
        }

        switch (viewId) {
        
        case R.id.fUserinfo_imgHead:
            // 头像更换
            showActionSheetDialog();
            break;

        case R.id.fUserinfo_flSelectorItem1:
            // 购物车
            ActivityUtils.goForward(context, HomeTrolleyActivity.class, false);
            break;
            
        case R.id.fUserinfo_flSelectorItem2:
            // 待付款
            Bundle args1 = new Bundle();
            // The three order shortcuts differ only in the orderState value passed on: 1, 3 and 5.
            args1.putInt("orderState", 1);
            ActivityUtils.goForward(context, ProductionOrderActivity.class, args1, false);
            break;
            
        case R.id.fUserinfo_flSelectorItem3:
            // 待收货
            Bundle args2 = new Bundle();
            args2.putInt("orderState", 3);
            ActivityUtils.goForward(context, ProductionOrderActivity.class, args2, false);
            break;
        
        case R.id.fUserinfo_flSelectorItem4:
            // 待评价
            Bundle args3 = new Bundle();
            args3.putInt("orderState", 5);
            ActivityUtils.goForward(context, ProductionOrderActivity.class, args3, false);
            break;
            
        case R.id.fUserinfo_txtLvItem1:
            // 个人资料
            ActivityUtils.goForward(context, UsrInfoEditActivity.class, false);
            break;
            
        case R.id.fUserinfo_txtLvItem2:
            // 消费记录
            ActivityUtils.goForward(context, ConsumeRecorderActivity.class, false);
            break;
            
        case R.id.fUserinfo_txtLvItem3:
            // 关注商品
            ActivityUtils.goForward(context, FocusProductionActivity.class, false);
            break;
            
        case R.id.fUserinfo_txtLvItem4:
            // 我的地址
        	ActivityUtils.goForward(context, AddressManageActivity.class, false);
            break;
            
        case R.id.fUserinfo_txtLvItem5:
            // 浏览记录
            ActivityUtils.goForward(context, ViewRecorderActivity.class, false);
            break;
            
        case R.id.fUserinfo_txtLvItem6:
            // 密码管理
            ActivityUtils.goForward(context, ChangePwdActivity.class, false);
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs every time the fragment resumes, so a login or logout done on another screen shows
        // the right board without recreating the fragment; only the logged-in branch fetches order
        // counts.
        if(UserToken.isLogin()){
        	if(llUserinfoBoadrd.getVisibility() != View.VISIBLE) llUserinfoBoadrd.setVisibility(View.VISIBLE);
            txtLogout.setVisibility(View.VISIBLE);
            llLoginBoard.setVisibility(View.GONE);
            
            // 订单tip
            getOrderCountInfo();
            
        }else{
        	llLoginBoard.setVisibility(View.VISIBLE);
        	llUserinfoBoadrd.setVisibility(View.GONE);
            txtLogout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        
        // 取消事件总线
        EventBus.getDefault().unregister(this);
        
        super.onDestroy();
    }

    /** 订阅的事件 */
    // 人员信息更改
    public void onEventMainThread(UsrInfoChangeEvent event) {
        // isNeedGetInfo true forces a server reload with a dialog; false redraws straight from the
        // entry the event carries, as the head upload does.
        if(event.isNeedGetInfo){
            getUserInfo(true);
        }else{
            showUsrInfo(event.usrinfo);
        }
    }
    
    // 支付成功
    public void onEventMainThread(PaySuccessfulEvent event){
        // A successful payment raises the badge by one locally without asking the server, e.g. 2
        // becomes 3; the next onResume replaces it with the server's count.
        bvShipmentsNum.setNum(bvShipmentsNum.getNum() + 1);
    }

    /** 网络连接部分 */
    // 重写上传图片，因为会刷新成最新的图
    @Override
    protected void onExcuteHeaderHandle(File headFile) {
        // The parent's handling runs first, then the chosen file is uploaded so that the server
        // reply can redraw the head.
        super.onExcuteHeaderHandle(headFile);

        uploadHeadImage(headFile);

    }
    
    /**
     * 登出
     */
    private void logout(){
        
        // 自动登录状态
        ConfigUtils.getInstance(context, ConfigConst.CONFIG_USER).put(ConfigConst.TAG_IS_AUTOLOGIN, false);
        
        llLoginBoard.setVisibility(View.VISIBLE);
        llUserinfoBoadrd.setVisibility(View.GONE);
        txtLogout.setVisibility(View.GONE);
        
        // 恢复初始状态
        UserToken.loginInfo = null;
        UserToken.usrinfo = null;
        imgHead.setImageBitmap(null);
        txtNickName.setText(R.string.userinfo_nickname);
        txtLevel.setText(getString(R.string.userinfo_level, "未登录"));
        txtWallet.setText(getString(R.string.userinfo_wallet,0));
        txtScore.setText(getString(R.string.userinfo_score, 0));
        
        // 重置购物车状态
        TrolleyNofity.notifyReset(context, 0, 0f);
        
        // 订单tip
        bvReceiveNum.setNum(0);
        bvShipmentsNum.setNum(0);
        
    }
    
    /**
     * 获取用户信息
     * @param isShowProgress
     */
    private void getUserInfo(final boolean isShowProgress){
        
        // isShowProgress also decides whether errors are toasted, so a call with false shows
        // neither a dialog nor any failure message.
        final ProgressDialog dialog = isShowProgress ? ProgressDialog.show(context, R.string.Usr_GetInfo_Loading) : null;
        
        RequestParams params = new RequestParams();
        // Needs loginInfo to be non-null; the callers check that before calling.
        params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_GET_INFO, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ViewHelper.letDialogDismiss(dialog);
                // 处理获取返回结果
                dealUsrInfoResult(context, responseInfo.result, isShowProgress);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ViewHelper.letDialogDismiss(dialog);
                if(isShowProgress) ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }
    private void dealUsrInfoResult(Context context,String result,boolean isShowProgress){
        try {

            // 需要转换成具体的返回包
            Type type = new TypeToken<BasicResultModel<UsrInfoEntry>>() {
            }.getType();
            BasicResultModel<UsrInfoEntry> resultModel = new Gson().fromJson(result, type);

            // 根据返回信息显示资讯
            if (resultModel.state && resultModel.code == 0 && resultModel.list!=null) {
                // Stored before drawing, so getOrderCountInfo later writes its counts into this
                // same entry.
                UserToken.usrinfo = resultModel.list;
                showUsrInfo(UserToken.usrinfo);
                
                // Applies the same layout as the logged-in branch of onResume, so a fresh load
                // also shows the profile board.
                llUserinfoBoadrd.setVisibility(View.VISIBLE);
                llLoginBoard.setVisibility(View.GONE);
                txtLogout.setVisibility(View.VISIBLE);

            } else {
                // The error string is picked by a name built from the code, e.g. code 4 looks up
                // "Usr.GetInfo.Err.4".
                if(isShowProgress)ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Usr.GetInfo.Err." + resultModel.code, "string"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(isShowProgress)ToastUtils.showGenericToast(context, R.string.System_Err_Server);
        }
    }
    private void showUsrInfo(UsrInfoEntry usrInfo){
        
        // head is a relative path appended to a fixed server base; noFade swaps the image without
        // the fade animation, and ic_nohead covers both loading and failure.
        Picasso.with(context).load("http://www.yabld.com/"+usrInfo.head)
        .noFade()
        .placeholder(R.mipmap.ic_nohead)
        .error(R.mipmap.ic_nohead)
        .into(imgHead);
        
        txtNickName.setText(usrInfo.nickname);
        txtLevel.setText(getString(R.string.userinfo_level, usrInfo.level));
        txtScore.setText(getString(R.string.userinfo_score, usrInfo.score));
        txtWallet.setText(getString(R.string.userinfo_wallet,usrInfo.wallet));
        
        // Badge counts come from the profile entry; getOrderCountInfo later overwrites these same
        // two fields and badges.
        bvShipmentsNum.setNum(usrInfo.order_state_1);
        bvReceiveNum.setNum(usrInfo.order_state_3);
    }
    /**
     * 上传图片
     * @param headFile
     */
    private void uploadHeadImage(File headFile){

        // Unlike the profile load, this dialog is always shown, and failures are always toasted.
        final ProgressDialog dialog = ProgressDialog.show(context, R.string.Usr_InfoEdit_UploadingHead);

        RequestParams params = new RequestParams();
        params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        // The chosen file goes into the body as a file part, next to the loginkey.
        params.addBodyParameter("head", headFile);

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_EDIT_INFO, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ViewHelper.letDialogDismiss(dialog);
                // 处理返回结果
                dealUploadHeadImageResult(context, responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ViewHelper.letDialogDismiss(dialog);
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }
    private void dealUploadHeadImageResult(Context context,String result){
        try {

            // 需要转换成具体的返回包
            Type type = new TypeToken<BasicResultModel<EditUsrInfoEntry>>() {
            }.getType();
            BasicResultModel<EditUsrInfoEntry> resultModel = new Gson().fromJson(result, type);

            // 根据返回信息显示资讯
            if (resultModel.state && resultModel.code == 0) {

                // Copies the returned id and head path into the session, then posts an event with
                // isNeedGetInfo false, which this fragment's own handler turns into a showUsrInfo
                // call with the new head.
                UserToken.loginInfo.id = resultModel.list.id;
                UserToken.usrinfo.head = resultModel.list.head;
                EventBus.getDefault().post(new UsrInfoChangeEvent(false, UserToken.usrinfo));

                ToastUtils.showGenericToast(context, R.string.Usr_InfoEdit_UploadHead_OK);

            } else {
                // The error string is picked by code, e.g. code 5 looks up "Usr.InfoEdit.Err.5".
                ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Usr.InfoEdit.Err." + resultModel.code, "string"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a missing list in a success reply, ends in the server error
            // toast.
            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
        }
    }
    /**
     * 获取订单数信息
     */
    private void getOrderCountInfo() {
        // Being a GET, the loginkey travels in the query string, encoded with the utf-8 charset
        // given here.
        final RequestParams params = new RequestParams("utf-8");
        params.addQueryStringParameter("loginkey", UserToken.loginInfo.loginkey);

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.GET, NetworkUtils.FLAG_GET_ORDER_COUNT_INFO, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonData = new JSONObject(responseInfo.result);

                    // Only a reply with state true and a list key updates anything; any other
                    // reply leaves the badges as they were.
                    if (jsonData.has("state") && jsonData.optBoolean("state")) {
                        if (jsonData.has("list")) {
                            JSONObject jsonOrderInfo = jsonData.optJSONObject("list");

                            // optInt turns a missing count into 0, e.g. a list of
                            // {"order_state_1":2} gives 2 and 0.
                            int state_1 = jsonOrderInfo.optInt("order_state_1", 0);
                            int state_3 = jsonOrderInfo.optInt("order_state_3", 0);

                            // The counts are also written into usrinfo so later redraws from it
                            // show them; if usrinfo is still null, this throws, the catch swallows
                            // it and the badges keep their old numbers.
                            UserToken.usrinfo.order_state_1 = state_1;
                            UserToken.usrinfo.order_state_3 = state_3;

                            bvShipmentsNum.setNum(state_1);
                            bvReceiveNum.setNum(state_3);
                        }
                    }

                } catch (Exception e) {
                    // Errors are only printed and never toasted, since this refresh runs on every
                    // resume.
                    e.printStackTrace();
                }
            }

            // Network failures are ignored, and the badges keep their last values.
            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }

}
