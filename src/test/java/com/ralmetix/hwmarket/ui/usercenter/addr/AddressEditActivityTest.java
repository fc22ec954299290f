/*
 * Tests adding and editing delivery addresses. Every test starts from openManage, the list from
 * AddressManageActivityTest with 张三 (the default) and 李四, and checks the result on that same
 * manage screen after saving. The local refusals are checked in the order the screen applies them,
 * and the last test shows a refusal that comes from the server.
 */
package com.ralmetix.hwmarket.ui.usercenter.addr;

import static com.ralmetix.hwmarket.ui.usercenter.addr.AddressManageActivityTest.markedDefault;
import static com.ralmetix.hwmarket.ui.usercenter.addr.AddressManageActivityTest.openManage;
import static com.ralmetix.hwmarket.ui.usercenter.addr.AddressManageActivityTest.rowText;
import static com.ralmetix.hwmarket.ui.usercenter.addr.AddressManageActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;

import org.junit.Test;

/** Adding and editing a delivery address (AddressEditActivity), opened from AddressManageActivity. */
public class AddressEditActivityTest extends AppTestBase {

    private static AddressEditActivity openAdd(AddressManageActivity manage) {
        click(manage, R.id.pAddressManager_txtAdd);
        // nextStarted gives whatever the screen started last, so openEdit checks that it is really
        // the editor.
        return openEdit(nextStarted(manage));
    }

    private static AddressEditActivity openEdit(Intent next) {
        assertEquals(AddressEditActivity.class.getName(), next.getComponent().getClassName());
        return open(AddressEditActivity.class, next);
    }

    private static void fill(AddressEditActivity edit, String name, String phone, String address) {
        type(edit, R.id.pAddressEdit_etName, name);
        type(edit, R.id.pAddressEdit_etPhoneNumber, phone);
        type(edit, R.id.pAddressEdit_etAddress, address);
    }

    @Test
    public void addsAnAddress() {
        AddressManageActivity manage = openManage();
        AddressEditActivity edit = openAdd(manage);
        fill(edit, "王五", "13712345678", "广州市天河区测试路 9 号");
        click(edit, R.id.pAddressEdit_txtSave);
        // Saving reloads the manage list. The new address lands in row 1 without the default mark,
        // while 张三 keeps row 0.
        waitFor(() -> rows(manage).getChildCount() == 3);
        assertTrue(edit.isFinishing());
        assertEquals("王五", rowText(manage, 1, R.id.listitem_receiver_address_txtReceiver));
        assertEquals("广州市天河区测试路 9 号", rowText(manage, 1, R.id.listitem_receiver_address_txtAddress));
        assertFalse(markedDefault(manage, 1));
        assertTrue(markedDefault(manage, 0));
    }

    @Test
    public void editsAnAddressAndMakesItTheDefault() {
        AddressManageActivity manage = openManage();
        // Clicking row 1 opens 李四 for editing, as the edit title and the prefilled fields show.
        rows(manage).performItemClick(rows(manage).getChildAt(1), 1, 1);
        AddressEditActivity edit = openEdit(nextStarted(manage));
        assertEquals(str(R.string.AddressEdit_TitleForFix), text(edit, R.id.header_generic_txtTitle));
        assertEquals("李四", text(edit, R.id.pAddressEdit_etName));
        assertEquals("13900000001", text(edit, R.id.pAddressEdit_etPhoneNumber));
        assertFalse(((RadioButton) edit.findViewById(R.id.pAddressEdit_rbYes)).isChecked());

        type(edit, R.id.pAddressEdit_etAddress, "上海市浦东新区样板街 99 号");
        edit.findViewById(R.id.pAddressEdit_rbYes).performClick();
        click(edit, R.id.pAddressEdit_txtSave);
        // Making 李四 the default moves it to row 0 and 张三 to row 1. There are still two rows, so
        // the edit did not add a copy.
        waitFor(() -> rowText(manage, 0, R.id.listitem_receiver_address_txtReceiver).equals("李四"));
        assertEquals("上海市浦东新区样板街 99 号", rowText(manage, 0, R.id.listitem_receiver_address_txtAddress));
        assertTrue(markedDefault(manage, 0));
        assertEquals("张三", rowText(manage, 1, R.id.listitem_receiver_address_txtReceiver));
        assertFalse(markedDefault(manage, 1));
        assertEquals(2, rows(manage).getChildCount());
    }

    @Test
    public void emptyFieldsAndABadPhoneAreRefused() {
        AddressEditActivity edit = openAdd(openManage());
        // The refusals come in this order: name, phone, phone format, address. 12712345678 is
        // refused on format, while 13712345678 passes.
        click(edit, R.id.pAddressEdit_txtSave);
        waitForToast(str(R.string.AddressEdit_NameHint));
        fill(edit, "王五", "", "");
        click(edit, R.id.pAddressEdit_txtSave);
        waitForToast(str(R.string.AddressEdit_PhoneNumberHint));
        fill(edit, "王五", "12712345678", "");
        click(edit, R.id.pAddressEdit_txtSave);
        waitForToast(str(R.string.AddressEdit_PhoneNumber_FormatErr));
        fill(edit, "王五", "13712345678", "");
        click(edit, R.id.pAddressEdit_txtSave);
        waitForToast(str(R.string.AddressEdit_AddressHint));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aRefusedSaveShowsTheServersMessage() {
        AddressManageActivity manage = openManage();
        AddressEditActivity edit = openAdd(manage);
        // The server refuses the blank name with code 2001. The editor stays open and the manage
        // list is unchanged.
        fill(edit, " ", "13712345678", "广州市天河区测试路 9 号"); // a blank name passes the app's check
        click(edit, R.id.pAddressEdit_txtSave);
        waitForToast(str(R.string.DistributionAddr_AddUpdate_Err_2001));
        assertFalse(edit.isFinishing());
        assertEquals(2, rows(manage).getChildCount());
    }
}
