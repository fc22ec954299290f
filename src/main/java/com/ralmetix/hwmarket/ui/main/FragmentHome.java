/*
 * Builds the home tab inside a pull-to-refresh scroll view: a fixed four-item shortcut grid, an
 * auto-scrolling banner carousel and a list of products grouped by category. onActivityCreated
 * wires the adapters and fires two asynchronous POST requests, whose callbacks parse JSON with
 * Gson and fill either the banner or the product adapter. A pull refresh always reloads products
 * but reloads banners only while none have loaded yet, as tracked by isGotBanners. Banner
 * auto-scroll is stopped in onPause and restarted in onResume, so it runs only while the fragment
 * is in the foreground.
 */
package com.ralmetix.hwmarket.ui.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;

import cn.lightsky.infiniteindicator.InfiniteIndicatorLayout;
import cn.lightsky.infiniteindicator.indicator.RecyleAdapter;
import cn.lightsky.infiniteindicator.slideview.BaseSliderView;
import cn.lightsky.infiniteindicator.slideview.DefaultSliderView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.FragmentInject;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.CommonUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.InnerGridView;
import com.ralmetix.hwmarket.assembly.widget.InnerListView;
import com.ralmetix.hwmarket.data.adapter.ProductionCategoryAdapter;
import com.ralmetix.hwmarket.data.entry.BannerInfoEntry;
import com.ralmetix.hwmarket.data.entry.CategoryProductionInfoEntry;
import com.ralmetix.hwmarket.data.entry.ProductionInfoEntry;
import com.ralmetix.hwmarket.data.entry.ShareDataInfoEntry;
import com.ralmetix.hwmarket.data.model.BannerRecommendModel;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.basic.BasicFragment;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.ralmetix.hwmarket.ui.shopping.ShoppingCategoryActivity;
import com.ralmetix.hwmarket.ui.usercenter.order.ProductionOrderActivity;
import com.ralmetix.hwmarket.ui.usercenter.record.ViewRecorderActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FragmentInject(R.layout.fragment_home)
public class FragmentHome extends BasicFragment
        implements MainActivity.OnConnectivityChangedListener, PullToRefreshBase.OnRefreshListener<ScrollView>
{
    public static final String TAG = FragmentHome.class.getSimpleName();

    @ViewInject(R.id.fHome_innerGvCategory)
    private InnerGridView innerGvCategory;
    @ViewInject(R.id.fHome_vpBanner)
    private InfiniteIndicatorLayout vpBanner;
    @ViewInject(R.id.fHome_innerLvProduction)
    private InnerListView innerLvProduct;
    @ViewInject(R.id.fHome_ptrContainer)
    private PullToRefreshScrollView ptrContainer;

    /**
     * Created once in initProductionAdapter; every successful product load replaces its whole
     * content.
     */
    private ProductionCategoryAdapter productionAdapter;

    /**
     * The banner entries last shown in the carousel.
     */
    private List<BannerInfoEntry> bannerlist;
    /**
     * Set to true after the first non-empty banner response and never reset, so later pull
     * refreshes skip the banner request.
     */
    private boolean isGotBanners = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapters are attached before the requests start because the product callback writes
        // straight into productionAdapter.
        innerGvCategory.setAdapter(getModuleAdapter());
        initProductionAdapter();
        ptrContainer.setOnRefreshListener(this);
        getBannerAdvertisement();
        getProductionCategoryData();
    }

    private void initProductionAdapter()
    {
        productionAdapter = new ProductionCategoryAdapter(context);
        innerLvProduct.setAdapter(productionAdapter);
    }

    private void clearAdverBanner()
    {
        try
        {
            // Sliders are removed so that a new banner list replaces the old one instead of adding
            // to it; any exception here is only printed and the method returns.
            vpBanner.stopAutoScroll();
            // the layout does not expose its slider adapter, so reach it through reflection
            Field adapterField = InfiniteIndicatorLayout.class.getDeclaredField("mRecyleAdapter");
            adapterField.setAccessible(true);
            RecyleAdapter adapter = (RecyleAdapter)adapterField.get(vpBanner);
            adapter.removeAllSliders();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initViewPagerBanner(final List<BannerInfoEntry> list)
    {
        clearAdverBanner();
        // Each entry becomes one slider whose image is loaded from a fixed base address with
        // item.img appended.
        for(final BannerInfoEntry item: list)
        {
            DefaultSliderView dsView = new DefaultSliderView(getActivity());
            dsView.image("http://www.shop.example/" +item.img);
            dsView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            dsView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView slider) {
                    // Type 1 parses url as an integer product id and opens the detail page with it
                    // under "id", so url "15" opens product 15. Type 2 opens url as a link with
                    // ACTION_VIEW. Other types, or an empty url, do nothing.
                    switch (item.type)
                    {
                        case 1:
                        {
                            if(!TextUtils.isEmpty(item.url))
                            {
                                Bundle data = new Bundle();
                                data.putInt("id", Integer.valueOf(item.url));
                                ActivityUtils.goForward(context, ProductionDetailActivity.class, data, false);
                            }
                            break;
                        }
                        case 2:
                        {
                            if(!TextUtils.isEmpty(item.url))
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(item.url));
                                startActivity(intent);
                            }
                            break;
                        }
                    }
                }
            });
            vpBanner.addSlider(dsView);
        }
        // The carousel advances every 4000 ms, loops endlessly and pauses while the user touches
        // it.
        vpBanner.setDirection(1);
        vpBanner.setInterval(4000);
        vpBanner.startAutoScroll(4000);
        vpBanner.setInfinite(true);
        vpBanner.setStopScrollWhenTouch(true);
        vpBanner.setIndicatorPosition(InfiniteIndicatorLayout.IndicatorPosition.Center_Bottom);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        // A banner failure leaves isGotBanners false, so each pull retries banners until one
        // succeeds; products are always reloaded.
        if(!isGotBanners)
            getBannerAdvertisement();
        getProductionCategoryData();
    }

    @OnItemClick({R.id.fHome_innerGvCategory})
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId)
    {
        switch (adapterView.getId())
        {
            // The grid position is passed on unchanged, so it must match the item order built in
            // getModuleAdapter.
            case R.id.fHome_innerGvCategory: gotoActivity(position); break;
            default: break;
        }
    }

    @OnClick({R.id.fHome_flSearch})
    public void onViewClick(View view)
    {
        switch (view.getId())
        {
            case R.id.fHome_flSearch:
                ActivityUtils.goForward(getActivity(), HomeSearchActivity.class, false);
                break;
            default: break;
        }
    }

    @Override
    public void onConnectivityChanged(boolean isNetworkAviable) {
        System.out.println("------>您的网络已经发生变化： " + isNetworkAviable);
        if(isNetworkAviable && innerLvProduct.getCount() == 0)
        {
        }
    }

    private SimpleAdapter getModuleAdapter()
    {
        // picIds and txtIds are paired by index and the loop runs over picIds.length, so both
        // arrays must keep the same length and order; position i is the case that gotoActivity
        // switches on.
        int[] picIds = new int[]{
                R.mipmap.ic_group, R.mipmap.ic_footprint, R.mipmap.ic_order, R.mipmap.ic_share
        };
        int[] txtIds = new int[] {
                R.string.main_frame_module1, R.string.main_frame_module2, R.string.main_frame_module3, R.string.main_frame_module4
        };

        List<HashMap<String, Object>> list = new ArrayList<>();
        for(int i = 0; i < picIds.length; i++)
        {
            HashMap<String, Object> item = new HashMap<>();
            item.put("ico", picIds[i]);
            item.put("text", getString(txtIds[i]));
            list.add(item);
        }
        // The "ico" and "text" keys map in order to the icon and text view ids of the grid item
        // layout.
        return new SimpleAdapter(context, list, R.layout.griditem_icon_text,
                new String[]{"ico", "text"},
                new int[]{R.id.griditem_icon_text_img, R.id.griditem_icon_text_txt});
    }

    private void gotoActivity(int which)
    {
        // Position 0 opens the category page with catid 0 and the first module title. Positions 1
        // and 2 need a signed-in user, meaning UserToken.usrinfo is non-null; otherwise they open
        // LoginActivity. Position 2 opens orders with orderState 3. Position 3 fetches share data,
        // and other positions are ignored.
        switch (which)
        {
            case 0:
            {
                Bundle data = new Bundle();
                data.putInt("catid", 0);
                data.putString("title", getString(R.string.main_frame_module1));
                ActivityUtils.goForward(context, ShoppingCategoryActivity.class, data, false);
                break;
            }
            case 1:
            {
                if(UserToken.usrinfo==null)
                    ActivityUtils.goForward(context, LoginActivity.class, false);
                else
                    ActivityUtils.goForward(context, ViewRecorderActivity.class, false);
                break;
            }
            case 2:
            {
                if(UserToken.usrinfo==null)
                    ActivityUtils.goForward(context, LoginActivity.class, false);
                else {
                    Bundle data = new Bundle();
                    data.putInt("orderState", 3);
                    ActivityUtils.goForward(context, ProductionOrderActivity.class, data, false);
                }
                break;
            }
            case 3: getShareInformation(); break;
            default: break;
        }
    }

    private void getBannerAdvertisement()
    {
        // Failures are ignored here; the flag stays false, so the next pull refresh retries.
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_HOME_GET_BANNER_WITH_RECOMMEND, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dealBannerAdvertisementResult(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    private void dealBannerAdvertisementResult(String result)
    {
        try
        {
            BannerRecommendModel<List<BannerInfoEntry>, List<ProductionInfoEntry>> model = new Gson()
                    .fromJson(result, new TypeToken<BannerRecommendModel<List<BannerInfoEntry>, List<ProductionInfoEntry>>>(){}.getType());
            // A response is accepted only when state is true, code is 0 and the banner list is
            // non-empty; anything else keeps the current banners and the flag unchanged.
            if(model.state && model.code==0 && model.list!=null && model.list.size()>0)
            {
                isGotBanners = true;
                bannerlist = model.list;
                initViewPagerBanner(bannerlist);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void getProductionCategoryData()
    {
        // Each call shows its own progress dialog, and both callbacks dismiss it.
        final ProgressDialog dialog = ProgressDialog.show(context, R.string.LoadInfo_Loading);
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_ORDER_GET_HOME_CATEGORY_PRODUCTION, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try
                {
                    // The dialog is dismissed and the pull-refresh animation ended before parsing,
                    // so both stop even if parsing throws.
                    ViewHelper.letDialogDismiss(dialog);
                    if(ptrContainer.isRefreshing())
                        ptrContainer.onRefreshComplete();

                    BasicResultModel<List<CategoryProductionInfoEntry>> model = new Gson()
                            .fromJson(responseInfo.result, new TypeToken<BasicResultModel<List<CategoryProductionInfoEntry>>>(){}.getType());
                    // On success the list is cleared and refilled; on a server error the old items
                    // stay and a toast is shown whose string is looked up by resource name at
                    // runtime.
                    if(model.state && model.code==0)
                    {
                        productionAdapter.clear();
                        productionAdapter.addItems(model.list);
                        productionAdapter.notifyDataSetChanged();
                    }
                    else
                        ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Home.BannerAndRecommend.LoadErr", "string"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ViewHelper.letDialogDismiss(dialog);
                if(ptrContainer.isRefreshing())
                    ptrContainer.onRefreshComplete();
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    private void getShareInformation()
    {
        final ProgressDialog dialog = ProgressDialog.show(context, R.string.ProductionOrder_GetOrderShareInfo);
        // No request parameters are sent; the reply's list holds one share object whose title,
        // content and image are passed to the share helper.
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_ORDER_SHARE_TO_OTHERS, null, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ViewHelper.letDialogDismiss(dialog);
                try
                {
                    BasicResultModel<ShareDataInfoEntry> model = new Gson()
                            .fromJson(responseInfo.result, new TypeToken<BasicResultModel<ShareDataInfoEntry>>(){}.getType());
                    // Only state and a non-null share object are checked here; code is not.
                    if(model.state && model.list!=null)
                        CommonUtils.shareToOthers(context, model.list.title, model.list.content, model.list.img);
                    else
                        ToastUtils.showGenericToast(context, R.string.ProductionOrder_GetShareInfoFailed);}
                catch (Exception e)
                {
                    e.printStackTrace();
                    ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ViewHelper.letDialogDismiss(dialog);
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the carousel that onPause stopped, so it scrolls only while the fragment is in
        // the foreground.
        vpBanner.startAutoScroll();
    }

    @Override
    public void onPause() {
        // Scrolling is stopped before the superclass pause so the carousel does not keep advancing
        // in the background.
        vpBanner.stopAutoScroll();
        super.onPause();
    }
}
