/*
 * Tests the cart tab against the test server's seeded cart. openCart must run first in each test,
 * because it sets main, cart and list, which every helper uses. The list's child 0 is the
 * pull-to-refresh header, so row(i) is child i + 1. assertMoney checks the cart's total for the
 * selected rows together with the count and money badges on the main screen. reopenCart reloads
 * the cart, so it shows which changes the server kept.
 */
package com.ralmetix.hwmarket.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart on MainActivity's Cart tab (FragmentTrolley). */
public class FragmentTrolleyTest extends AppTestBase {

    private MainActivity main;
    private View cart;
    private ListView list;

    /** Starts, logs in and opens the Cart tab: the seed's lines, newest first, are 2 x goods 2 and 1 x goods 7. */
    private void openCart() {
        main = StartTest.start();
        login(main);
        click(main, R.id.pMain_txtCart);
        // The cart's views are reached through the root view of the fragment found by its tag.
        cart = main.getSupportFragmentManager().findFragmentByTag(FragmentTrolley.TAG).getView();
        list = ((PullToRefreshListView) cart.findViewById(R.id.pHomeTrolley_lvProduction)).getRefreshableView();
        // Three laid-out children means the header plus both rows are present.
        waitFor(() -> list.getChildCount() == 3); // the list's header and two rows
    }

    /** Leaves the tab and comes back, which reloads the cart from the server. */
    private void reopenCart() {
        click(main, R.id.pMain_txtHome);
        click(main, R.id.pMain_txtCart);
        // The reload is treated as finished once the latest dialog has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private View row(int i) {
        // The offset of one skips the header.
        return list.getChildAt(i + 1);
    }

    static void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idling runs the main-looper work the tap posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertMoney(String selected, String badgeNum, String badgeMoney) {
        assertEquals(selected, text(cart, R.id.pHomeTrolley_txtTotalMoney));
        // The badges belong to the main screen's window, not to the cart fragment.
        assertEquals(badgeNum, text(main.getWindow().getDecorView(), R.id.pMain_txtGoodsNum));
        assertEquals(badgeMoney, text(main.getWindow().getDecorView(), R.id.pMain_txtTotalMoney));
    }

    @Test
    public void showsTheRowsAllSelectedAndTheBadgeKeepsTheCents() {
        openCart();
        assertEquals("HW 黄油曲奇 400g", text(row(0), R.id.listitem_trolleyProduction_txtName));
        assertEquals("x2", text(row(0), R.id.listitem_trolleyProduction_txtCount));
        assertEquals("￥59.80", text(row(0), R.id.listitem_trolleyProduction_txtMoney));
        assertEquals("HW 纯牛奶 250ml×12盒", text(row(1), R.id.listitem_trolleyProduction_txtName));
        // With both rows selected, 59.80 + 49.90 = 109.70, so the selected total and the badge
        // money agree.
        assertMoney("￥109.70", "3", "￥109.70");

        tap(row(0), R.id.listitem_trolleyProduction_cbCheck);
        // Unchecking row 0 gives 109.70 - 59.80 = 49.90, while the badges keep the whole cart.
        assertMoney("￥49.90", "3", "￥109.70");
        // The first select-all press selects every row, and the second press clears every row,
        // which gives 0.00.
        click(main, R.id.pHomeTrolley_txtSltAll);
        assertMoney("￥109.70", "3", "￥109.70");
        click(main, R.id.pHomeTrolley_txtSltAll);
        assertMoney("￥0.00", "3", "￥109.70");
    }

    @Test
    public void changesARowsQuantity() {
        openCart();
        View numBoard = row(0).findViewById(R.id.listitem_trolleyProduction_llNumInfo);
        tap(row(0), R.id.listitem_trolleyProduction_txtEdit);
        assertEquals(View.VISIBLE, numBoard.getVisibility());
        tap(row(0), R.id.listitem_trolleyProduction_imgDecrement);
        // Starting from 2, the first decrement gives 1 and the second leaves it at 1.
        tap(row(0), R.id.listitem_trolleyProduction_imgDecrement); // stops at 1
        assertEquals("1", text(row(0), R.id.listitem_trolleyProduction_txtNum));
        // Four increments raise 1 to 5.
        for (int i = 0; i < 4; i++) {
            tap(row(0), R.id.listitem_trolleyProduction_imgIncrement);
        }
        tap(row(0), R.id.listitem_trolleyProduction_txtCompelete);
        // The row's count changes only after the server confirms, so the test waits for it.
        waitFor(() -> text(row(0), R.id.listitem_trolleyProduction_txtCount).equals("x5"));
        assertEquals(View.GONE, numBoard.getVisibility());
        // The unit price is 59.80 / 2 = 29.90, so 5 pieces cost 149.50.
        assertEquals("￥149.50", text(row(0), R.id.listitem_trolleyProduction_txtMoney));
        // 149.50 + 49.90 = 199.40, and the badge count is 5 + 1 = 6.
        assertMoney("￥199.40", "6", "￥199.40");

        reopenCart();
        // The new quantity survives a reload from the server.
        assertEquals("x5", text(row(0), R.id.listitem_trolleyProduction_txtCount));
    }

    @Test
    public void removesARow() {
        openCart();
        // Deleting the milk row (49.90) leaves 59.80 and 2 pieces.
        tap(row(1), R.id.listitem_trolleyProduction_txtDel);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("HW 黄油曲奇 400g", text(row(0), R.id.listitem_trolleyProduction_txtName));
        assertMoney("￥59.80", "2", "￥59.80");

        reopenCart();
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void clearsTheCartAfterItsConfirmation() {
        openCart();
        click(main, R.id.header_generic_imgIcoRight);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.homeTrolley_isSureClearTrolley), text(ask.getWindow().getDecorView(), R.id.dialog_messagebox_txtMessage));
        tap(ask.getWindow().getDecorView(), R.id.dialog_messagebox_txtCancel);
        // Cancel leaves the header and both rows.
        assertEquals(3, list.getChildCount());

        click(main, R.id.header_generic_imgIcoRight);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_messagebox_txtOk);
        waitForToast(str(R.string.homeTrolley_ClearTrolley_Done));
        // Only the header is left; the empty view shows and both badges hide.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pMain_txtGoodsNum).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pMain_txtTotalMoney).getVisibility());

        // With the cart empty, the clear button shows a toast and no new dialog, so the latest
        // dialog stays the same object.
        Dialog last = ShadowDialog.getLatestDialog();
        click(main, R.id.header_generic_imgIcoRight);
        waitForToast(str(R.string.homeTrolley_noProduction2clear));
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverRefusalsLeaveTheCartAsItWas() {
        openCart();
        tap(row(0), R.id.listitem_trolleyProduction_txtEdit);
        // 2 + 79 = 81 asks for one more piece than the stock holds, so the server refuses the
        // change, the row keeps x2, and the number board closes.
        for (int i = 0; i < 79; i++) { // goods 2 has 80 in stock
            tap(row(0), R.id.listitem_trolleyProduction_imgIncrement);
        }
        tap(row(0), R.id.listitem_trolleyProduction_txtCompelete);
        waitForToast(str(R.string.Trolley_UpdateNum_Err_1902));
        assertEquals("x2", text(row(0), R.id.listitem_trolleyProduction_txtCount));
        assertEquals(View.GONE, row(0).findViewById(R.id.listitem_trolleyProduction_llNumInfo).getVisibility());

        // Replacing the login key makes the server refuse both the delete and the clear with error
        // 1001.
        UserToken.loginInfo.loginkey = "expired";
        tap(row(1), R.id.listitem_trolleyProduction_txtDel);
        waitForToast(str(R.string.Trolley_Del_Err_1001));
        // Clearing the recorded toasts means the clear's refusal is checked on its own.
        ShadowToast.reset();
        click(main, R.id.header_generic_imgIcoRight);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_messagebox_txtOk);
        waitForToast(str(R.string.Trolley_Clear_Err_1001));
        // After both refusals, the header and both rows are still there and the totals are
        // unchanged.
        assertEquals(3, list.getChildCount());
        assertMoney("￥109.70", "3", "￥109.70");
    }
}
