/*
 * Tests for the per-state order list, ProductionOrderActivity, reached by the extra "orderState",
 * from the user centre's selectors or from a home module. The helpers open the screen and wait
 * until the pull-to-refresh list holds the expected number of orders plus its one header row. Rows
 * are read as laid-out children, and each tap is followed by draining the main looper, so that
 * posted UI work has finished before anything is asserted. Tests change order states on the server
 * through server.setOrderStatus between loading and tapping, to check how the screen reacts to
 * states that changed behind it.
 */
package com.ralmetix.hwmarket.ui.usercenter.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** My orders by state (ProductionOrderActivity): the rows, pulls, cancel, confirm receipt and share. */
public class ProductionOrderTest extends AppTestBase {

    /** Opens the list with the extra the user centre passes and waits for that many orders. */
    public static ProductionOrderActivity openOrders(int state, int count) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductionOrderActivity.class).putExtra("orderState", state);
        // The count passed in excludes the header; waitForOrders adds it.
        return waitForOrders(open(ProductionOrderActivity.class, intent), count);
    }

    static ProductionOrderActivity waitForOrders(ProductionOrderActivity screen, int count) {
        // the inner list's one header row is counted by getCount()
        waitFor(() -> list(screen).getCount() == count + 1);
        // Idling the main looper lets the adapter's posted layout finish, so that getChildAt in
        // order and product finds the rows.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static ListView list(ProductionOrderActivity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.pProductionOrder_lvOrder)).getRefreshableView();
    }

    /** The on-screen row of order i. */
    public static View order(ProductionOrderActivity screen, int i) {
        // Child 0 is the header, so order i sits at child i + 1. Only laid-out children exist, so
        // this is meant for rows visible on screen.
        return list(screen).getChildAt(i + 1);
    }

    /** The row of product i inside an order's row. */
    public static View product(View order, int i) {
        // Each order row holds its own inner ListView of products, indexed from 0 with no header.
        return ((ListView) order.findViewById(R.id.listitem_productionOrder_lvProduction)).getChildAt(i);
    }

    static void tap(View parent, int id) {
        // The assert fails the test when the view has no click listener, rather than letting the
        // tap pass silently.
        assertTrue(parent.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ordersByStateFromTheUserCentreAndTheHomeModule() {
        MainActivity main = open(MainActivity.class);
        login(main);
        GridView modules = main.findViewById(R.id.fHome_innerGvCategory);
        // Home module 2 opens the in-delivery list, which the seed fills with two orders.
        modules.performItemClick(modules.getChildAt(2), 2, 2);
        ProductionOrderActivity delivery = waitForOrders(open(ProductionOrderActivity.class, nextStarted(main)), 2);
        assertEquals(str(R.string.ProductionOrder_Title3), text(delivery, R.id.header_generic_txtTitle));
        // In this list the state label doubles as an action: it reads "confirm receipt" on order
        // 3, while order 2 shows its delivery state and a separate received button.
        assertEquals("确认收货", text(order(delivery, 0), R.id.listitem_productionOrder_txtOrderState));
        assertEquals("配送中", text(order(delivery, 1), R.id.listitem_productionOrder_txtOrderState));
        assertEquals(View.VISIBLE, order(delivery, 1).findViewById(R.id.listitem_ProductionOrder_txtDeliverOk).getVisibility());

        // Order 2 is moved to status 2 on the server, and the delivery list reached from the user
        // centre then shows the new label, which proves that the labels come from the server's
        // state.
        server.setOrderStatus(2, 2);
        click(main, R.id.pMain_txtUsercenter);
        click(main, R.id.fUserinfo_flSelectorItem3);
        assertEquals("出库中", text(order(waitForOrders(open(ProductionOrderActivity.class, nextStarted(main)), 2), 1),
                R.id.listitem_productionOrder_txtOrderState));

        // User centre item 2 opens the awaiting-payment list, whose only order carries a cancel
        // action as its label.
        click(main, R.id.fUserinfo_flSelectorItem2);
        ProductionOrderActivity toPay = waitForOrders(open(ProductionOrderActivity.class, nextStarted(main)), 1);
        assertEquals(str(R.string.ProductionOrder_Title1), text(toPay, R.id.header_generic_txtTitle));
        View row = order(toPay, 0);
        assertEquals(str(R.string.ProductionOrder_OrderNo, "20240520083000001"), text(row, R.id.listitem_productionOrder_txtOrderNo));
        assertEquals(str(R.string.ProductionOrder_TotalMoney, "44.30"), text(row, R.id.listitem_productionOrder_txtTotalMoney));
        assertEquals("取消订单", text(row, R.id.listitem_productionOrder_txtOrderState));
        assertEquals("HW 海苔脆片 48g", text(product(row, 0), R.id.listitem_productionInOrder_txtName));
        assertEquals(str(R.string.ProductionOrder_Count, "2"), text(product(row, 0), R.id.listitem_productionInOrder_txtCount));

        // Item 4 opens the received list. It offers sharing, and each product shows whether it has
        // been commented on: product 0 has been, product 1 has not.
        click(main, R.id.fUserinfo_flSelectorItem4);
        ProductionOrderActivity received = waitForOrders(open(ProductionOrderActivity.class, nextStarted(main)), 1);
        row = order(received, 0);
        assertEquals("已签收", text(row, R.id.listitem_productionOrder_txtOrderState));
        assertEquals(View.VISIBLE, row.findViewById(R.id.listitem_productionOrder_llShareTo).getVisibility());
        assertEquals(str(R.string.Comment_HadComment), text(product(row, 0), R.id.listitem_productionInOrder_txtComment));
        assertEquals(str(R.string.Comment_StartComment), text(product(row, 1), R.id.listitem_productionInOrder_txtComment));
    }

    @Test
    public void pullDownReloadsAndPullUpLoadsTheNextPage() throws Exception {
        login(open(LoginActivity.class));
        for (int i = 0; i < 10; i++) {
            // Ten orders of product 8 are placed through the API. With the seed's own unpaid order
            // this makes 11, one more than the first page of 10.
            api(NetworkUtils.FLAG_ORDER_PLACEORDER, "goods", "[{\"gid\":8,\"num\":2}]", "address", "{\"id\":1}", "msg", "", "score", "0", "wallet", "0");
        }
        ProductionOrderActivity screen = openOrders(1, 10);
        PullToRefreshListView lv = screen.findViewById(R.id.pProductionOrder_lvOrder);
        assertEquals(Mode.BOTH, lv.getMode());
        // Pulling from the end loads page 2, giving 11 orders plus the header, which is 12. With
        // nothing left to load, the list then only allows pulling from the start.
        pull(lv, false);
        waitFor(() -> list(screen).getCount() == 12);
        assertEquals(Mode.PULL_FROM_START, lv.getMode());

        // Once order 1 is paid it leaves this state, so a reload from page 1 returns 10 orders,
        // which is 11 with the header. The mode stays PULL_FROM_START even though the page is
        // exactly full.
        server.setOrderStatus(1, 2);
        pull(lv, true);
        waitFor(() -> list(screen).getCount() == 11);
        assertEquals(Mode.PULL_FROM_START, lv.getMode());
    }

    @Test
    public void aRefusedListShowsTheServersMessage() {
        login(open(LoginActivity.class));
        // The server refuses the stored login key, and the screen must show the refusal's 1001
        // message.
        UserToken.loginInfo.loginkey = "expired";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductionOrderActivity.class).putExtra("orderState", 1);
        open(ProductionOrderActivity.class, intent);
        waitForToast(str(R.string.Order_GetList_Err_1001));
    }

    @Test
    public void cancelsAnOrderAwaitingPayment() throws Exception {
        login(open(LoginActivity.class));
        ProductionOrderActivity screen = openOrders(1, 1);
        // Tapping the awaiting-payment row's state label cancels the order. After that only the
        // header is left, the user's count of unpaid orders drops to 0, and order 1 appears in the
        // state 6 list.
        tap(order(screen, 0), R.id.listitem_productionOrder_txtOrderState);
        waitForToast(str(R.string.Order_Cancel_Ok));
        assertEquals(1, list(screen).getCount());
        assertEquals(0, UserToken.usrinfo.order_state_1);
        assertEquals(1, api(NetworkUtils.FLAG_ORDER_GET_LIST, "state", "6").getAsJsonArray("list").get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void cancelOfAnOrderPaidMeanwhileIsRefused() {
        login(open(LoginActivity.class));
        ProductionOrderActivity screen = openOrders(1, 1);
        // The server marks order 1 as paid after the list has loaded, so the screen still offers
        // cancel. The server refuses with 2105, and the row is kept: one order plus the header.
        server.setOrderStatus(1, 2);
        tap(order(screen, 0), R.id.listitem_productionOrder_txtOrderState);
        waitForToast(str(R.string.Order_Cancel_Err_2105));
        assertEquals(2, list(screen).getCount());
    }

    @Test
    public void confirmsReceiptOfAnOrderInDeliveryAndIsRefusedOneReceivedMeanwhile() throws Exception {
        login(open(LoginActivity.class));
        ProductionOrderActivity screen = openOrders(3, 2);
        // row 1 is order 2, in delivery: its received button
        tap(order(screen, 1), R.id.listitem_ProductionOrder_txtDeliverOk);
        waitForToast(str(R.string.Order_Receive_OK));
        // The confirmed order drops out of the delivery list, leaving order 3 and the header. The
        // delivery count falls to 1, and the received list now holds two orders: the seed's one
        // and order 2.
        waitFor(() -> list(screen).getCount() == 2);
        assertEquals(1, UserToken.usrinfo.order_state_3);
        assertEquals(2, api(NetworkUtils.FLAG_ORDER_GET_LIST, "state", "5").get("row_count").getAsInt());

        // row 0 is order 3, delivered: its state label; the server had it received meanwhile
        server.setOrderStatus(3, 5);
        tap(order(screen, 0), R.id.listitem_productionOrder_txtOrderState);
        waitForToast(str(R.string.Order_Receive_Err_2105));
        assertEquals(2, list(screen).getCount());
    }

    @Test
    public void sharesAReceivedOrdersFirstProductThroughTheShareSheet() {
        login(open(LoginActivity.class));
        // State 5 lists the one received order. Its share tap must start a chooser that wraps an
        // ACTION_SEND.
        ProductionOrderActivity screen = openOrders(5, 1);
        tap(order(screen, 0), R.id.listitem_productionOrder_llShareTo);
        Intent chooser = nextStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text contains the share wording with the first product's name, followed by
        // that product's image address.
        assertTrue(shared, shared.contains(str(R.string.ShareContent, "HW 每日坚果 25g×7袋")));
        assertTrue(shared, shared.contains("http://www.market.example/uploads/goods/1_1.png"));
    }
}
