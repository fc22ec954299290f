/*
 * Tests for ConfirmOrderActivity, run under Robolectric against the test server that AppTestBase
 * sets up. Each test logs in and reaches the confirm page, either through the real cart or product
 * page or directly with the extras the cart would pass. It then types into the points, wallet and
 * message fields and clicks confirm. The server's order list is read back through api to check
 * what was stored. The helpers share Robolectric's global "latest dialog" and "latest toast", so
 * each assertion reads whichever dialog or toast was raised last.
 */
package com.ralmetix.hwmarket.ui.usercenter.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.dialog.MessageDialog;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.dialog.SingleChoiceListDialog;
import com.ralmetix.hwmarket.assembly.widget.BadageView;
import com.ralmetix.hwmarket.data.entry.TrolleyProductionInfoEntry;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Placing an order (ConfirmOrderActivity) from the cart or from a product page, and its payment-method dialog. */
public class ConfirmOrderTest extends AppTestBase {

    /** Opens the confirm page with the extras the cart passes for one line and waits for its address query. */
    public static ConfirmOrderActivity openFromCart(int gid, int num, float price) {
        // The cart passes one parcelable line per ticked product under "goods", plus the
        // precomputed total under "totalMoney". A line needs only gid, num and hw_price here; for
        // example gid 3, num 1 and price 25.8 give a total of 25.8.
        TrolleyProductionInfoEntry line = new TrolleyProductionInfoEntry();
        line.gid = gid;
        line.num = num;
        line.hw_price = price;
        ArrayList<TrolleyProductionInfoEntry> goods = new ArrayList<>();
        goods.add(line);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmOrderActivity.class)
                .putParcelableArrayListExtra("goods", goods).putExtra("totalMoney", price * num);
        ConfirmOrderActivity confirm = open(ConfirmOrderActivity.class, intent);
        // While the address query runs, the latest dialog is a ProgressDialog that is showing. The
        // wait also ends when another dialog takes its place, such as the missing-address
        // MessageDialog, which is why that test can still use this helper.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return confirm;
    }

    /** The message of the message dialog on screen, or null. */
    public static String dialogMessage() {
        // This returns null when the latest dialog is of another kind or has been dismissed, so
        // assertNull after a button click proves that the message box closed.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MessageDialog && d.isShowing()
                ? ((TextView) d.findViewById(R.id.dialog_messagebox_txtMessage)).getText().toString() : null;
    }

    /** The newest order awaiting payment, as the server keeps it. */
    static JsonObject newestOrder() throws Exception {
        // State "1" is the awaiting-payment list. Taking element 0 of the first page relies on the
        // server listing newest first, and it throws when the list is empty.
        return api(NetworkUtils.FLAG_ORDER_GET_LIST, "state", "1", "page", "1", "pagesize", "10").getAsJsonArray("list").get(0).getAsJsonObject();
    }

    @Test
    public void ordersTheCartsSelectedRowsWithPointsWalletAndAMessage() throws Exception {
        // The path runs through the real UI: log in, check the user centre's to-pay badge, order
        // from the cart, and then check that the badge, the points and the cart all changed.
        MainActivity main = open(MainActivity.class);
        login(main);
        click(main, R.id.pMain_txtUsercenter);
        BadageView toPay = main.findViewById(R.id.fUserinfo_bvSend2Other);
        // The seed has one order awaiting payment, so the badge must go from 1 to 2 after this
        // order.
        waitFor(() -> toPay.getNum() == 1);
        click(main, R.id.pMain_txtCart);
        ListView rows = ((PullToRefreshListView) main.findViewById(R.id.pHomeTrolley_lvProduction)).getRefreshableView();
        // The three children are the list's header plus the two cart lines, so child 1 is the
        // first product, the cookies.
        waitFor(() -> rows.getChildCount() == 3);
        // untick the cookies (2 x 29.90): only the milk (1 x 49.90) is ordered
        rows.getChildAt(1).findViewById(R.id.listitem_trolleyProduction_cbCheck).performClick();
        assertEquals("￥49.90", text(main, R.id.pHomeTrolley_txtTotalMoney));
        click(main, R.id.pHomeTrolley_txtPlaceOrder);

        // The intent the cart started is replayed, so the confirm page gets exactly the goods the
        // cart chose.
        ConfirmOrderActivity confirm = open(ConfirmOrderActivity.class, nextStarted(main));
        // The receiver text appears only after the default address has loaded, so it marks the end
        // of the page's startup queries.
        waitFor(() -> text(confirm, R.id.pConfirmOrder_txtReceiver).equals(str(R.string.ConfirmOrder_Receiver, "张三")));
        assertEquals("￥49.90", text(confirm, R.id.pConfirmOrder_txtTotalMoney));
        assertEquals("1500", text(confirm, R.id.pConfirmOrder_txtMyScore));
        type(confirm, R.id.pConfirmOrder_etMyScore, "100");
        type(confirm, R.id.pConfirmOrder_etMyWallet, "10");
        type(confirm, R.id.pConfirmOrder_etMessage2Saler, "请放门口");
        // Worked: 49.90 minus 10 from the wallet minus 1.00 for the 100 points gives 38.90, so 100
        // points count as one unit of money.
        assertEquals("￥38.90", text(confirm, R.id.pConfirmOrder_txtPayMoney));
        click(confirm, R.id.pConfirmOrder_txtConfirm);

        waitForToast(str(R.string.Order_placeOrder_Operator_OK));
        assertTrue(confirm.isFinishing());
        assertEquals(2, toPay.getNum());
        // The 100 points spent come off the 1500, leaving 1400.
        assertEquals(str(R.string.userinfo_score, 1400), text(main, R.id.fUserinfo_txtScore));
        assertEquals("2", text(main, R.id.pMain_txtGoodsNum));
        // back on the Cart tab only the unticked cookies are left
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("￥59.80", text(main, R.id.pHomeTrolley_txtTotalMoney));
        // The server must have stored only the milk (gid 7), the payable amount after both
        // deductions, and the buyer's message.
        JsonObject order = newestOrder();
        assertEquals(1, order.getAsJsonArray("goods").size());
        assertEquals(7, order.getAsJsonArray("goods").get(0).getAsJsonObject().get("gid").getAsInt());
        assertEquals(38.9, order.get("cost").getAsDouble(), 0.001);
        assertEquals("请放门口", order.get("message").getAsString());
    }

    @Test
    public void buysAProductNowInTheChosenQuantityOnceLoggedIn() throws Exception {
        MainActivity main = open(MainActivity.class);
        // Product 4 is opened as the detail page's "id" extra, the way a product row would open
        // it.
        Intent intent = new Intent(main, ProductionDetailActivity.class).putExtra("id", 4);
        ProductionDetailActivity page = open(ProductionDetailActivity.class, intent);
        waitFor(() -> text(page, R.id.pProductionDetail_txtName).equals("HW 海苔脆片 48g"));
        // While logged out, "buy now" must send the user to the login screen instead of the
        // confirm page.
        click(page, R.id.pProductionDetail_txtBuyNow);
        assertEquals(LoginActivity.class.getName(), nextStarted(page).getComponent().getClassName());

        login(main);
        // Two increments raise the quantity from 1 to 3, and the confirm total of 38.70 is three
        // times the unit price of 12.90.
        click(page, R.id.pProductionDetail_imgIncrement);
        click(page, R.id.pProductionDetail_imgIncrement);
        click(page, R.id.pProductionDetail_txtBuyNow);

        ConfirmOrderActivity confirm = open(ConfirmOrderActivity.class, nextStarted(page));
        waitFor(() -> text(confirm, R.id.pConfirmOrder_txtReceiver).equals(str(R.string.ConfirmOrder_Receiver, "张三")));
        assertEquals("￥38.70", text(confirm, R.id.pConfirmOrder_txtTotalMoney));
        click(confirm, R.id.pConfirmOrder_txtConfirm);

        waitForToast(str(R.string.Order_placeOrder_Operator_OK));
        assertTrue(confirm.isFinishing());
        assertEquals("3", text(main, R.id.pMain_txtGoodsNum));
        JsonObject line = newestOrder().getAsJsonArray("goods").get(0).getAsJsonObject();
        assertEquals(4, line.get("gid").getAsInt());
        // The stored line keeps the chosen quantity, not just the product.
        assertEquals(3, line.get("num").getAsInt());
    }

    @Test
    public void checksTheMinimumTotalThePointsAndTheWallet() {
        login(open(LoginActivity.class));
        // A 25.80 order is below the minimum total, so confirm raises the alert instead of placing
        // it; OK closes the alert and the page stays open.
        ConfirmOrderActivity cheap = openFromCart(3, 1, 25.8f);
        click(cheap, R.id.pConfirmOrder_txtConfirm);
        assertEquals(str(R.string.ConfirmOrder_AlertMessage), dialogMessage());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_messagebox_txtOk).performClick());
        assertNull(dialogMessage());
        assertFalse(cheap.isFinishing());

        ConfirmOrderActivity confirm = openFromCart(7, 1, 49.9f);
        // 2000 points is more than the 1500 the seed user holds, so typing it raises the points
        // error toast at once.
        type(confirm, R.id.pConfirmOrder_etMyScore, "2000");
        assertEquals(str(R.string.ConfirmOrder_ScoreIsErr), ShadowToast.getTextOfLatestToast());
        type(confirm, R.id.pConfirmOrder_etMyScore, "");
        // The points field is cleared first so that only the wallet check can fire; 300 exceeds
        // the wallet and also exceeds the 49.90 total.
        type(confirm, R.id.pConfirmOrder_etMyWallet, "300");
        assertEquals(str(R.string.ConfirmOrder_WalletIsErr), ShadowToast.getTextOfLatestToast());
        // The reset makes the next assertion read only the toast raised by the confirm click.
        ShadowToast.reset();
        // the payable amount is negative: the points check, made first, refuses it
        click(confirm, R.id.pConfirmOrder_txtConfirm);
        assertEquals(str(R.string.ConfirmOrder_ScoreIsErr), ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void withoutADefaultAddressItAsksAgainAtConfirm() throws Exception {
        login(open(LoginActivity.class));
        // Deleting addresses 1 and 2 leaves the seed user with no address, so the confirm page
        // cannot find a default one.
        api(NetworkUtils.FLAG_DISTRIBUTION_ADDR_DEL, "id", "[1,2]");
        ConfirmOrderActivity confirm = openFromCart(7, 1, 49.9f);
        // The prompt comes up during opening, so openFromCart's wait for the progress dialog has
        // already ended.
        assertEquals(str(R.string.ConfirmOrder_NoDefaultAddr), dialogMessage());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_messagebox_txtCancel).performClick());
        assertNull(dialogMessage());

        click(confirm, R.id.pConfirmOrder_txtConfirm); // no order without an address
        assertEquals(str(R.string.ConfirmOrder_NoDefaultAddr), dialogMessage());
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void thePaymentMethodDialogListsThePayWaysAndThePickedOneReachesThePage() {
        login(open(LoginActivity.class));
        ConfirmOrderActivity confirm = openFromCart(7, 1, 49.9f);
        // The pay-way text is blanked so that the final assertion can only pass if the dialog's
        // choice was written back.
        type(confirm, R.id.pConfirmOrder_txtPayWay, "");
        click(confirm, R.id.pConfirmOrder_llPayWay);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SingleChoiceListDialog && dialog.isShowing());
        ListView rows = dialog.findViewById(R.id.dialog_singleChoiceList_lvPayway);
        String[] payWays = confirm.getResources().getStringArray(R.array.PayWays);
        int last = payWays.length - 1;
        assertEquals(payWays.length, rows.getCount());
        // The row is built fresh from the adapter rather than taken from laid-out children, so it
        // works for the last entry whether or not it is on screen.
        assertEquals(payWays[last], ((TextView) rows.getAdapter().getView(last, null, rows)).getText().toString());
        // A click on position last with no view selects the last pay way; the OK button then has
        // to close the dialog and copy that way to the page.
        rows.performItemClick(null, last, 0);
        assertTrue(dialog.findViewById(R.id.dialog_singleChoiceList_txtOk).performClick());
        assertFalse(dialog.isShowing());
        assertEquals(payWays[last], text(confirm, R.id.pConfirmOrder_txtPayWay));
    }
}
