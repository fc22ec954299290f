/*
 * Shows the signed-in user's product orders for one order state in a pull-to-refresh list, where
 * each order row holds a nested list of the goods in it. onCreate reads the state from the
 * launching intent, picks the title from it and starts the first load. Pulling down reloads from
 * page 1, and pulling up asks for the page after pageIndex. Row buttons post cancel or
 * receive-goods requests; on success they drop the row, adjust the shared per-state counters in
 * UserToken.usrinfo and broadcast the change over EventBus. Comment screens report back through
 * onActivityResult, which marks the goods entry as commented so its row redraws in the done style.
 */
package com.ralmetix.hwmarket.ui.usercenter.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.listener.OnGetOrdeListener;
import com.ralmetix.hwmarket.assembly.network.NetworkTask;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.CommonUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.InnerListView;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.constant.ReqCode;
import com.ralmetix.hwmarket.data.entry.OrderListInfoEntry;
import com.ralmetix.hwmarket.data.entry.OrderProductionInfoEntry;
import com.ralmetix.hwmarket.data.event.UsrInfoChangeEvent;
import com.ralmetix.hwmarket.data.model.PageModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.shopping.CommentEditActivity;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * @Describe 商品订单
 */
@BackAction(isControlBack = true)
@ContentView(R.layout.activity_production_order)
public class ProductionOrderActivity extends BasicActivity implements OnRefreshListener2<ListView> {

    /**
     * Header title; its text comes from a string resource chosen by queryOrderState in onCreate.
     */
    @ViewInject(R.id.header_generic_txtTitle)
    private TextView txtTitle;

    /**
     * Starts in pull-down-only mode; publishResult switches it to both directions while more pages
     * remain.
     */
    @ViewInject(R.id.pProductionOrder_lvOrder)
    private PullToRefreshListView lvOrder;

    /**
     * Holds the orders from every page loaded so far; emptied whenever a load is started with
     * clearing.
     */
    private OrderAdapter orderAdapter;

    /**
     * Read once from the "orderState" extra, defaulting to 0. It picks the title and is sent with
     * every list query, and for states 1 and 3 it also decides which usrinfo counter gets updated.
     */
    private int queryOrderState;//查询的订单状态

    /**
     * Last page index the server reported, reset to 0 on a clearing load; pull-up requests
     * pageIndex + 1, so after page 2 has arrived the next request is for page 3.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pull-up stays disabled until the first result shows that more pages exist.
        lvOrder.setMode(Mode.PULL_FROM_START);
        lvOrder.setOnRefreshListener(this);
        orderAdapter = new OrderAdapter(this);
        lvOrder.setAdapter(orderAdapter);

        Intent intent = getIntent();
        if(intent!=null){
            Bundle data = intent.getExtras();
            if(data!=null){
                queryOrderState = data.getInt("orderState", 0);
                // The resource name is "ProductionOrder_Title" followed by the state number, so
                // state 3 looks up ProductionOrder_Title3.
                txtTitle.setText(getString(ViewHelper.getResourceId(context, "ProductionOrder_Title" + queryOrderState, "string")));
                // Without extras, neither the title nor the first load is set up, and the list
                // fills only when the user pulls down.
                lvOrder.setRefreshing(true, new OnPullRefreshListener() {
                    @Override
                    public void onRefreshing() {
                        // The first load shows a progress dialog, clears the adapter and asks for
                        // page 1.
                        queryOrderList(true, true, queryOrderState, 1);
                    }
                });
            }
        }
    }

    @OnClick({R.id.header_generic_ibtnLeft})
    public void onViewClick(View v) {
        ActivityUtils.goBack(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // No progress dialog here because the pull header already shows activity; the adapter is
        // cleared and loading restarts at page 1.
        queryOrderList(false, true, queryOrderState, 1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Keeps the current rows and appends the next page after the last one received.
        queryOrderList(false, false, queryOrderState, pageIndex + 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed comment result is handled; its extras carry the two positions that
        // OrderProductionAdapter put in when it launched the comment screen.
        if (requestCode == ReqCode.REQCODE_FOR_COMMENT && resultCode == RESULT_OK) {
            int goodsPosition = data.getIntExtra("goodsPosition", 0);
            int orderPosition = data.getIntExtra("orderPosition", 0);
            // orderPosition picks the order row and goodsPosition the goods inside it, so (2, 0)
            // is the first goods of the third order.
            OrderProductionInfoEntry productionInfo = orderAdapter.getItems().get(orderPosition).goods.get(goodsPosition);
            // flag 1 makes OrderProductionAdapter draw the grey "commented" state with no click.
            // The refresh rebinds the outer rows, and each rebind builds a new nested adapter that
            // reads the flag.
            productionInfo.flag = 1;
            orderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * isShowProgress controls the dialog, isClearOrgin makes the result replace the list instead
     * of appending, and state and pageIndex are passed to the query as given.
     */
    private void queryOrderList(final boolean isShowProgress, final boolean isClearOrgin, final int state, final int pageIndex) {
        NetworkTask.getOrderListByStatus(this, isShowProgress, isClearOrgin, state, pageIndex, new OnGetOrdeListener() {
            @Override
            public void onPrepareResult() {
                // Ends the pull animation before any rows change.
                if (lvOrder.isRefreshing()) {
                    lvOrder.onRefreshComplete();
                }
                // A clearing load empties the adapter and resets the page counter, so the page
                // that arrives becomes the whole list.
                if (isClearOrgin) {
                    ProductionOrderActivity.this.pageIndex = 0;
                    orderAdapter.clear();
                    orderAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void publishResult(boolean isClearOrigin, boolean isLastPage, int pageIndex, int dataLen,List<OrderListInfoEntry<OrderProductionInfoEntry>> result) {
                //设置TAB上的数字显示
                if (queryOrderState == 1){
                    // dataLen is stored as the badge count for the state-1 tab; posting the event
                    // hands the updated usrinfo to EventBus subscribers. State 3 is handled the
                    // same way below, and other states update nothing.
                    UserToken.usrinfo.order_state_1 = dataLen;
                    EventBus.getDefault().post(new UsrInfoChangeEvent(false, UserToken.usrinfo));
                }else if(queryOrderState == 3){
                    UserToken.usrinfo.order_state_3 = dataLen;
                    EventBus.getDefault().post(new UsrInfoChangeEvent(false,UserToken.usrinfo));
                }

                // The callback parameter shadows the field, so the field is qualified; the
                // server's page index becomes the base for the next pull-up.
                ProductionOrderActivity.this.pageIndex = pageIndex;
                orderAdapter.addItems(result);
                orderAdapter.notifyDataSetChanged();
                // On the last page pull-up is turned off. Otherwise both directions are enabled
                // and the footer label is set to the load-more text.
                if (isLastPage) {
                    lvOrder.setMode(Mode.PULL_FROM_START);
                } else {
                    lvOrder.setMode(Mode.BOTH);
                    lvOrder.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.PullToRefresh_LoadMore));
                }
            }

            @Override
            public void onServerErr() {
            }

            @Override
            public void onNetErr() {
            }
        });
    }

    /**
     * Posts the login key and order id. The call counts as successful when state is true, code is
     * 0 and list is a positive integer, for example {state: true, code: 0, list: 1}.
     */
    private void cancelOrder(int orderid, final int position) {
        // Stays up until either callback dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(context, R.string.Order_Cancel_Doing);
        RequestParams params = new RequestParams();
        params.addBodyParameter("loginkey", String.valueOf(UserToken.loginInfo.loginkey));
        params.addBodyParameter("id", String.valueOf(orderid));
        NetworkUtils.sendAsync(HttpMethod.POST, NetworkUtils.FLAG_ORDER_CANCEL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ViewHelper.letDialogDismiss(dialog);
                try {
                    PageModel<Integer> pageMode = new Gson().fromJson(responseInfo.result, new TypeToken<PageModel<Integer>>() {
                    }.getType());
                    if (pageMode.state && pageMode.code == 0 && pageMode.list != null && pageMode.list > 0) {
                        // position is the outer row index captured in OrderAdapter.setValue.
                        orderAdapter.getItems().remove(position);
                        orderAdapter.notifyDataSetChanged();

                        // The pending counter is lowered only when this screen lists state-1
                        // orders, which keeps the tab badge in step with the removed row.
                        if (queryOrderState == 1){
                            UserToken.usrinfo.order_state_1--;
                            EventBus.getDefault().post(new UsrInfoChangeEvent(false, UserToken.usrinfo));
                        }

                        ToastUtils.showGenericToast(context, R.string.Order_Cancel_Ok);
                    } else {
                        // The error text is looked up by name from the server code, so code 2 maps
                        // to "Order.Cancel.Err.2".
                        ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Order.Cancel.Err." + pageMode.code, "string"));
                    }
                } catch (Exception e) {
                    // A body that fails to parse, or a null model, lands here and shows the
                    // generic server-error toast.
                    e.printStackTrace();
                    ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Transport failures dismiss the dialog and report that the network is
                // unavailable.
                ViewHelper.letDialogDismiss(dialog);
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    /**
     * Builds the same request as cancelOrder but with delete-specific progress text, toasts and
     * error-resource prefix. On success it removes the adapter item at position - 1.
     */
    private void deleteOrder(int orderid, final int position) {
        final ProgressDialog dialog = ProgressDialog.show(context, R.string.Order_Del_Doing);
        RequestParams params = new RequestParams();
        params.addBodyParameter("loginkey", String.valueOf(UserToken.loginInfo.loginkey));
        params.addBodyParameter("id", String.valueOf(orderid));
        NetworkUtils.sendAsync(HttpMethod.POST, NetworkUtils.FLAG_ORDER_CANCEL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ViewHelper.letDialogDismiss(dialog);
                try {
                    PageModel<Integer> pageMode = new Gson().fromJson(responseInfo.result, new TypeToken<PageModel<Integer>>() {
                    }.getType());
                    if (pageMode.state && pageMode.code == 0 && pageMode.list != null && pageMode.list > 0) {
                        orderAdapter.removeAt(position - 1);
                        orderAdapter.notifyDataSetChanged();
                        ToastUtils.showGenericToast(context, R.string.Order_Del_Ok);
                    } else {
                        ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Order.Del.Err." + pageMode.code, "string"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ViewHelper.letDialogDismiss(dialog);
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    /**
     * Posts the login key and order id to the received-goods endpoint using the same success test
     * as cancelOrder. On success it removes the row and, when state-3 orders are listed, lowers
     * that counter.
     */
    private void receiveProductionInOrder(int orderid, final int position){
        final ProgressDialog dialog = ProgressDialog.show(context,R.string.Order_Receiving);
        RequestParams params = new RequestParams();
        params.addBodyParameter("loginkey", String.valueOf(UserToken.loginInfo.loginkey));
        params.addBodyParameter("id", String.valueOf(orderid));
        NetworkUtils.sendAsync(HttpMethod.POST, NetworkUtils.FLAG_ORDER_RECEIVED_GOODS, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ViewHelper.letDialogDismiss(dialog);
                try {
                    PageModel<Integer> pageMode = new Gson().fromJson(responseInfo.result, new TypeToken<PageModel<Integer>>() {
                    }.getType());
                    if (pageMode.state && pageMode.code == 0 && pageMode.list != null && pageMode.list > 0) {
                        orderAdapter.getItems().remove(position);
                        orderAdapter.notifyDataSetChanged();

                        if (queryOrderState == 3){
                            UserToken.usrinfo.order_state_3--;
                            EventBus.getDefault().post(new UsrInfoChangeEvent(false, UserToken.usrinfo));
                        }

                        ToastUtils.showGenericToast(context, R.string.Order_Receive_OK);
                    } else {
                        ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Order.Receive.Err." + pageMode.code, "string"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ViewHelper.letDialogDismiss(dialog);
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    /**
     * Binds one order per row: order number, total price, a nested goods list, and state-dependent
     * actions on the label, share and deliver views.
     */
    public class OrderAdapter extends BasicAdapter<OrderListInfoEntry<OrderProductionInfoEntry>> {

        /**
         * Child view ids, registered in initItemView and fetched again in every setValue.
         */
        private static final int orderNoId = R.id.listitem_productionOrder_txtOrderNo;
        private static final int orderStateId = R.id.listitem_productionOrder_txtOrderState;
        private static final int totalMoneyId = R.id.listitem_productionOrder_txtTotalMoney;
        private static final int lvProductionId = R.id.listitem_productionOrder_lvProduction;
        private static final int llShareTo = R.id.listitem_productionOrder_llShareTo;
        private static final int deliverId = R.id.listitem_ProductionOrder_txtDeliverOk;

        public OrderAdapter(Context context) {
            super(context, R.layout.listitem_production_order);
        }

        @Override
        public void initItemView(BasicAdapter<OrderListInfoEntry<OrderProductionInfoEntry>>.ViewHolder holder) {
            // Registering the ids on the holder lets setValue fetch each child by id on recycled
            // rows.
            holder.addChildView(orderNoId, orderStateId, totalMoneyId, lvProductionId, llShareTo, deliverId);
        }

        @Override
        public void setValue(BasicAdapter<OrderListInfoEntry<OrderProductionInfoEntry>>.ViewHolder holder, int position, final OrderListInfoEntry<OrderProductionInfoEntry> item) {
            ((TextView) holder.getChildView(orderNoId)).setText(getString(R.string.ProductionOrder_OrderNo, item.order_number));
            ((TextView) holder.getChildView(totalMoneyId)).setText(getString(R.string.ProductionOrder_TotalMoney, FormatUtils.formatPrice(item.total_price)));

            // Each bind creates a new nested adapter carrying this row's position, order id and
            // status, which its comment button uses later to route the result back.
            final InnerListView lvProduction = ((InnerListView) holder.getChildView(lvProductionId));
            lvProduction.setAdapter(new OrderProductionAdapter(context, position, item.id, item.status, item.goods));
            lvProduction.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                    // This position shadows the outer row index and counts goods within the order;
                    // the click opens the detail screen for that goods' gid.
                    OrderProductionInfoEntry productionInfo = (OrderProductionInfoEntry) lvProduction.getItemAtPosition(position);

                    Bundle data = new Bundle();
                    data.putInt("id", productionInfo.gid);
                    ActivityUtils.goForward(ProductionOrderActivity.this, ProductionDetailActivity.class,data, false);
                }
            });

            // One listener is shared by the state label, share view and deliver view, and it
            // branches on the clicked view's id.
            OnClickListener onclicklistener = new OnClickListener() {
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == orderStateId){
                        // The label carries this listener only in statuses 1 and 4, so only cancel
                        // and confirm-receipt can start from it.
                        switch (item.status) {
                            case 1:
                                cancelOrder(item.id, position);
                                break;
                            case 4:
                                receiveProductionInOrder(item.id, position);
                                break;
                        }
                    }else if (id == llShareTo){
                        // Shares the first goods' title and image; an order with no goods shares
                        // nothing.
                        List<OrderProductionInfoEntry> productionInfos = item.goods;
                        if (productionInfos != null && productionInfos.size() > 0) {
                            OrderProductionInfoEntry productionObj = productionInfos.get(0);
                            CommonUtils.shareToOthers(ProductionOrderActivity.this, getString(R.string.app_name),
                                    getString(R.string.ShareContent, productionObj.title), "http://www.market.example/" + productionObj.img);
                        }
                    }else if (id == deliverId){
                        // The deliver view is visible only in status 3, where it confirms receipt.
                        receiveProductionInOrder(item.id, position);
                    }
                }
            };

            View vShareTo = holder.getChildView(llShareTo);
            vShareTo.setOnClickListener(onclicklistener);

            View btnDeliverOk = holder.getChildView(deliverId);
            btnDeliverOk.setOnClickListener(onclicklistener);

            TextView txtState = (TextView) holder.getChildView(orderStateId);
            // Each case sets the label text and background, its listener, and the visibility of
            // both the share and deliver views, so a recycled row carries nothing over from its
            // last order. Statuses outside 1 to 6 change none of them.
            switch (item.status) {
                case 1:
                    txtState.setText("取消订单");
                    txtState.setBackgroundResource(R.drawable.shape_roundrect_blue);
                    txtState.setOnClickListener(onclicklistener);
                    vShareTo.setVisibility(View.GONE);
                    btnDeliverOk.setVisibility(View.GONE);
                    break;
                case 2://出库中
                    txtState.setText("出库中");
                    txtState.setBackgroundResource(R.drawable.shape_roundrect_blue);
                    // A null listener clears any click left on the label from a recycled row.
                    txtState.setOnClickListener(null);
                    vShareTo.setVisibility(View.GONE);
                    btnDeliverOk.setVisibility(View.GONE);
                    break;
                case 3://配送中
                    txtState.setText("配送中");
                    txtState.setBackgroundResource(R.drawable.shape_roundrect_blue);
                    txtState.setOnClickListener(null);
                    vShareTo.setVisibility(View.GONE);
                    // Status 3 is the only case that shows the deliver button.
                    btnDeliverOk.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    txtState.setText("确认收货");
                    txtState.setBackgroundResource(R.drawable.selector_roundrect_skyblue);
                    txtState.setOnClickListener(onclicklistener);
                    vShareTo.setVisibility(View.GONE);
                    btnDeliverOk.setVisibility(View.GONE);
                    break;
                case 5://已签收
                    txtState.setText("已签收");
                    txtState.setBackgroundResource(R.drawable.shape_roundrect_red);
                    txtState.setOnClickListener(null);
                    // Status 5 is the only case that shows the share view.
                    vShareTo.setVisibility(View.VISIBLE);
                    btnDeliverOk.setVisibility(View.GONE);
                    break;
                case 6://已取消
                    txtState.setText("订单已取消");
                    txtState.setBackgroundResource(R.drawable.shape_roundrect_red);
                    txtState.setOnClickListener(null);
                    vShareTo.setVisibility(View.GONE);
                    btnDeliverOk.setVisibility(View.GONE);
                    break;
            }
        }

    }

    /**
     * 订单中商品适配器
     */
    public class OrderProductionAdapter extends BasicAdapter<OrderProductionInfoEntry> {

        /**
         * Child view ids for one goods row, registered in initItemView.
         */
        private static final int proPicId = R.id.listitem_productionInOrder_imgPic;
        private static final int proNameId = R.id.listitem_productionInOrder_txtName;
        private static final int proPriceId = R.id.listitem_productionInOrder_txtPrice;
        private static final int proCountId = R.id.listitem_productionInOrder_txtCount;
        private static final int commentId = R.id.listitem_productionInOrder_txtComment;

        /**
         * The outer order row index, which is different from the goods position passed to
         * setValue.
         */
        private int position;
        private int orderid;
        /**
         * The order's status, which decides whether comment buttons appear.
         */
        private int orderStatus;

        public OrderProductionAdapter(Context context,int position,int orderid,int orderStatus, List<OrderProductionInfoEntry> productions) {
            // The order's goods list becomes this adapter's item list.
            super(context, R.layout.listitem_production_in_order, productions);
            this.orderStatus = orderStatus;
            this.orderid = orderid;
            this.position = position;
        }

        @Override
        public void initItemView(BasicAdapter<OrderProductionInfoEntry>.ViewHolder holder) {
            holder.addChildView(proPicId, proNameId, proPriceId, proCountId, commentId);
        }

        @Override
        public void setValue(BasicAdapter<OrderProductionInfoEntry>.ViewHolder holder, int position, final OrderProductionInfoEntry item) {
            // Loads the image from a fixed host plus item.img, showing the default no-picture
            // image while it loads and if it fails.
            Picasso.with(context).load("http://www.market.example/" + item.img).error(R.drawable.ic_default_nopic).placeholder(R.drawable.ic_default_nopic).into((RoundedImageView) holder.getChildView(proPicId));
            ((TextView) holder.getChildView(proNameId)).setText(item.title);
            ((TextView) holder.getChildView(proPriceId)).setText(getString(R.string.ProductionOrder_Price, FormatUtils.formatPrice(item.price)));
            ((TextView) holder.getChildView(proCountId)).setText(getString(R.string.ProductionOrder_Count, String.valueOf(item.num)));

            TextView txtComment = (TextView) holder.getChildView(commentId);
            // Comment buttons appear only for status 5 orders.
            txtComment.setVisibility(orderStatus == 5 ? View.VISIBLE:View.GONE);
            // A flag of 1 means already commented: grey text, transparent background and no
            // listener, so it cannot be tapped again.
            if (item.flag == 1){
                txtComment.setTextColor(getResources().getColor(R.color.gray));
                txtComment.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                txtComment.setText(R.string.Comment_HadComment);
                txtComment.setOnClickListener(null);
            }else{
                txtComment.setTextColor(getResources().getColor(R.color.white));
                txtComment.setBackgroundResource(R.drawable.selector_roundrect_purple);
                txtComment.setText(R.string.Comment_StartComment);
                txtComment.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle data = new Bundle();
                        data.putInt("orderid", orderid);
                        data.putInt("goodsid", item.gid);
                        // goodsPosition and orderPosition come back in onActivityResult and locate
                        // the entry whose flag is set.
                        data.putInt("goodsPosition", position);
                        data.putInt("orderPosition", OrderProductionAdapter.this.position);
                        // REQCODE_FOR_COMMENT is the code onActivityResult checks before it reads
                        // these extras.
                        ActivityUtils.goForward(ProductionOrderActivity.this, CommentEditActivity.class,ReqCode.REQCODE_FOR_COMMENT, data);
                    }
                });
            }
        }
    }

}
