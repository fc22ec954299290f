/*
 * Checks the home tab against the test server's data. The test covers two category rows, of which
 * the first holds four goods, and clicks that open the detail screen and the category screen. It
 * also covers a pull that reloads the rows, three banners that lead to products or to a web page,
 * and the toast shown when the network is down. Row and grid views are built by asking the
 * adapters directly, so they don't depend on which views are on screen.
 */
package com.ralmetix.hwmarket.ui.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.ralmetix.hwmarket.ui.shopping.ShoppingCategoryActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentHomeTest extends AppTestBase {

    @Test
    public void homeShowsRowsOfGoodsThatOpenAndRefreshesOnAPull() {
        MainActivity main = StartTest.start();
        ListView rows = main.findViewById(R.id.fHome_innerLvProduction);
        // Waits for exactly the two rows from the server's reply.
        waitFor(() -> rows.getCount() == 2);
        // A null convertView makes the adapter build a new row view.
        View hot = rows.getAdapter().getView(0, null, rows);
        assertEquals("热门", text(hot, R.id.listitem_categoryProduction_textView));
        GridView goods = hot.findViewById(R.id.listitem_categoryProduction_innerGvProduction);
        assertEquals(4, goods.getCount());
        View best = goods.getAdapter().getView(0, null, goods);
        assertEquals("HW 抽纸 3层120抽×6包", text(best, R.id.griditem_production_txtDescription));
        assertEquals("￥26.90", text(best, R.id.griditem_production_txtPrice));

        // Tapping the first of the goods opens the detail screen with that goods' id, 11.
        goods.performItemClick(null, 0, 0);
        assertEquals(11, opened(main, ProductionDetailActivity.class).getIntExtra("id", 0));
        hot.findViewById(R.id.listitem_categoryProduction_txtMore).performClick();
        Intent next = opened(main, ShoppingCategoryActivity.class);
        // The row's "more" button opens the category screen with catid -1 and the row's title.
        assertEquals(-1, next.getIntExtra("catid", 0));
        assertEquals("热门", next.getStringExtra("title"));

        PullToRefreshScrollView ptr = main.findViewById(R.id.fHome_ptrContainer);
        // The old item is kept so the test can detect, by identity, that the refresh replaced the
        // row.
        Object hotRow = rows.getAdapter().getItem(0);
        pull(ptr, true);
        // the rows are read anew from the server's reply
        waitFor(() -> rows.getAdapter().getItem(0) != hotRow && !ptr.isRefreshing());
        assertEquals(2, rows.getCount());
        assertEquals("热门", text(rows.getAdapter().getView(0, null, rows), R.id.listitem_categoryProduction_textView));
    }

    @Test
    public void theBannersOpenTheirProductOrTheirLinkInTheBrowser() {
        MainActivity main = StartTest.start();
        ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.fHome_vpBanner)).getChildAt(0);
        waitFor(() -> pager.getChildCount() == 3);
        // the looping pager holds the shown slide and its two neighbours: the three banners
        List<String> targets = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertTrue(pager.getChildAt(i).performClick());
            Intent next = nextStarted(main);
            // A browser banner is recorded as its URL, and a product banner as its short class
            // name plus its id.
            targets.add(Intent.ACTION_VIEW.equals(next.getAction())
                    ? next.getDataString() : next.getComponent().getShortClassName() + " " + next.getIntExtra("id", 0));
        }
        // Sorting makes the check independent of which slide the pager is showing, which decides
        // the order of its children.
        Collections.sort(targets);
        assertEquals(asList(".ui.shopping.ProductionDetailActivity 1", ".ui.shopping.ProductionDetailActivity 9",
                "http://www.market.example/api/sysinfo?t=introduction"), targets);
    }

    @Test
    public void withoutTheServerTheHomePageSaysTheNetworkIsDown() {
        // The server is stopped before start, so the home page's first request fails.
        server.stop();
        StartTest.start();
        waitForToast(str(R.string.System_Err_NetNotAvaliable));
    }
}
