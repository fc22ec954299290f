/*
 * Tests for the one-day list, ViewRecorderListActivity, opened from a day row's "view all" link.
 * It shows that day's goods newest first, ten to a page, in a pull-to-refresh list. The shared
 * fields are set by openTodayWithTwelveGoods, so each test must call it first. The name and count
 * helpers skip the inner list's header row.
 */
package com.ralmetix.hwmarket.ui.usercenter.record;

import static com.ralmetix.hwmarket.ui.usercenter.record.ViewRecorderActivityTest.row;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;

import org.junit.Test;

public class ViewRecorderListActivityTest extends AppTestBase {

    private ViewRecorderListActivity list;
    private PullToRefreshListView lv;

    /** Today the seed has goods 3 and 1; goods 2..12 are recorded too (flag 19, as their product pages do), 12 last. */
    private void openTodayWithTwelveGoods() throws Exception {
        ViewRecorderActivity history = ViewRecorderActivityTest.openFromHome();
        for (int gid = 2; gid <= 12; gid++) {
            // The records use an empty time, and goods 3 is recorded again. Today then holds goods
            // 1 to 12, with 12 the newest and 1 the oldest.
            api(NetworkUtils.FLAG_VIEWRECORDER_ADD, "gid", String.valueOf(gid), "time", "");
        }
        ListView days = history.findViewById(R.id.pViewRecorder_lvRecorder);
        // Row 0 is today, and its "view all" link passes the day under the "time" extra.
        row(days, 0).findViewById(R.id.listitem_view_recorder_txtViewAll).performClick();
        Intent next = opened(history, ViewRecorderListActivity.class);
        list = open(ViewRecorderListActivity.class, next);
        lv = list.findViewById(R.id.pViewRecorderList_lvRecorder);
        // The list is ready once its first refresh has ended.
        waitFor(() -> !lv.isRefreshing());
    }

    private String name(int i) {
        // Row i + 1 skips the header, and the row is built from the adapter, so it does not need
        // to be on screen.
        return text(row(lv.getRefreshableView(), i + 1), R.id.listitem_production_viewrecorder_txtName);
    }

    private int count() {
        return lv.getRefreshableView().getCount() - 1;
    }

    @Test
    public void viewAllShowsThatDaysGoodsTenAPageAndARowOpensItsProduct() throws Exception {
        openTodayWithTwelveGoods();
        ListView inner = lv.getRefreshableView();
        assertEquals(list.getIntent().getStringExtra("time") + str(R.string.ViewRecorder_Title),
                text(list, R.id.header_generic_txtTitle));
        // The first page holds 10 of the 12 goods, starting with goods 12, the last one recorded.
        // While more may follow, both pull directions are offered.
        assertEquals(10, count());
        assertEquals("HW 洗衣液 2kg", name(0));
        assertEquals("\uffe532.90", text(row(inner, 1), R.id.listitem_production_viewrecorder_txtPrice));
        assertEquals(Mode.BOTH, lv.getMode());

        pull(lv, false);
        // Pulling from the end loads the last two goods, ending with goods 1, and because nothing
        // is left, only pulling from the start remains.
        waitFor(() -> count() == 12);
        assertEquals("HW 每日坚果 25g×7袋", name(11));
        assertEquals(Mode.PULL_FROM_START, lv.getMode());

        // Pull-from-start engages only at the top of the list. The loop is capped at 10 steps so
        // that it cannot run forever if scrolling stalls.
        for (int i = 0; i < 10 && inner.canScrollVertically(-1); i++) {
            inner.scrollListBy(-inner.getHeight()); // the finger goes back to the top
        }
        pull(lv, true);
        // The reload goes back to the first page of 10, and load-more is offered again.
        waitFor(() -> count() == 10);
        assertEquals(Mode.BOTH, lv.getMode());

        // Position 2 is the header plus one, so it is the second-newest product, goods 11.
        inner.performItemClick(null, 2, 0);
        Intent next = opened(list, ProductionDetailActivity.class);
        assertEquals(11, next.getIntExtra("id", 0));
    }

    @Test
    public void anExpiredLoginGetsTheServersAnswerAndKeepsTheRows() throws Exception {
        openTodayWithTwelveGoods();
        UserToken.loginInfo.loginkey = "expired";
        pull(lv, true);
        waitForToast(str(R.string.ViewRecorder_Query_Err_1001));
        // A refused reload keeps the ten rows already shown.
        assertEquals(10, count());
    }
}
