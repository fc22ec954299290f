/*
 * Shows a user's money records in two tabs, charge and consume, over one pull-to-refresh list and
 * one shared adapter. Each tab keeps its own cached rows, last page number and last-page flag. The
 * charge tab loads first from onCreate. Tab clicks move the indicator and call switchTabState,
 * which either shows cached rows or starts a first load. queryRecorders posts a page request; its
 * callback clears or appends rows, records paging and decides whether pull-up loading is allowed.
 */
package com.ralmetix.hwmarket.ui.usercenter;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.GenericHeaderView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.entry.ChargeCastInfoEntry;
import com.ralmetix.hwmarket.data.model.PageModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

@BackAction(isControlBack = true)
@ContentView(R.layout.activity_consume_recorder)
public class ConsumeRecorderActivity extends BasicActivity implements
        OnRefreshListener2<ListView> {
    @ViewInject(R.id.pConsumeRecorder_ghHeader)
    private GenericHeaderView ghHeader;

    @ViewInject(R.id.pConsumeRecorder_vIndictor)
    private View vIndictor;

    @ViewInject(R.id.pConsumeRecorder_lvRecorder)
    private PullToRefreshListView lvRecorder;

    private BasicAdapter<ChargeCastInfoEntry> chargeCastAdapter;

    /**
     * Two lists, one per tab, added in onCreate; the adapter shows one of them at a time through
     * resetItems.
     */
    private List<List<ChargeCastInfoEntry>> chargeCastInfoLists = new ArrayList<List<ChargeCastInfoEntry>>();

    /**
     * Per-tab state: pageIndexs and isLastPages use index queryType - 1, so slot 0 is consume
     * (type 1). initLoads uses 2 - queryType, so its slot 0 is charge, and it starts as {true,
     * false} because charge loads from onCreate.
     */
    private int[] pageIndexs = { 0, 0 };
    private boolean[] isLastPages = { false, false };
    private boolean[] initLoads = { true, false };
    private int queryType = 2; // 1: 消费;2: 充值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化数据
        chargeCastInfoLists.add(new ArrayList<ChargeCastInfoEntry>());
        chargeCastInfoLists.add(new ArrayList<ChargeCastInfoEntry>());

        // 初始化控件
        FrameLayout.LayoutParams indictorLayoutPatams = (FrameLayout.LayoutParams) vIndictor
                .getLayoutParams();
        // The indicator spans half the screen width, one tab's width; only the width is set here,
        // and the margin is set on tab clicks.
        indictorLayoutPatams.width = DeviceUtils.getScreenInfo(this).widthPixels / 2;
        vIndictor.setLayoutParams(indictorLayoutPatams);

        // 初始化控件
        lvRecorder.setMode(Mode.PULL_FROM_START);
        lvRecorder.setOnRefreshListener(this);

        // 初始化消费明细
        initChargeCastAdapter();

        // 开始请求充值记录
        lvRecorder.setRefreshing(true, new PullToRefreshBase.OnPullRefreshListener() {

            @Override
            public void onRefreshing() {
                queryRecorders(true, true, queryType, 1);
            }
        });
    }

    @OnClick({ R.id.header_generic_imgIcoLeft, R.id.pConsumeRecorder_txtCharge,
            R.id.pConsumeRecorder_txtConsume })
    public void onViewClick(View view) {
        switch (view.getId()) {
        case R.id.pConsumeRecorder_txtConsume:
            // Consume is the right-hand tab (indicator position 1) and charge the left-hand one
            // (position 0). The indicator moves before the tab state changes.
            setIndictorPosition(1);
            switchTabState(1);
            break;

        case R.id.pConsumeRecorder_txtCharge:
            setIndictorPosition(0);
            switchTabState(2);
            break;

        case R.id.header_generic_imgIcoLeft:
            ActivityUtils.goBack(this);
            break;
        }
    }

    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<ListView> refreshView) {
        // Pull-down reloads page 1 of the current tab and clears its rows when the response
        // arrives. No dialog is shown because the list shows its own header.
        queryRecorders(false, true, queryType, 1);
    }

    @Override
    public void onPullUpToRefresh(
            PullToRefreshBase<ListView> refreshView) {
        // pageIndexs holds the last page the server reported, so after page 2 this asks for page
        // 3; after a clear it is 0 and page 1 is requested.
        queryRecorders(false, false, queryType, pageIndexs[queryType - 1] + 1);
    }

    private void initChargeCastAdapter() {
        // One adapter serves both tabs. Each row shows the raw time value as text and the amount
        // formatted by FormatUtils behind a yuan sign. initItemView registers the two child ids
        // that setValue looks up.
        chargeCastAdapter = new BasicAdapter<ChargeCastInfoEntry>(context,
                R.layout.listitem_consume_recorder) {
            private final int contentId = R.id.listitem_consume_recorder_txtContent;
            private final int timeId = R.id.listitem_consume_recorder_txtTime;

            @Override
            public void setValue(ViewHolder holder, int position, ChargeCastInfoEntry item) {
                TextView txtTime = (TextView) holder.getChildView(timeId);
                TextView txtContent = (TextView) holder.getChildView(contentId);

                txtTime.setText(String.valueOf(item.time));
                txtContent.setText("￥" + FormatUtils.formatPrice(item.money));
            }

            @Override
            public void initItemView(ViewHolder holder) {
                holder.addChildView(R.id.listitem_consume_recorder_txtTime,
                        R.id.listitem_consume_recorder_txtContent);
            }
        };

        lvRecorder.setAdapter(chargeCastAdapter);
    }

    private void switchTabState(int which) {
        // queryType is set first because the mode check, the cached-list lookup and the load
        // callback below all read the field.
        queryType = which;

        // 设置是否显示上拉加载更多
        if (isLastPages[queryType - 1]) {
            lvRecorder.setMode(Mode.PULL_FROM_START);
        } else {
            lvRecorder.setMode(Mode.BOTH);
            lvRecorder.getLoadingLayoutProxy(false, true).setPullLabel(
                    getString(R.string.PullToRefresh_LoadMore));
        }

        // 判断列表项是否只需要初始化
        if (initLoads[2 - queryType]) {
            lvRecorder.setRefreshing(true);
            chargeCastAdapter.resetItems(chargeCastInfoLists.get(queryType - 1));
            chargeCastAdapter.notifyDataSetChanged();
            lvRecorder.onRefreshComplete();
        } else {
            initLoads[2 - queryType] = true;
            lvRecorder.setMode(Mode.PULL_FROM_START);
            lvRecorder.setRefreshing(true, new PullToRefreshBase.OnPullRefreshListener() {

                @Override
                public void onRefreshing() {
                    queryRecorders(true, true, queryType, 1);
                }
            });
        }
    }

    private void setIndictorPosition(int position) {
        FrameLayout.LayoutParams indictorLayoutPatams = (FrameLayout.LayoutParams) vIndictor
                .getLayoutParams();
        indictorLayoutPatams.width = DeviceUtils.getScreenInfo(this).widthPixels / 2;
        // The margin is a multiple of the half width: on a 1080-pixel screen, position 0 gives
        // margin 0 and position 1 gives 540.
        indictorLayoutPatams.leftMargin = indictorLayoutPatams.width * position;
        vIndictor.setLayoutParams(indictorLayoutPatams);
    }

    /**
     * The queryType parameter hides the field and is captured by the callback, so a response is
     * filed under the tab it was asked for even if the user switches tabs meanwhile. With
     * isShowProgress false the dialog is null.
     */
    private void queryRecorders(boolean isShowProgress, final boolean isClearOrigin,
            final int queryType, int pageIndex) {
        final ProgressDialog dialog = isShowProgress ? ProgressDialog.show(context,
                R.string.LoadInfo_Loading) : null;

        RequestParams params = new RequestParams();
        params.addBodyParameter("type", String.valueOf(queryType));
        params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        params.addBodyParameter("page", String.valueOf(pageIndex));
        params.addBodyParameter("pagesize", String.valueOf(SystemConst.PAGE_SIZE));

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_CHARGE_CAST, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Clearing waits for the response, so old rows stay visible while the
                        // request runs.
                        isClearOrigin(isClearOrigin, queryType - 1);
                        ViewHelper.letDialogDismiss(dialog);
                        if (lvRecorder.isRefreshing())
                            lvRecorder.onRefreshComplete();

                        try {
                            PageModel<List<ChargeCastInfoEntry>> basicResult = new Gson().fromJson(
                                    responseInfo.result,
                                    new TypeToken<PageModel<List<ChargeCastInfoEntry>>>() {
                                    }.getType());

                            if (basicResult.state && basicResult.code == 0) {
                                // The tab counts as on its last page when cur_page equals
                                // page_count, for example page 3 of 3. pageIndexs takes the
                                // server's page number rather than the requested one.
                                isLastPages[queryType - 1] = basicResult.cur_page == basicResult.page_count;
                                pageIndexs[queryType - 1] = basicResult.cur_page;

                                if (basicResult.list != null && basicResult.list.size() > 0) {
                                    chargeCastInfoLists.get(queryType - 1).addAll(
                                            basicResult.list);
                                    // 只有当前显示的标签才刷新列表
                                    if (queryType == ConsumeRecorderActivity.this.queryType) {
                                        // Rows are cached for both tabs, but the adapter is reset
                                        // only when the response belongs to the tab on screen; the
                                        // other tab's rows appear on the next switch.
                                        chargeCastAdapter.resetItems(chargeCastInfoLists
                                                .get(queryType - 1));
                                        chargeCastAdapter.notifyDataSetChanged();
                                    }
                                }

                                // 设置是否显示上拉加载更多
                                if (isLastPages[queryType - 1]) {
                                    lvRecorder.setMode(Mode.PULL_FROM_START);
                                } else {
                                    lvRecorder.setMode(Mode.BOTH);
                                    lvRecorder.getLoadingLayoutProxy(false, true)
                                            .setPullLabel(
                                                    getString(R.string.PullToRefresh_LoadMore));
                                }
                            } else {
                                // Code 1017 marks the tab as on its last page and turns pull-up
                                // off. It then gets a message like every other failure code, from
                                // the string resource named by appending the code, for example
                                // ChargeCast.ListInfo.Err.1017.
                                if (basicResult.code == 1017) {
                                    isLastPages[queryType - 1] = true;
                                    lvRecorder.setMode(Mode.PULL_FROM_START);
                                }

                                // 其它错误
                                ToastUtils.showGenericToast(
                                        context,
                                        ViewHelper.getResourceId(context,
                                                "ChargeCast.ListInfo.Err."
                                                        + basicResult.code, "string"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse failures end in the server-error toast, after any clearing has
                            // already happened.
                            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Same clearing and cleanup as on success, so a failed pull-down also
                        // empties the tab and resets its page index to 0.
                        isClearOrigin(isClearOrigin, queryType - 1);
                        ViewHelper.letDialogDismiss(dialog);
                        if (lvRecorder.isRefreshing())
                            lvRecorder.onRefreshComplete();

                        ToastUtils.showGenericToast(context,
                                R.string.System_Err_NetNotAvaliable);
                    }
                });
    }

    /**
     * isClearOrigin is true only for page-1 loads. The given slot's cached list and page index are
     * reset, but the adapter is cleared only when that slot is the tab on screen, so reloading a
     * background tab does not blank the visible rows.
     */
    private void isClearOrigin(boolean isClearOrigin, int which) {
        // 判断是否需要清楚原数据
        if (isClearOrigin) {
            pageIndexs[which] = 0;
            chargeCastInfoLists.get(which).clear();
            if (which == queryType - 1) {
                chargeCastAdapter.clear();
                chargeCastAdapter.notifyDataSetChanged();
            }
        }
    }
}
