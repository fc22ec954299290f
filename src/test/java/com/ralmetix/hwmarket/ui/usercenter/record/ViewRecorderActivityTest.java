/*
 * Tests for the browsing history, ViewRecorderActivity, which the user opens from a home module
 * that asks for a login first. The history shows one row per day: the newest product viewed that
 * day and a "view all" link. A tap on a row opens that product, and the header's right icon clears
 * the whole history on the server after a confirmation. Rows are built straight from the adapter,
 * so assertions don't depend on layout.
 */
package com.ralmetix.hwmarket.ui.usercenter.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ViewRecorderActivityTest extends AppTestBase {

    /** Logs in and opens the history from the home module, the way a user gets there. */
    static ViewRecorderActivity openFromHome() {
        // Module 1 is tapped twice. While logged out it must open the login screen; after login
        // the same tap opens the history.
        MainActivity main = StartTest.start();
        GridView modules = main.findViewById(R.id.fHome_innerGvCategory);
        modules.performItemClick(null, 1, 1);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        login(main);
        modules.performItemClick(null, 1, 1);
        Intent next = opened(main, ViewRecorderActivity.class);
        ViewRecorderActivity history = open(ViewRecorderActivity.class, next);
        ListView rows = history.findViewById(R.id.pViewRecorder_lvRecorder);
        // The wait ends once the day rows have arrived from the server.
        waitFor(() -> rows.getCount() > 0);
        return history;
    }

    static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row, so any position can be read
        // whether or not it is laid out.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void homeModuleShowsTheWeekByDayAndARowOpensItsProduct() {
        ViewRecorderActivity history = openFromHome();
        ListView rows = history.findViewById(R.id.pViewRecorder_lvRecorder);
        // seed: goods 3 and 1 today (1 last), 7 yesterday, 10 three days ago
        assertEquals(3, rows.getCount());
        View today = row(rows, 0);
        assertEquals("今天", text(today, R.id.listitem_view_recorder_txtTime));
        // The today row shows goods 1, the last one viewed that day, with its name and price.
        assertEquals("HW 每日坚果 25g×7袋", text(today, R.id.listitem_view_recorder_txtName));
        assertEquals("\uffe539.90", text(today, R.id.listitem_view_recorder_txtPrice));
        assertEquals("昨天", text(row(rows, 1), R.id.listitem_view_recorder_txtTime));

        rows.performItemClick(row(rows, 1), 1, 1);
        Intent next = opened(history, ProductionDetailActivity.class);
        // The yesterday row opens its product, goods 7, through the detail page's "id" extra.
        assertEquals(7, next.getIntExtra("id", 0));
    }

    @Test
    public void clearAsksFirstThenEmptiesTheHistoryAndAnEmptyOneSaysSo() {
        ViewRecorderActivity history = openFromHome();
        ListView rows = history.findViewById(R.id.pViewRecorder_lvRecorder);

        click(history, R.id.header_generic_imgIcoRight);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.ViewRecorder_IsSureClearRecorders),
                ((TextView) ask.findViewById(R.id.dialog_messagebox_txtMessage)).getText().toString());
        // Cancelling the confirmation closes it and leaves all three days in place.
        ask.findViewById(R.id.dialog_messagebox_txtCancel).performClick();
        assertFalse(ask.isShowing());
        assertEquals(3, rows.getCount());

        click(history, R.id.header_generic_imgIcoRight);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_messagebox_txtOk).performClick();
        waitForToast(str(R.string.ViewRecorder_ClearAll_Done));
        assertEquals(0, rows.getCount());
        // the server no longer has them either
        ViewRecorderActivity again = open(ViewRecorderActivity.class);
        ListView none = again.findViewById(R.id.pViewRecorder_lvRecorder);
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertEquals(0, none.getCount());

        // Both resets empty Robolectric's records, so the assertNull below proves that clearing an
        // empty history shows no confirmation, only the "empty" toast.
        ShadowDialog.reset();
        ShadowToast.reset();
        click(again, R.id.header_generic_imgIcoRight);
        waitForToast(str(R.string.ViewRecorder_IsEmpty));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anExpiredLoginGetsTheServersAnswerOnClearAndOnLoad() {
        ViewRecorderActivity history = openFromHome();
        ListView rows = history.findViewById(R.id.pViewRecorder_lvRecorder);
        // From here on, the server rejects every request made with this key.
        UserToken.loginInfo.loginkey = "expired";

        click(history, R.id.header_generic_imgIcoRight);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_messagebox_txtOk).performClick();
        waitForToast(str(R.string.ViewRecorder_Clear_Err_1001));
        // The refused clear leaves all three rows on screen.
        assertEquals(3, rows.getCount());

        ShadowToast.reset();
        ViewRecorderActivity again = open(ViewRecorderActivity.class);
        waitForToast(str(R.string.ViewRecorder_Query_Err_1001));
        // A refused load shows the server's message and no rows.
        assertEquals(0, ((ListView) again.findViewById(R.id.pViewRecorder_lvRecorder)).getCount());
    }
}
