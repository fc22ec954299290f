/*
 * Checks the cart screen reached from the user centre's first selector item: rows and their
 * selection totals, quantity editing, removing a row, clearing after a confirmation, and a list
 * the server rejects. openCart logs in and keeps the intent MainActivity started. It hands that
 * intent to reopen, which can open the screen again later. assertMoney compares the cart's
 * selected total with MainActivity's badges, which count every item in the cart, so changing only
 * the selection leaves the badges as they were.
 */
package com.ralmetix.hwmarket.ui.main;

import static com.ralmetix.hwmarket.ui.main.FragmentTrolleyTest.tap;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The cart screen opened from the user centre (HomeTrolleyActivity). */
public class HomeTrolleyActivityTest extends AppTestBase {

    private MainActivity main;
    /**
     * Kept so that reopen can start a new cart screen from the intent MainActivity issued.
     */
    private Intent cartIntent;
    private HomeTrolleyActivity trolley;
    private ListView list;

    /** Starts, logs in, and opens the cart from the user centre: 2 x goods 2, then 1 x goods 7. */
    private void openCart() {
        main = StartTest.start();
        login(main);
        click(main, R.id.pMain_txtUsercenter);
        click(main, R.id.fUserinfo_flSelectorItem1);
        cartIntent = opened(main, HomeTrolleyActivity.class);
        reopen();
        waitFor(() -> list.getChildCount() == 2);
    }

    private void reopen() {
        trolley = open(HomeTrolleyActivity.class, cartIntent);
        list = trolley.findViewById(R.id.pHomeTrolley_lvProduction);
        // The list is read only after the latest dialog has stopped showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void assertMoney(String selected, String badgeNum, String badgeMoney) {
        assertEquals(selected, text(trolley.getWindow().getDecorView(), R.id.pHomeTrolley_txtTotalMoney));
        // The badges are read from MainActivity's window, which stays alive behind the cart
        // screen.
        assertEquals(badgeNum, text(main.getWindow().getDecorView(), R.id.pMain_txtGoodsNum));
        assertEquals(badgeMoney, text(main.getWindow().getDecorView(), R.id.pMain_txtTotalMoney));
    }

    @Test
    public void showsTheRowsAllSelectedAndTheBadgeKeepsTheCents() {
        openCart();
        assertEquals("HW 黄油曲奇 400g", text(list.getChildAt(0), R.id.listitem_trolleyProduction_txtName));
        assertEquals("￥59.80", text(list.getChildAt(0), R.id.listitem_trolleyProduction_txtMoney));
        assertEquals("x1", text(list.getChildAt(1), R.id.listitem_trolleyProduction_txtCount));
        // 2 x 29.90 for goods 2 plus 49.90 for goods 7 gives 109.70.
        assertMoney("￥109.70", "3", "￥109.70");

        tap(list.getChildAt(1), R.id.listitem_trolleyProduction_cbCheck);
        // Unchecking row 1 removes 49.90 from the selected total only; the badges still count it.
        assertMoney("￥59.80", "3", "￥109.70");
        click(trolley, R.id.pHomeTrolley_txtSltAll);
        assertMoney("￥109.70", "3", "￥109.70");
        click(trolley, R.id.pHomeTrolley_txtSltAll);
        // Select-all toggles: the first tap selects every row again, the second leaves nothing
        // selected.
        assertMoney("￥0.00", "3", "￥109.70");
    }

    @Test
    public void changesARowsQuantity() {
        openCart();
        View row = list.getChildAt(0);
        tap(row, R.id.listitem_trolleyProduction_txtEdit);
        tap(row, R.id.listitem_trolleyProduction_imgDecrement);
        // From 2, the first decrement reaches 1 and the second keeps it there.
        tap(row, R.id.listitem_trolleyProduction_imgDecrement); // stops at 1
        assertEquals("1", text(row, R.id.listitem_trolleyProduction_txtNum));
        tap(row, R.id.listitem_trolleyProduction_imgIncrement);
        tap(row, R.id.listitem_trolleyProduction_imgIncrement);
        tap(row, R.id.listitem_trolleyProduction_txtCompelete);
        waitFor(() -> text(list.getChildAt(0), R.id.listitem_trolleyProduction_txtCount).equals("x3"));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.listitem_trolleyProduction_llNumInfo).getVisibility());
        // The row is now 3 x 29.90 = 89.70, and the cart is 89.70 + 49.90 = 139.60 over 4 items.
        assertEquals("￥89.70", text(list.getChildAt(0), R.id.listitem_trolleyProduction_txtMoney));
        assertMoney("￥139.60", "4", "￥139.60");
    }

    @Test
    public void removesARow() {
        openCart();
        tap(list.getChildAt(0), R.id.listitem_trolleyProduction_txtDel);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("HW 纯牛奶 250ml×12盒", text(list.getChildAt(0), R.id.listitem_trolleyProduction_txtName));
        // Only goods 7 is left: one item at 49.90.
        assertMoney("￥49.90", "1", "￥49.90");
    }

    @Test
    public void clearsTheCartAfterItsConfirmationAndThenShowsItEmpty() {
        openCart();
        click(trolley, R.id.header_generic_imgIcoRight);
        View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(str(R.string.homeTrolley_isSureClearTrolley), text(ask, R.id.dialog_messagebox_txtMessage));
        tap(ask, R.id.dialog_messagebox_txtCancel);
        // Cancelling the confirmation leaves both rows.
        assertEquals(2, list.getChildCount());

        click(trolley, R.id.header_generic_imgIcoRight);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_messagebox_txtOk);
        waitForToast(str(R.string.homeTrolley_ClearTrolley_Done));
        assertEquals(0, list.getChildCount());
        assertEquals(View.GONE, trolley.findViewById(R.id.pHomeTrolley_llBuyBoard).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pMain_txtGoodsNum).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pMain_txtTotalMoney).getVisibility());
        // With the cart empty, another tap on clear only reports that there is nothing to clear.
        click(trolley, R.id.header_generic_imgIcoRight);
        waitForToast(str(R.string.homeTrolley_noProduction2clear));

        reopen();
        assertEquals(0, list.getChildCount());
        // Reopening from the same intent reloads the now empty cart and shows the list's empty
        // view.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    @Test
    public void aRefusedListShowsItsMessageAndTheEmptyView() {
        openCart();
        // The key is swapped after the first load, so only the reopened screen's request carries
        // the rejected key and ends in the error toast.
        UserToken.loginInfo.loginkey = "expired";
        reopen();
        waitForToast(str(R.string.Trolley_List_Err_1001));
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }
}
