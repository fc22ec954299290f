/*
 * Drives the Shopping screens against the test server and checks the rows through the product ids
 * that ids() reads off a list. Each test starts from the main activity, or opens
 * ShoppingCategoryActivity directly with a "catid" extra. It then clicks, pulls or taps, and waits
 * for the list to settle before asserting. The expected texts, counts and id orders come from the
 * server's data, so they change if that data does. Steps inside a test depend on each other,
 * because each sort or filter acts on the list as the previous step left it.
 */
package com.ralmetix.hwmarket.ui.shopping;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.entry.ProductionInfoEntry;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The Shopping tab's category list (FragmentShopping) and a category's goods (ShoppingCategoryActivity). */
public class CategoryTest extends AppTestBase {

    /** The ids of the products in the rows, top to bottom (row 0 of the inner list is its header). */
    public static List<Integer> ids(PullToRefreshListView lv) {
        List<Integer> ids = new ArrayList<>();
        // With only the header present the loop never runs and an empty list comes back; the cast
        // requires every later row to be a ProductionInfoEntry.
        for (int i = 1; i < lv.getRefreshableView().getCount(); i++) {
            ids.add(((ProductionInfoEntry) lv.getRefreshableView().getItemAtPosition(i)).id);
        }
        return ids;
    }

    @Test
    public void theShoppingTabListsTheCategoriesRefreshesAndOpensOne() {
        MainActivity main = StartTest.start();
        click(main, R.id.pMain_txtShopping);
        PullToRefreshListView lv = main.findViewById(R.id.fShopping_lvProductionCategory);
        ListView list = lv.getRefreshableView();
        // Three categories plus the header row give a count of 4.
        waitFor(() -> list.getCount() == 1 + 3);
        // Position 2 is the second category, since position 1 is the first; a null convertView
        // makes the adapter inflate a fresh row whose texts can be read.
        View drinks = list.getAdapter().getView(2, null, list);
        assertEquals("饮料冲调", text(drinks, R.id.listitem_productionCategory_txtName));
        assertEquals("牛奶、果汁、咖啡、茶叶", text(drinks, R.id.listitem_productionCategory_txtDescription));

        // The first row is kept by reference so the refresh is detected by identity: the wait
        // below passes only once position 1 holds a new object, not merely the same count.
        Object first = list.getItemAtPosition(1);
        pull(lv, true);
        // the rows are read anew from the server's reply
        waitFor(() -> list.getItemAtPosition(1) != first && !lv.isRefreshing() && list.getCount() == 1 + 3);

        // Position 1 is the first category after the header, and it must carry catid 1.
        list.performItemClick(null, 1, 0);
        Intent next = opened(main, ShoppingCategoryActivity.class);
        assertEquals(1, next.getIntExtra("catid", 0));
        // The screen is built from the captured intent, so the title checked next comes from what
        // the category list put into it.
        ShoppingCategoryActivity screen = open(ShoppingCategoryActivity.class, next);
        assertEquals("休闲零食", text(screen.getWindow().getDecorView(), R.id.header_generic_txtTitle));
        PullToRefreshListView goods = screen.findViewById(R.id.pShoppingCategory_lvProduction);
        // In the default order, category 1's goods are ids 1 through 6.
        waitFor(() -> ids(goods).equals(asList(1, 2, 3, 4, 5, 6)));
        View nuts = goods.getRefreshableView().getAdapter().getView(1, null, goods.getRefreshableView());
        assertEquals("HW 每日坚果 25g×7袋", text(nuts, R.id.listitem_production_txtName));
        assertEquals(str(R.string.shopping_stock, 120), text(nuts, R.id.listitem_production_txtStock));
        assertEquals("￥39.90", text(nuts, R.id.listitem_production_txtPrice));
        // This category list only allows pulling from the start, unlike the bargains list, which
        // begins in BOTH.
        assertEquals(Mode.PULL_FROM_START, goods.getMode());
    }

    @Test
    public void theGoodsSortByTabOrPriceMenuFilterByPromotionAndOpen() {
        // Opens the goods screen directly; the first test showed that category 1 holds six goods.
        ShoppingCategoryActivity screen = open(ShoppingCategoryActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ShoppingCategoryActivity.class).putExtra("catid", 1));
        PullToRefreshListView lv = screen.findViewById(R.id.pShoppingCategory_lvProduction);
        waitFor(() -> ids(lv).size() == 6);
        click(screen, R.id.pShoppingCategory_txtAirSort);
        waitFor(() -> ids(lv).equals(asList(1, 4, 5, 2, 6, 3))); // by views

        click(screen, R.id.pShoppingCategory_txtPrice);
        // The price tab opens a popup, and Robolectric's shadow application returns the latest
        // popup window so its items can be tapped.
        ViewGroup menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popmenu_dropdownlist_llItems);
        menu.getChildAt(1).performClick(); // Price↓
        // Descending price puts product 5 first and product 4 last.
        waitFor(() -> ids(lv).equals(asList(5, 1, 2, 3, 6, 4)));
        click(screen, R.id.pShoppingCategory_txtSort);
        // The default sort tab restores ids 1 to 6.
        waitFor(() -> ids(lv).equals(asList(1, 2, 3, 4, 5, 6)));
        // the price tab applies the order chosen earlier again
        click(screen, R.id.pShoppingCategory_txtPrice);
        waitFor(() -> ids(lv).equals(asList(5, 1, 2, 3, 6, 4)));

        ((CheckBox) screen.findViewById(R.id.pShoppingCategory_cbSale)).performClick();
        waitFor(() -> ids(lv).equals(asList(5, 1, 3)));
        // Position 2 is the second product after the header; in the filtered list 5, 1, 3 that is
        // product 1, so the detail intent carries id 1.
        lv.getRefreshableView().performItemClick(null, 2, 0);
        assertEquals(1, opened(screen, ProductionDetailActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void theHomeBargainsModuleOpensTheCheapListPagedByPulls() {
        MainActivity main = StartTest.start();
        ((GridView) main.findViewById(R.id.fHome_innerGvCategory)).performItemClick(null, 0, 0);
        Intent next = opened(main, ShoppingCategoryActivity.class);
        assertEquals(0, next.getIntExtra("catid", -1));
        assertEquals(str(R.string.main_frame_module1), next.getStringExtra("title"));
        PullToRefreshListView lv = open(ShoppingCategoryActivity.class, next).findViewById(R.id.pShoppingCategory_lvProduction);
        // The first page holds ten goods, and a full page lets the list be pulled from both ends.
        waitFor(() -> ids(lv).size() == 10);
        assertEquals(Mode.BOTH, lv.getMode());
        // Pulling from the end loads the next page, which has one more cheap product; that short
        // page brings the count to 11 and turns the mode back to pull-from-start.
        pull(lv, false);
        waitFor(() -> ids(lv).size() == 11);
        // Product 9 exists, but it is not on the cheap list, so it must never appear among the
        // rows.
        assertFalse("not cheap", ids(lv).contains(9));
        assertEquals(Mode.PULL_FROM_START, lv.getMode());
        // Pulling from the start reloads page one, which drops the list back to ten rows and
        // restores BOTH.
        pull(lv, true);
        waitFor(() -> ids(lv).size() == 10 && !lv.isRefreshing());
        assertEquals(Mode.BOTH, lv.getMode());
    }

    @Test
    public void goodsOfAHomeRowTheServerNoLongerHasGetItsAnswer() {
        // The server has no goods for this catid, so it answers with an error that the screen
        // shows as this toast.
        open(ShoppingCategoryActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ShoppingCategoryActivity.class).putExtra("catid", -9));
        waitForToast(str(R.string.Home_Production_List_Err_1900));
    }

    @Test
    public void withoutTheServerTheCategoriesSayTheNetworkIsDown() {
        MainActivity main = StartTest.start();
        // The server is stopped before the tab opens, so the category request fails and the
        // fragment reports the network as down.
        server.stop();
        click(main, R.id.pMain_txtShopping);
        waitForToast(str(R.string.System_Err_NetNotAvaliable));
    }
}
