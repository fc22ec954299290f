/*
 * Taps the fourth module of the home screen's grid, which must show a progress dialog while the
 * app asks the server for share info. Once the dialog closes, the app starts a chooser wrapping an
 * ACTION_SEND intent with the server's subject and text. With the server stopped, the app shows
 * the network toast instead and starts nothing.
 */
package com.ralmetix.hwmarket.ui.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Home module 4 shares the app with the server's share text. */
public class ShareAppTest extends AppTestBase {

    @Test
    public void shareModuleHandsTheServersTextToTheShareSheet() {
        MainActivity main = StartTest.start();
        GridView modules = main.findViewById(R.id.fHome_innerGvCategory);
        // Position 3 is the grid's fourth module.
        modules.performItemClick(null, 3, 3);
        assertEquals(str(R.string.ProductionOrder_GetOrderShareInfo), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_progress_txtMessage)).getText().toString());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("HW商城", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("好物低价，尽在 HW 商城。下载地址：http://www.market-shop.example/mobile\n"
                + "http://www.market.example/uploads/share.png", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutTheServerItSaysTheNetworkIsDown() {
        MainActivity main = StartTest.start();
        server.stop();
        ((GridView) main.findViewById(R.id.fHome_innerGvCategory)).performItemClick(null, 3, 3);
        waitForToast(str(R.string.System_Err_NetNotAvaliable));
        // A null here shows that no chooser was started.
        assertEquals(null, nextStarted(main));
    }
}
