/*
 * Tests the address manage screen and provides the helpers that AddressEditActivityTest and
 * ReceiverAddressTest share: openManage, rows, rowText and markedDefault. The seeded account has
 * two addresses, 张三 as the default and then 李四. Rows are read as laid-out child views, so each
 * helper works only on rows that are showing. Deletion is checked with nothing ticked, one ticked
 * and all ticked, then against server refusals.
 */
package com.ralmetix.hwmarket.ui.usercenter.addr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My delivery addresses (AddressManageActivity). */
public class AddressManageActivityTest extends AppTestBase {

    /** Starts, logs in and opens "my addresses" from the user centre: 张三 (the default), then 李四. */
    static AddressManageActivity openManage() {
        MainActivity main = StartTest.start();
        login(main);
        click(main, R.id.pMain_txtUsercenter);
        click(main, R.id.fUserinfo_txtLvItem4);
        Intent next = opened(main, AddressManageActivity.class);
        AddressManageActivity manage = open(AddressManageActivity.class, next);
        // The wait for two rows makes sure the seeded list has loaded before any caller reads
        // rows.
        waitFor(() -> rows(manage).getChildCount() == 2);
        return manage;
    }

    /** The address list of the manage screen or of the order's picker (both use the same rows). */
    static ListView rows(Activity activity) {
        // ReceiverAddressActivity uses its own list id, and every other activity is taken to be
        // the manage screen.
        return activity.findViewById(activity instanceof ReceiverAddressActivity ? R.id.pReceiverAddress_lvAddress : R.id.pAddressManage_lvAddress);
    }

    static String rowText(Activity activity, int row, int id) {
        // getChildAt counts only views that are laid out, so row is a position among the visible
        // children.
        return text(rows(activity).getChildAt(row), id);
    }

    /** The default mark is a picture; other rows show an empty bitmap (no size). */
    static boolean markedDefault(Activity activity, int row) {
        Drawable mark = ((ImageView) rows(activity).getChildAt(row).findViewById(R.id.listitem_receiver_address_imgDefaultAddr)).getDrawable();
        // Non-default rows still hold a drawable, so a width of at least one pixel is what tells
        // the mark apart. A null drawable also counts as unmarked.
        return mark != null && mark.getIntrinsicWidth() > 0;
    }

    private static void tick(Activity activity, int row) {
        rows(activity).getChildAt(row).findViewById(R.id.listitem_receiver_address_cbCheck).performClick();
    }

    @Test
    public void listsMyAddressesWithTheDefaultMarked() {
        AddressManageActivity manage = openManage();
        assertEquals("张三", rowText(manage, 0, R.id.listitem_receiver_address_txtReceiver));
        assertEquals("13800000000", rowText(manage, 0, R.id.listitem_receiver_address_txtPhoneNumber));
        assertEquals("北京市朝阳区示例路 1 号 3 单元 501", rowText(manage, 0, R.id.listitem_receiver_address_txtAddress));
        assertTrue(markedDefault(manage, 0));
        assertEquals("李四", rowText(manage, 1, R.id.listitem_receiver_address_txtReceiver));
        assertFalse(markedDefault(manage, 1));
    }

    @Test
    public void deletesTheTickedAddressesAndReloads() {
        AddressManageActivity manage = openManage();
        // With nothing ticked no dialog is shown, so the latest dialog has to stay the same
        // object.
        Dialog last = ShadowDialog.getLatestDialog();
        click(manage, R.id.pAddressManager_txtDelAll); // nothing ticked: nothing happens
        assertSame(last, ShadowDialog.getLatestDialog());

        tick(manage, 1);
        click(manage, R.id.pAddressManager_txtDelAll);
        waitFor(() -> rows(manage).getChildCount() == 1);
        assertEquals("张三", rowText(manage, 0, R.id.listitem_receiver_address_txtReceiver));

        click(manage, R.id.pAddressManage_txtSelectAll);
        click(manage, R.id.pAddressManager_txtDelAll);
        // The wait also needs the dialog to have closed, so the deletion has fully ended before
        // the test finishes.
        waitFor(() -> rows(manage).getChildCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusalsFromTheServerShowTheirMessages() {
        AddressManageActivity manage = openManage();
        // With an unknown key the delete is refused with code 1001, and the two rows stay.
        UserToken.loginInfo.loginkey = "expired";
        tick(manage, 1);
        click(manage, R.id.pAddressManager_txtDelAll);
        waitForToast(str(R.string.DistributionAddr_Del_Err_1001));
        assertEquals(2, rows(manage).getChildCount());

        // Clearing the toasts means only the ones raised by the new screen are seen.
        ShadowToast.reset();
        AddressManageActivity again = open(AddressManageActivity.class);
        waitForToast(str(R.string.DistributionAddr_GetList_Err_1001));
        // The list query fails as well, and the fresh screen shows no rows.
        assertEquals(0, rows(again).getChildCount());
    }
}
