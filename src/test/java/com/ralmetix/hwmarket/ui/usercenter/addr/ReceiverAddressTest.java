/*
 * Tests the address picker that the order confirmation screen opens. It covers picking an address,
 * opening address management from the picker and getting its list back, and a failed query.
 * Results travel by hand: each started intent is taken from
 * shadowOf(...).getNextStartedActivityForResult(), and the finished screen's result code and
 * intent are passed back through receiveResult. The order screen comes from
 * ConfirmOrderTest.openFromCart.
 */
package com.ralmetix.hwmarket.ui.usercenter.addr;

import static com.ralmetix.hwmarket.ui.usercenter.order.ConfirmOrderTest.openFromCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.usercenter.order.ConfirmOrderActivity;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Picking the order's delivery address (ReceiverAddressActivity) and its link to address management. */
public class ReceiverAddressTest extends AppTestBase {

    @Test
    public void picksTheOrdersAddressFromTheListAddressManagementHandsBack() throws Exception {
        login(open(LoginActivity.class));
        ConfirmOrderActivity confirm = openFromCart(7, 1, 49.9f);
        click(confirm, R.id.pConfirmOrder_llReceiverAddr);
        IntentForResult pick = shadowOf(confirm).getNextStartedActivityForResult();
        // The picker is started for result with request code 4, and address management with code
        // 8.
        assertEquals(4, pick.requestCode);
        ReceiverAddressActivity picker = open(ReceiverAddressActivity.class, pick.intent);
        ListView rows = picker.findViewById(R.id.pReceiverAddress_lvAddress);
        waitFor(() -> rows.getCount() == 2);

        // meanwhile a third address exists; address management lists it and hands its list back
        api(NetworkUtils.FLAG_DISTRIBUTION_ADDR_ADD_UPDATE, "name", "王五", "addr", "广州市天河区样例路 6 号", "phone", "13700000002", "dft", "0");
        click(picker, R.id.pReceiverAddress_txtManage);
        IntentForResult manage = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(8, manage.requestCode);
        AddressManageActivity manager = open(AddressManageActivity.class, manage.intent);
        ListView managed = manager.findViewById(R.id.pAddressManage_lvAddress);
        waitFor(() -> managed.getCount() == 3);
        // Going back from management sets its result. receiveResult passes that result to the
        // picker, which then shows three rows.
        click(manager, R.id.pAddressManage_imgBack);
        shadowOf(picker).receiveResult(manage.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        waitFor(() -> rows.getChildCount() == 3);

        // the default comes first, then the newest: 王五 is row 1
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Picking a row finishes the picker. Passing its result to the confirm screen fills in the
        // receiver, phone and address.
        assertTrue(picker.isFinishing());
        shadowOf(confirm).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(str(R.string.ConfirmOrder_Receiver, "王五"), text(confirm, R.id.pConfirmOrder_txtReceiver));
        assertEquals("13700000002", text(confirm, R.id.pConfirmOrder_txtPhoneNumber));
        assertEquals(str(R.string.ConfirmOrder_ReceiverAddr, "广州市天河区样例路 6 号"), text(confirm, R.id.pConfirmOrder_txtReceiverAddr));
    }

    @Test
    public void addressesAllDeletedInManagementLeaveThePicker() {
        login(open(LoginActivity.class));
        ReceiverAddressActivity picker = open(ReceiverAddressActivity.class);
        ListView rows = picker.findViewById(R.id.pReceiverAddress_lvAddress);
        waitFor(() -> rows.getCount() == 2);
        click(picker, R.id.pReceiverAddress_txtManage);
        IntentForResult manage = shadowOf(picker).getNextStartedActivityForResult();
        AddressManageActivity manager = open(AddressManageActivity.class, manage.intent);
        ListView managed = manager.findViewById(R.id.pAddressManage_lvAddress);
        waitFor(() -> managed.getChildCount() == 2);
        click(manager, R.id.pAddressManage_txtSelectAll);
        click(manager, R.id.pAddressManager_txtDelAll);
        waitFor(() -> managed.getChildCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
        click(manager, R.id.pAddressManage_imgBack);
        shadowOf(picker).receiveResult(manage.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        // Once every address has been deleted, the picker's list is empty as soon as the result
        // arrives.
        assertEquals(0, rows.getCount());
    }

    @Test
    public void aRefusedQueryLeavesThePickerEmptyAndItsBackBlocked() {
        login(open(LoginActivity.class));
        // The key is broken before the confirm screen opens, so its query for the default address
        // fails and a message box asks for an address to be picked. Its OK button starts the
        // picker with code 4.
        UserToken.loginInfo.loginkey = "expired";
        // the confirm page's query of the default address fails too: it asks to pick one
        ConfirmOrderActivity confirm = openFromCart(7, 1, 49.9f);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_messagebox_txtOk).performClick());
        IntentForResult pick = shadowOf(confirm).getNextStartedActivityForResult();
        assertEquals(ReceiverAddressActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(4, pick.requestCode);

        ReceiverAddressActivity picker = open(ReceiverAddressActivity.class, pick.intent);
        waitForToast(str(R.string.DistributionAddr_GetList_Err_1001));
        assertEquals(0, ((ListView) picker.findViewById(R.id.pReceiverAddress_lvAddress)).getCount());
        // Going back with no address is refused with a toast, and the picker stays open.
        click(picker, R.id.header_generic_imgIcoLeft);
        assertEquals(str(R.string.ReceiverAddress_IsEmpty), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }
}
