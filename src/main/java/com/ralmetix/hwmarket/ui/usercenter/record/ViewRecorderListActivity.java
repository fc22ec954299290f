/*
 * Shows the view records for one date passed in under the "time" extra, in pages, using a
 * pull-to-refresh list. Pulling down reloads page 1 and replaces the current items, while pulling
 * up asks for the page after the last one loaded and appends it. Every load goes through
 * queryViewRecorderList, whose callback hands the JSON to dealResponseResult. That method updates
 * pageIndex and allows pull-up only while more pages remain. isClearOrigin travels through this
 * chain and decides whether the old items are dropped.
 */
package com.ralmetix.hwmarket.ui.usercenter.record;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.GenericHeaderView;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.entry.ViewRecorderEntry;
import com.ralmetix.hwmarket.data.model.PageModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.squareup.picasso.Picasso;

import java.util.List;

@BackAction(isControlBack = true)
@ContentView(R.layout.activity_view_recorder_list)
public class ViewRecorderListActivity extends BasicActivity
        implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<ListView>
{
    @ViewInject(R.id.pViewRecorderList_ghHeader)
    private GenericHeaderView ghHeader;
    @ViewInject(R.id.pViewRecorderList_lvRecorder)
    private PullToRefreshListView lvRecorder;

    /**
     * The adapter is shared by both pull directions. Whether a load replaces or extends its
     * contents depends on isClearOrigin.
     */
    private BasicAdapter<ViewRecorderEntry> viewRecorderAdapter;

    /**
     * Stays empty unless the launching intent supplies "time". In that case no query is started.
     */
    private String queryTime = "";
    /**
     * Holds the last page the server reported loaded, starting at 0. Every request asks for
     * pageIndex + 1, so a reset to 0 means page 1 is requested.
     */
    private int pageIndex = 0;
    private boolean isLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //标题栏左侧按钮监听
        ghHeader.setOnImageLeftClickListener(this);

        // Only pull-down is allowed at first. Pull-up is enabled once a response shows that more
        // pages exist.
        lvRecorder.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lvRecorder.setOnRefreshListener(this);

        //初始化adapter
        initViewRecorderAdapter();

        //获取用户选中的日期后，查询该日期的浏览记录进行显示
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                queryTime = bundle.getString("time");

                // The title is the date string followed by the localized title text.
                ghHeader.setTextTitle(queryTime + getString(R.string.ViewRecorder_Title));
                pageIndex = 0;
                // The refresh callback performs the first load: page 1, with a progress dialog,
                // replacing any items.
                lvRecorder.setRefreshing(true, new PullToRefreshBase.OnPullRefreshListener() {
                    @Override
                    public void onRefreshing() {
                        queryViewRecorderList(true, true, pageIndex + 1);
                    }
                });
            }
        }
    }

    /**
     * Only the header's left image registers this listener, so any click that arrives here leaves
     * the screen.
     */
    @Override
    public void onClick(View v)
    {
        //退出当前界面
        ActivityUtils.goBack(ViewRecorderListActivity.this);
    }

    private void initViewRecorderAdapter()
    {
        // Each row shows only the product image, name and price. The time grouping is already
        // fixed by queryTime.
        viewRecorderAdapter = new BasicAdapter<ViewRecorderEntry>(this, R.layout.listitem_production_viewrecorder) {
            private static final int imgProductionId = R.id.listitem_production_viewrecorder_imgPic;
            private static final int txtProductionNameId = R.id.listitem_production_viewrecorder_txtName;
            private static final int txtPriceId = R.id.listitem_production_viewrecorder_txtPrice;

            @Override
            public void initItemView(ViewHolder holder) {
                holder.addChildView(imgProductionId,
                        txtProductionNameId,
                        txtPriceId);
            }

            @Override
            public void setValue(ViewHolder holder, int position, final ViewRecorderEntry item) {
                //设置图片资源
                Picasso.with(context)
                        .load("http://www.img-host.example/" + item.img)
                        .placeholder(R.drawable.ic_default_nopic)
                        .error(R.drawable.ic_default_nopic)
                        .into((RoundedImageView)holder.getChildView(imgProductionId));
                //设置商品名称
                ((TextView)holder.getChildView(txtProductionNameId)).setText(item.title);
                //设置价格
                ((TextView)holder.getChildView(txtPriceId)).setText(
                        "\uffe5"
                        + FormatUtils.formatPrice(item.hw_price));
            }
        };

        lvRecorder.setAdapter(viewRecorderAdapter);
    }

    /**
     * A pull-down resets pageIndex, so the request is for page 1, and the result replaces the
     * current items.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        pageIndex = 0;
        //查询浏览记录
        queryViewRecorderList(false, true, pageIndex + 1);
    }

    /**
     * A pull-up keeps pageIndex and asks for the next page. For example, after page 2 loads,
     * pageIndex is 2 and page 3 is requested and appended.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        //加载下一页浏览记录
        queryViewRecorderList(false, false, pageIndex + 1);
    }

    @OnItemClick(R.id.pViewRecorderList_lvRecorder)
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The pull-to-refresh ListView carries a header row, so click positions are one past the
        // adapter index. For example, position 3 maps to item 2.
        ViewRecorderEntry productionItem = (ViewRecorderEntry) viewRecorderAdapter.getItem(position-1);

        Bundle bundle = new Bundle();
        bundle.putInt("id",productionItem.gid);
        ActivityUtils.goForward(ViewRecorderListActivity.this, ProductionDetailActivity.class, bundle,false);
    }

    //根据日期、页码查询用户浏览记录详情
    private void queryViewRecorderList(final boolean isShowProgress, final boolean isClearOrigin,final int pageIndex)
    {
        // A progress dialog is shown only for the first load. Pull gestures already display the
        // list's own refresh indicator, so they pass false and the dialog stays null.
        final ProgressDialog dialog = isShowProgress?
                ProgressDialog.show(ViewRecorderListActivity.this,R.string.LoadInfo_Loading):
                null;

        RequestParams params = new RequestParams();
        params.addBodyParameter("loginkey",UserToken.loginInfo.loginkey);
        params.addBodyParameter("time",queryTime);
        // The pageIndex parameter shadows the field here. The field changes only in
        // dealResponseResult, from the server's cur_page.
        params.addBodyParameter("page",String.valueOf(pageIndex));
        params.addBodyParameter("pagesize", String.valueOf(SystemConst.PAGE_SIZE));

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_VIEWRECORDER_GET_LIST, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> result)
            {
                // The refresh indicator is completed in both callbacks, so the list never stays
                // stuck in its refreshing state.
                if (lvRecorder.isRefreshing())
                    lvRecorder.onRefreshComplete();

                ViewHelper.letDialogDismiss(dialog);

                dealResponseResult(result.result, isClearOrigin);
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                if (lvRecorder.isRefreshing())
                    lvRecorder.onRefreshComplete();

                ViewHelper.letDialogDismiss(dialog);

                // After a failed replacing load, the old items are dropped, so the screen does not
                // show stale data for a refresh that did not happen.
                isClearAllRecorder(isClearOrigin);

                ToastUtils.showGenericToast(ViewRecorderListActivity.this.context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    //处理返回JSON数据
    private void dealResponseResult(String result, boolean isClearOrigin)
    {
        try
        {
            //使用GSON工具解析并创建数据模型类
            Gson gson = new Gson();
            PageModel<List<ViewRecorderEntry>> resultModel = gson.fromJson(result, new TypeToken<PageModel<List<ViewRecorderEntry>>>() {}.getType());
            if (resultModel.state && resultModel.code == 0 && resultModel.list!=null)
            {
                // The page number comes from the server, not from the request. For example, if
                // cur_page is 2 and page_count is 3, the page is not the last one, the mode
                // becomes BOTH, and the next pull-up asks for page 3. When cur_page is 3, the mode
                // returns to pull-down only.
                this.pageIndex = resultModel.cur_page;
                this.isLastPage = resultModel.cur_page == resultModel.page_count;

                if (isLastPage)
                    lvRecorder.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                else
                {
                    lvRecorder.setMode(PullToRefreshBase.Mode.BOTH);
                    lvRecorder.getLoadingLayoutProxy(false, true)
                            .setPullLabel(getString(R.string.PullToRefresh_LoadMore));
                }

                //清空原数据
                isClearAllRecorder(isClearOrigin);

                viewRecorderAdapter.addItems(resultModel.list);
                viewRecorderAdapter.notifyDataSetChanged();
            }
            else
            {
                // The error text is found by resource name. For example, code 5 gives
                // "ViewRecorder.Query.Err.5", and the current items stay untouched.
                ToastUtils.showGenericToast(ViewRecorderListActivity.this.context, ViewHelper.getResourceId(context, "ViewRecorder.Query.Err." + resultModel.code, "string"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // A parse failure during a replacing load also empties the list, the same as a network
            // failure.
            isClearAllRecorder(isClearOrigin);

            ToastUtils.showGenericToast(ViewRecorderListActivity.this.context, R.string.System_Err_Server);
        }
    }

    /**
     * Despite its name, this method returns nothing. It clears the adapter only when isClearOrigin
     * is true, so loads that append leave the existing items alone.
     */
    private void isClearAllRecorder(boolean isClearOrigin)
    {
        //清空原数据
        if (isClearOrigin)
        {
            viewRecorderAdapter.clear();
            viewRecorderAdapter.notifyDataSetChanged();
        }
    }
}
