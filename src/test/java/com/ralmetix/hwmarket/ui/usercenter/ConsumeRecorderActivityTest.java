/*
 * Tests the wallet records screen, where a top-ups tab and a spending tab share one
 * pull-to-refresh list. openFromUserCentre reaches the screen through the main screen and sets
 * wallet and lv, which count and row read afterwards; each read comes after a wait for the refresh
 * to end. One test follows the seeded records across tab switches, a late answer and pulls. The
 * other reseeds the server with twelve top-ups to check pages of ten and the end code 1017.
 */
package com.ralmetix.hwmarket.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;

import org.junit.Test;

public class ConsumeRecorderActivityTest extends AppTestBase {

    /**
     * Set by openFromUserCentre; count and row fail if it has not run first.
     */
    private ConsumeRecorderActivity wallet;
    private PullToRefreshListView lv;

    /** Start, log in, the user centre tab, then the wallet records; waits for the top-ups. */
    private void openFromUserCentre() {
        MainActivity main = StartTest.start();
        login(main);
        click(main, R.id.pMain_txtUsercenter);
        click(main, R.id.fUserinfo_txtLvItem2);
        Intent next = opened(main, ConsumeRecorderActivity.class);
        wallet = open(ConsumeRecorderActivity.class, next);
        lv = wallet.findViewById(R.id.pConsumeRecorder_lvRecorder);
        waitFor(() -> !lv.isRefreshing());
    }

    private int count() {
        // The adapter holds one item ahead of the records, which is why row reads position i + 1.
        // Subtracting 1 leaves the number of records: three seeded top-ups give an adapter count
        // of 4 and a result of 3.
        return lv.getRefreshableView().getAdapter().getCount() - 1;
    }

    /** Time and amount of row i. */
    private String row(int i) {
        ListView list = lv.getRefreshableView();
        // i + 1 skips the leading item, so row(0) is the first record. Passing a null convertView
        // builds a fresh row view on every call.
        android.view.View row = list.getAdapter().getView(i + 1, null, list);
        return ((TextView) row.findViewById(R.id.listitem_consume_recorder_txtTime)).getText() + " "
                + ((TextView) row.findViewById(R.id.listitem_consume_recorder_txtContent)).getText();
    }

    /** The shop's log is swapped for twelve top-ups of 1..12 yuan (June 1..12) and no spending. */
    private void restartServerWithTwelveTopUpsOnly() throws Exception {
        // Only the first user's log is replaced, and it is replaced whole, so no spending records
        // are left. Entries of type 2 are the ones the top-ups tab lists.
        restartServer(seed -> {
            JsonArray log = new JsonArray();
            for (int day = 1; day <= 12; day++) {
                JsonObject e = new JsonObject();
                e.addProperty("type", 2);
                e.addProperty("money", day);
                // %02d pads the day to two digits: day 3 gives "2024-06-03 09:00:00".
                e.addProperty("time", String.format("2024-06-%02d 09:00:00", day));
                log.add(e);
            }
            seed.getAsJsonArray("users").get(0).getAsJsonObject().add("log", log);
        });
    }

    @Test
    public void topUpsThenSpendingEachTabKeptAndAPullReloads() throws Exception {
        openFromUserCentre();
        // The seeded top-ups come newest first, so May 1 is row 0 and March 1 is row 2.
        assertEquals(3, count());
        assertEquals("2024-05-01 09:30:00 ￥50.00", row(0));
        assertEquals("2024-03-01 09:30:00 ￥100.00", row(2));

        click(wallet, R.id.pConsumeRecorder_txtConsume);
        waitFor(() -> !lv.isRefreshing());
        assertEquals(2, count());
        assertEquals("2024-05-10 14:30:00 ￥20.00", row(0));

        // Switching back shows the list kept from the first load. It is not reloaded, so the count
        // is asserted without a wait.
        click(wallet, R.id.pConsumeRecorder_txtCharge); // kept from the first load
        assertEquals(3, count());
        assertEquals("2024-05-01 09:30:00 ￥50.00", row(0));
        // The tab is switched before the pulled top-ups answer arrives. waitForAnswers lets that
        // late answer land, and the spending tab must still show its own two records.
        pull(lv, true); // the top-ups reload, answered after the switch to spending
        click(wallet, R.id.pConsumeRecorder_txtConsume);
        waitForAnswers();
        assertEquals(2, count());
        assertEquals("2024-05-10 14:30:00 ￥20.00", row(0));

        // an order paid with 5 yuan from the wallet, then the spending tab is pulled down
        api(NetworkUtils.FLAG_ORDER_PLACEORDER, "goods", "[{\"gid\":9,\"num\":1}]", "address", "{\"id\":1}", "score", "0", "wallet", "5");
        click(wallet, R.id.pConsumeRecorder_txtConsume);
        assertEquals(2, count());
        pull(lv, true);
        waitFor(() -> count() == 3);
        assertTrue(row(0), row(0).endsWith(" ￥5.00"));
        assertEquals("2024-05-10 14:30:00 ￥20.00", row(1));
    }

    @Test
    public void tenAPageAndCode1017IsTheEnd() throws Exception {
        restartServerWithTwelveTopUpsOnly();
        openFromUserCentre();
        // The first page holds ten records, June 12 down to June 3. Mode BOTH allows a pull from
        // the end to ask for more.
        assertEquals(10, count());
        assertEquals("2024-06-12 09:00:00 ￥12.00", row(0));
        assertEquals(Mode.BOTH, lv.getMode());
        // Pulling from the end brings June 2 and June 1, making 12 rows. The mode then drops to
        // PULL_FROM_START, so no further page can be asked for.
        pull(lv, false);
        waitFor(() -> count() == 12);
        assertEquals("2024-06-01 09:00:00 ￥1.00", row(11));
        assertEquals(Mode.PULL_FROM_START, lv.getMode());

        // The reseeded log has no spending, and the server answers with code 1017. Its toast is
        // shown, the list is empty, and pulling from the end stays off.
        click(wallet, R.id.pConsumeRecorder_txtConsume);
        waitForToast(str(R.string.ChargeCast_ListInfo_Err_1017));
        assertEquals(0, count());
        assertEquals(Mode.PULL_FROM_START, lv.getMode());
    }
}
