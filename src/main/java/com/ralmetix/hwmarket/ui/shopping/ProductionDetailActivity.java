/*
 * Shows one product's detail page and lets the user buy it, add it to the trolley or check its
 * collect state. The product id comes from the launching intent, and onCreate posts a detail
 * request for it and records the view. The parsed response is kept in productionDetailInfo, which
 * fills the banner, price and counters. Every purchase, comment and collect action is ignored
 * until that response has arrived. Opening login from the collect icon returns through
 * onActivityResult, which requests the same id again so the page reflects the logged-in user.
 */
package com.ralmetix.hwmarket.ui.shopping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lightsky.infiniteindicator.InfiniteIndicatorLayout;
import cn.lightsky.infiniteindicator.indicator.RecyleAdapter;
import cn.lightsky.infiniteindicator.slideview.BaseSliderView;
import cn.lightsky.infiniteindicator.slideview.DefaultSliderView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.listener.OnCollectListener;
import com.ralmetix.hwmarket.assembly.network.NetworkTask;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.CommonUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.data.constant.ReqCode;
import com.ralmetix.hwmarket.data.entry.ProductionDetailInfoEntry;
import com.ralmetix.hwmarket.data.entry.ProductionInfoEntry;
import com.ralmetix.hwmarket.data.entry.TrolleyProductionInfoEntry;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.usercenter.order.ConfirmOrderActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@BackAction(isControlBack = true)
@ContentView(R.layout.activity_production_detail)
public class ProductionDetailActivity extends BasicActivity {
    @ViewInject(R.id.pProductionDetail_txtCommentCount)
    private TextView txtCommentCount;
    @ViewInject(R.id.pProductionDetail_etNum)
    private EditText etNum;
    @ViewInject(R.id.pProductionDetail_vpProduction)
    private InfiniteIndicatorLayout vpProduction;
    @ViewInject(R.id.pProductionDetail_bnContainer)
    private LinearLayout vpProductionContainer;
    @ViewInject(R.id.pProductionDetail_txtName)
    private TextView txtName;
    @ViewInject(R.id.pProductionDetail_txtPrices)
    private TextView txtPrices;
    @ViewInject(R.id.pProductionDetail_txtSaleCount)
    private TextView txtSaleCount;
    @ViewInject(R.id.pProductionDetail_txtStockCount)
    private TextView txtStockCount;
    @ViewInject(R.id.pProductionDetail_txtViewCount)
    private TextView txtViewCount;
    @ViewInject(R.id.pProductionDetail_txtDescription)
    private TextView txtDescription;
    @ViewInject(R.id.pProductionDetail_imgCollect)
    private ImageView imgCollect;
    /**
     * Stays null until a response with state true and code 0 is parsed, so a missing id or a
     * failed request leaves every action that checks it inert.
     */
    private ProductionDetailInfoEntry productionDetailInfo;//商品信息

    /**
     * Kept after onCreate so onActivityResult can reload the same product; it stays 0 when the
     * intent has no extras.
     */
    private int pid = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the request starts so the banner is sized and the counters read zero while
        // the progress dialog shows.
        initActivity();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                //获取商品ID
                pid = data.getInt("id");

                //请求商品详情
                getProductionDetailInfo(pid);

                //记录商品浏览
                NetworkTask.putViewRecorder2server(this, pid);
            }
        }
    }

    /**
     * 初始化Activity */
    private void initActivity(){
        //重置banner
        ViewGroup.LayoutParams layoutParams = vpProductionContainer.getLayoutParams();
        layoutParams.width = DeviceUtils.getScreenWidth(context);
        // Sets a 4:3 banner from the screen width, e.g. a width of 1080 gives a height of 810.
        layoutParams.height = (int)(layoutParams.width /4.0f*3);
        vpProductionContainer.setLayoutParams(layoutParams);

        // Each counter starts at 0 and is overwritten by showProductionDetail once data arrives.
        txtSaleCount.setText(getString(R.string.Production_SaleCount,0));
        txtViewCount.setText(getString(R.string.Production_ViewCount,0));
        txtStockCount.setText(getString(R.string.Production_StockCount,0));
        txtCommentCount.setText(getString(R.string.Production_CommentNum,0));
    }

    @OnClick({R.id.pProductionDetail_imgBack,
            R.id.pProductionDetail_imgCollect,
            R.id.pProductionDetail_txtBuyNow,
            R.id.pProductionDetail_txtPutTrolley,
            R.id.pProductionDetail_llComment,
            R.id.pProductionDetail_imgIncrement,
            R.id.pProductionDetail_imgDecrement})
    public void onViewClick(View view){
        // Every branch except back and decrement needs productionDetailInfo loaded first, directly
        // or through the method it calls.
        switch (view.getId()){
            case R.id.pProductionDetail_imgBack:
                ActivityUtils.goBack(this);
                break;
            case R.id.pProductionDetail_llComment:
                if (productionDetailInfo != null){
                    Bundle data = new Bundle();
                    data.putInt("goodsid",productionDetailInfo.id);
                    ActivityUtils.goForward(this,
                            ProductionCommentActivity.class,
                            data,
                            false);
                }
                break;
            case R.id.pProductionDetail_imgCollect:
                focusProduction();
                break;
            case R.id.pProductionDetail_txtPutTrolley:
                put2trolley(view);
                break;
            case R.id.pProductionDetail_txtBuyNow:
                buyNow();
                break;
            case R.id.pProductionDetail_imgDecrement:
                //商品数量-1
                int num = getBuyNum();
                // Text that is empty or not all digits counts as 0 through getBuyNum, so this
                // check stops the count going below 0 but still allows 0 itself.
                if(num >= 1){
                    etNum.setText(String.valueOf(num-1));
                }
                break;
            case R.id.pProductionDetail_imgIncrement:
                //商品数量+1
                if(productionDetailInfo != null){
                    num = getBuyNum();
                    // Caps the count at the stock, e.g. with inventory 5 and a count of 5 the user
                    // gets a toast and the text stays 5.
                    if (num < productionDetailInfo.inventory)
                        etNum.setText(String.valueOf(getBuyNum() + 1));
                    else
                        ToastUtils.showGenericToast(context, R.string.Production_SelectNum_IsTooLarge);
                }
                break;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only focusProduction opens login with this request code; buyNow and put2trolley open it
        // without one, so only a login started from the collect icon triggers the reload.
        if(ReqCode.REQCODE_FOR_LOGIN == requestCode && resultCode==Activity.RESULT_OK){
            getProductionDetailInfo(pid);
        }
    }

    /**
     * 收藏/取消商品 */
    private void focusProduction(){
        if (productionDetailInfo != null){
            //判断用户是否登陆
            if(UserToken.loginInfo == null) {
                // Started for a result so onActivityResult can refetch the detail with the new
                // loginkey.
                ActivityUtils.goForward(this,LoginActivity.class,ReqCode.REQCODE_FOR_LOGIN);
            }else {
                //确定商品是否收藏
                NetworkTask.isCollectProduction(this, productionDetailInfo.id, new OnCollectListener() {
                    @Override
                    public void onPublishResult(boolean isCollect) {
                        setProductionFocus(isCollect);
                    }
                });
            }
        }
    }

    /**
     * 立即购买 */
    private void buyNow(){
        if (productionDetailInfo != null){
            //判断用户是否登陆
            if(UserToken.loginInfo == null)
                ActivityUtils.goForward(context, LoginActivity.class,false);
            else {
                // Read once so the unit price, the line total and the quantity all use the same
                // count.
                int buyCount = getBuyNum();
                //获取购买商品列表
                TrolleyProductionInfoEntry trolleyProductionInfo = new TrolleyProductionInfoEntry();
                trolleyProductionInfo.gid = productionDetailInfo.id;
                // Holds the line total rather than the unit price, e.g. a unit price of 12.5 and a
                // count of 3 give 37.5.
                trolleyProductionInfo.hw_price = productionDetailInfo.hw_price * buyCount;
                // Falls back to an empty string when the product has no pictures, otherwise uses
                // the first one.
                trolleyProductionInfo.img = productionDetailInfo.img==null || productionDetailInfo.img.size() == 0 ? "" : productionDetailInfo.img.get(0);
                trolleyProductionInfo.num = buyCount;
                trolleyProductionInfo.title = productionDetailInfo.title;

                ArrayList<TrolleyProductionInfoEntry> trolleylist = new ArrayList<>();
                trolleylist.add(trolleyProductionInfo);
                //跳转至确认订单
                Bundle data = new Bundle();
                data.putBoolean("isBuyNow",true);
                data.putParcelableArrayList("goods", trolleylist);
                // Repeats the line total, since the single entry is the whole order.
                data.putFloat("totalMoney",productionDetailInfo.hw_price * buyCount);
                ActivityUtils.goForward(this, ConfirmOrderActivity.class,data,false);
            }
        }
    }

    /**
     * 加入购物车 */
    private void put2trolley(View triggerView){
        //判断用户是否登陆
        if (productionDetailInfo != null) {
            if (UserToken.loginInfo == null)
                ActivityUtils.goForward(context, LoginActivity.class, false);
            else {
                int buyCount = getBuyNum();
                ProductionInfoEntry info = new ProductionInfoEntry();
                info.id = productionDetailInfo.id;
                // As in buyNow, the price passed on is the unit price times the chosen count.
                info.hw_price = productionDetailInfo.hw_price * buyCount;
                CommonUtils.put2trolley(context, triggerView, info, buyCount);
            }
        }
    }

    /**
     * 获取选择购买的商品数量 */
    private int getBuyNum(){
        String strNum = etNum.getText().toString();
        // Accepts only an unsigned run of digits, so "", "-1" or "2a" all yield 0.
        return (!TextUtils.isEmpty(strNum) && strNum.matches("\\d+")) ? Integer.valueOf(strNum):0;
    }

    /**
     * 获取商品详情 */
    private void getProductionDetailInfo(int id){
        final ProgressDialog dialog = ProgressDialog.show(this,R.string.LoadInfo_Loading);
        RequestParams params = new RequestParams();
        params.addBodyParameter("id",String.valueOf(id));
        // The loginkey is sent only when a user is logged in.
        if(UserToken.loginInfo != null)
            params.addBodyParameter("loginkey",UserToken.loginInfo.loginkey);
        //浏览标记
        params.addBodyParameter("pv_flag",String.valueOf(1));
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_PRODCTION_GET_DETAIL, params, new RequestCallBack<String>() {
            @Override public void onSuccess(ResponseInfo<String> responseInfo) {
                // The dialog is dismissed in both callbacks so it closes whether or not the
                // request succeeds.
                ViewHelper.letDialogDismiss(dialog);
                dealReponseResult(responseInfo.result);
            }

            @Override public void onFailure(HttpException e, String s) {
                ViewHelper.letDialogDismiss(dialog);
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    /**
     * 处理服务器响应的结果数据 */
    private void dealReponseResult(String result){
        try{
            Gson gson = new Gson();
            Type type = new TypeToken<BasicResultModel<ProductionDetailInfoEntry>>() {}.getType();
            BasicResultModel<ProductionDetailInfoEntry> model = gson.fromJson(result, type);
            // Only a true state together with code 0 replaces the stored product; other responses
            // leave the previous value in place.
            if(model.state && model.code==0){
                productionDetailInfo = model.list;
                showProductionDetail(productionDetailInfo);
            }else{
                // Looks up a string resource by name built from the code, e.g. code 3 uses
                // "Production.Detail.Err.3".
                ToastUtils.showGenericToast(context,
                        ViewHelper.getResourceId(context,"Production.Detail.Err." + model.code, "string"));
            }
        }catch (Exception ex){
            // Malformed JSON, or a null model when Gson is given an empty body, ends here with the
            // generic server error toast.
            ex.printStackTrace();
            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
        }
    }

    /**
     * 显示商品详情 */
    private void showProductionDetail(ProductionDetailInfoEntry info){
        if(info != null){
            showProductionPics(info.img);
            txtName.setText(info.title);

            //处理商品价格
            String sourceString = "￥"+ FormatUtils.formatPrice(info.hw_price) + " ￥" +  FormatUtils.formatPrice(info.market_price);
            SpannableString priceSpan = new SpannableString(sourceString);
            // Marks where the market price starts, one past the last space; e.g. for "￥12.50
            // ￥20.00" the last space is at index 6, so the spans cover "￥20.00" from index 7. This
            // holds only while the formatted prices contain no spaces.
            int blankIndex = sourceString.lastIndexOf(" ")+1;
            // The market price is drawn at 60% size, struck through and dark gray, while the sale
            // price keeps the view's own style.
            priceSpan.setSpan(new RelativeSizeSpan(0.6f), blankIndex, priceSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceSpan.setSpan(new StrikethroughSpan(), blankIndex, priceSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceSpan.setSpan(new ForegroundColorSpan(Color.DKGRAY), blankIndex, priceSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtPrices.setText(priceSpan);

            txtSaleCount.setText(getString(R.string.Production_SaleCount,info.sell_count));
            txtViewCount.setText(getString(R.string.Production_ViewCount,info.pv));
            txtStockCount.setText(getString(R.string.Production_StockCount,info.inventory));
            txtCommentCount.setText(getString(R.string.Production_CommentNum,info.comment_count));

            txtDescription.setText(info.content);

            // Applies the server's focus flag for this user; the request carries a loginkey only
            // when one is set, which is why onActivityResult reloads after login.
            setProductionFocus(info.focus);
        }
    }

    /**
     * 设置商品的收收藏状状态 */
    private void setProductionFocus(boolean isFocus){
        // Shows the filled icon when collected and the outline icon otherwise.
        imgCollect.setImageResource(isFocus ? R.mipmap.ic_collectioned : R.mipmap.ic_collection);
    }

    /**
     * 显示商品图列表 */
    private void showProductionPics(List<String> imglist){
        // a reload (after the login of the collect button) replaces the pictures, as FragmentHome.clearAdverBanner does
        try {
            // Reaches the layout's private adapter by field name so its sliders can be removed
            // before new ones are added.
            Field adapterField = InfiniteIndicatorLayout.class.getDeclaredField("mRecyleAdapter");
            adapterField.setAccessible(true);
            ((RecyleAdapter) adapterField.get(vpProduction)).removeAllSliders();
        } catch (Exception e) {
            // If the field cannot be read, the error is only printed and the new sliders are added
            // after any already present.
            e.printStackTrace();
        }
        // With a null or empty list the banner is only cleared and none of the scroll settings
        // below are applied.
        if(imglist != null && imglist.size() != 0){
            for(String item : imglist){
                DefaultSliderView dsView = new DefaultSliderView(this);
                // Each entry is treated as a path and appended to a fixed base address.
                dsView.image("http://www.shop-images.example/" + item);
                dsView.setScaleType(BaseSliderView.ScaleType.Fit);
                vpProduction.addSlider(dsView);
            }
            vpProduction.setDirection(1);
            // Slides change every 4000 ms, matching the delay passed to startAutoScroll.
            vpProduction.setInterval(4000L);
            vpProduction.startAutoScroll(4000);
            vpProduction.setInfinite(true);
            // Touching the banner stops the auto scroll.
            vpProduction.setStopScrollWhenTouch(true);
            vpProduction.setIndicatorPosition(InfiniteIndicatorLayout.IndicatorPosition.Center_Bottom);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Resumes the scrolling that onPause stops, so the banner does not keep moving while the
        // page is hidden.
        vpProduction.startAutoScroll();
    }

    @Override protected void onPause() {
        // Stops the scroll before the superclass pause runs.
        vpProduction.stopAutoScroll();
        super.onPause();
    }
}
