/*
 * Shows the logged-in user's collected products in a pull-to-refresh grid, loaded page by page
 * from the collect-list endpoint. onCreate allows only pull-down, builds the adapter and starts an
 * initial refresh that loads page 1 with a progress dialog and clears the list. Pull-down reloads
 * page 1 and clears; pull-up requests the page after pageIndex and appends. The response callback
 * shares pageIndex and the adapter with these triggers: it clears when asked, appends the page,
 * records its number and enables pull-up only while more pages remain. Tapping a cell opens the
 * product detail, and the cart label in each cell adds one unit or sends the user to login.
 */
package com.ralmetix.hwmarket.ui.usercenter;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.CommonUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DensityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.entry.ProductionInfoEntry;
import com.ralmetix.hwmarket.data.model.PageModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 收藏的商品
 *
 */
@BackAction(isControlBack = true)
@ContentView(R.layout.activity_focus_production)
public class FocusProductionActivity extends BasicActivity implements PullToRefreshBase.OnRefreshListener2<GridView> {
    @ViewInject(R.id.pFocusProduction_lvProduction)
    private PullToRefreshGridView lvProduction;
    private BasicAdapter<ProductionInfoEntry> productionAdapter;
    /*代表获取的产品页码;*/
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pull-up stays off until a response reports that more pages exist.
        lvProduction.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lvProduction.setOnRefreshListener(this);

        initProductionAdapter();

        // The initial load runs from this listener: page 1, with a progress dialog, clearing any
        // items first.
        lvProduction.setRefreshing(true, new PullToRefreshBase.OnPullRefreshListener() {
            @Override
            public void onRefreshing() {
                queryFocusProductionList(true, true, 1);
            }
        });
    }

    @OnClick(value = {R.id.header_generic_imgIcoLeft})
    public void onViewClick(View view) {
        ActivityUtils.goBack(this);
    }

    @OnItemClick(value = {R.id.pFocusProduction_lvProduction})
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ProductionInfoEntry productionInfo = (ProductionInfoEntry) productionAdapter.getItem(position);

        Bundle bundle = new Bundle();
        // The detail screen is opened with the product id under the key "id".
        bundle.putInt("id", productionInfo.id);
        ActivityUtils.goForward(context, ProductionDetailActivity.class, bundle, false);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Pull-down shows no dialog because the pull header already shows progress, and it
        // restarts from page 1 with clearing.
        queryFocusProductionList(false, true, 1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Asks for the page after the last loaded one, without clearing; e.g. after pages 1 and 2
        // have loaded, pageIndex is 2, so page 3 is requested and appended.
        queryFocusProductionList(false, false, pageIndex + 1);
    }

    //初始化商品列表;
    private void initProductionAdapter() {
        productionAdapter = new BasicAdapter<ProductionInfoEntry>(context, R.layout.griditem_production) {
            private int imgId = R.id.griditem_production_imgPic;
            private int txtDes = R.id.griditem_production_txtDescription;
            private int txtPrice = R.id.griditem_production_txtPrice;
            private int txtTrolley = R.id.griditem_production_txtShoppingCart;

            @Override
            public void initItemView(ViewHolder holder) {
                holder.addChildView(txtDes, txtPrice, txtTrolley);
                View view = holder.addChildView(imgId);

                //根据屏幕的宽度。动态设置ImageView的长度，主要为显示正方向图片;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (DeviceUtils.getScreenInfo(context).widthPixels - DensityUtils.dp2px(context, 40)) / 2);
                // Height is half of the screen width minus 40dp; e.g. a 1080 px screen at density
                // 3 gives (1080 - 120) / 2 = 480 px.
                view.setLayoutParams(params);
            }

            @Override
            public void setValue(ViewHolder holder, int position, final ProductionInfoEntry item) {
                // item.img is a path relative to the market host and is appended to a fixed
                // prefix.
                String imgPath = "http://www.market.example/" + item.img;
                Picasso.with(context).load(imgPath).into(((RoundedImageView) holder.getChildView(imgId)));

                ((TextView) holder.getChildView(txtDes)).setText(item.title);
                ((TextView) holder.getChildView(txtPrice)).setText("￥" + FormatUtils.formatPrice(item.hw_price));

                View view = holder.getChildView(txtTrolley);
                // The listener is set again on every bind and captures this row's item, so a
                // recycled cell always adds the product it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null loginInfo means no user is logged in; otherwise one unit of this
                        // item is added, passing the tapped view along.
                        if (UserToken.loginInfo == null) {
                            ActivityUtils.goForward(FocusProductionActivity.this, LoginActivity.class, false);
                        } else {
                            CommonUtils.put2trolley(FocusProductionActivity.this, v, item, 1);
                        }
                    }
                });
            }
        };

        lvProduction.setAdapter(productionAdapter);
    }

    /*获取用户的收藏列表;*/
    private void queryFocusProductionList(boolean isShowProgress, final boolean isClearOrigin, final int pageIndex) {
        final ProgressDialog dialog = isShowProgress ?
                ProgressDialog.show(context, R.string.LoadInfo_Loading) : null;

        RequestParams params = new RequestParams();
        // Requires a logged-in user, because loginInfo is dereferenced here.
        params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        params.addBodyParameter("page", String.valueOf(pageIndex));
        params.addBodyParameter("pagesize", String.valueOf(SystemConst.PAGE_SIZE));

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_GET_COLLECT_LIST, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ViewHelper.letDialogDismiss(dialog);
                // Clearing happens when the response arrives, success or failure, so old items
                // stay visible during the request and the list is emptied even when the network
                // fails.
                isClearOrigin(isClearOrigin);

                // Ends the pull animation for both pull-down and pull-up loads.
                if (lvProduction.isRefreshing()) lvProduction.onRefreshComplete();

                try {
                    Gson gson = new Gson();
                    PageModel<List<ProductionInfoEntry>> model = gson.fromJson(responseInfo.result, new TypeToken<PageModel<List<ProductionInfoEntry>>>() {
                    }.getType());

                    if (model.state && model.code == 0) {
                        if (model.list != null && model.list.size() > 0) {
                            productionAdapter.addItems(model.list);
                            productionAdapter.notifyDataSetChanged();
                            // The parameter shadows the field, so the qualified name is needed;
                            // pageIndex advances only when the page had items.
                            FocusProductionActivity.this.pageIndex = pageIndex;

                            // E.g. cur_page 3 of page_count 3 is the last page, so pull-up is
                            // turned off; cur_page 1 of 3 turns on both directions.
                            boolean isLastPage = (model.cur_page == model.page_count);
                            if (isLastPage) {
                                lvProduction.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else {
                                lvProduction.setMode(PullToRefreshBase.Mode.BOTH);
                                lvProduction.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.PullToRefresh_LoadMore));
                            }
                        } else {
                            // An empty page leaves pageIndex and the pull mode as they were; after
                            // a clearing load this means pageIndex stays 0.
                            ToastUtils.showGenericToast(context, R.string.FocusProduction_EmptyData);
                        }
                    } else {
                        // The message is looked up by a resource name built from the code, e.g.
                        // code 2 gives the string resource "Production.CollectList.Err.2".
                        ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Production.CollectList.Err." + model.code, "string"));
                    }
                } catch (Exception e) {
                    // Malformed JSON, or a null model from an empty body, ends here and shows the
                    // generic server error.
                    e.printStackTrace();
                    ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ViewHelper.letDialogDismiss(dialog);
                isClearOrigin(isClearOrigin);

                if (lvProduction.isRefreshing()) lvProduction.onRefreshComplete();
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }


        });
    }

    /*根据标志来判断是否清空数据项*/
    private void isClearOrigin(boolean isClearOrigin) {
        if (isClearOrigin) {
            // Resetting to 0 keeps pageIndex consistent with an empty adapter until the new page
            // is recorded.
            pageIndex = 0;
            productionAdapter.clear();
            productionAdapter.notifyDataSetChanged();
        }
    }
}
