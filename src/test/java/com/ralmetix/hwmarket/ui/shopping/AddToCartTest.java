/*
 * Adds goods to the cart from the product page and from the home, category, search and
 * followed-product lists. MainActivity's count and money badges and the cart tab confirm each
 * addition. The demo cart starts at 3 items for 109.70, so every expected badge is that amount
 * plus the goods added. Logged out, every cart button starts LoginActivity instead, and a quantity
 * beyond the stock is refused.
 */
package com.ralmetix.hwmarket.ui.shopping;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.main.HomeSearchActivity;
import com.ralmetix.hwmarket.ui.usercenter.FocusProductionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Adding to the cart: from the product page with a quantity, and one unit from the product lists. */
public class AddToCartTest extends AppTestBase {

    private MainActivity main;

    private String badge() {
        View root = main.getWindow().getDecorView();
        // Joins the count and the money with a space, as in 3 ￥109.70 for the starting cart.
        return text(root, R.id.pMain_txtGoodsNum) + " " + text(root, R.id.pMain_txtTotalMoney);
    }

    private static Intent intent(Class<?> cls) {
        // An explicit intent on the test application, so screens can be opened without going
        // through the app's navigation.
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    private static ProductionDetailActivity openProduct(int id, String title) {
        ProductionDetailActivity page = open(ProductionDetailActivity.class, intent(ProductionDetailActivity.class).putExtra("id", id));
        waitFor(() -> text(page.getWindow().getDecorView(), R.id.pProductionDetail_txtName).equals(title));
        return page;
    }

    private static ShoppingCategoryActivity openCategory() {
        // Category 3, whose first row adds goods 11 in the test below.
        return open(ShoppingCategoryActivity.class, intent(ShoppingCategoryActivity.class).putExtra("catid", 3).putExtra("title", "日用百货"));
    }

    /** The cart button of the first row of a pull-to-refresh product list (a ListView's header comes first). */
    private static View firstCartButton(Activity activity, int listId, int first, int buttonId) {
        ViewGroup list = (ViewGroup) ((PullToRefreshAdapterViewBase<?>) activity.findViewById(listId)).getRefreshableView();
        // first is the child index of the first product: 1 for a ListView, whose header is child
        // 0, and 0 for the followed-products grid.
        waitFor(() -> list.getChildCount() > first);
        return list.getChildAt(first).findViewById(buttonId);
    }

    private static View firstListCartButton(Activity activity, int listId) {
        return firstCartButton(activity, listId, 1, R.id.listitem_production_txtShoppingCart);
    }

    private View firstHomeCartButton() {
        ViewGroup rows = main.findViewById(R.id.fHome_innerLvProduction);
        waitFor(() -> rows.getChildCount() > 1);
        // Row 1 of the home list, after its header, holds a grid of products; the cart button of
        // the grid's first cell is used.
        ViewGroup grid = rows.getChildAt(1).findViewById(R.id.listitem_categoryProduction_innerGvProduction);
        waitFor(() -> grid.getChildCount() > 0);
        return grid.getChildAt(0).findViewById(R.id.griditem_production_txtShoppingCart);
    }

    private static HomeSearchActivity search(String keyword) {
        HomeSearchActivity search = open(HomeSearchActivity.class);
        EditText box = search.findViewById(R.id.widget_search_header_etSearch);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    private void openMainLoggedIn() {
        main = StartTest.start();
        login(main);
    }

    private void assertCartTabShows(int rows, String badge) {
        click(main, R.id.pMain_txtCart);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.pHomeTrolley_lvProduction)).getRefreshableView();
        // getCount includes the header, hence rows + 1.
        waitFor(() -> list.getCount() == rows + 1);
        assertEquals(badge, badge());
    }

    @Test
    public void addsTheChosenQuantityFromTheProductPage() {
        openMainLoggedIn();
        ProductionDetailActivity page = openProduct(4, "HW 海苔脆片 48g");
        type(page, R.id.pProductionDetail_etNum, "3");
        click(page, R.id.pProductionDetail_txtPutTrolley);
        // Three of goods 4 take the count from 3 to 6 and the money from 109.70 to 148.40, which
        // is 12.90 each.
        waitFor(() -> badge().equals("6 ￥148.40"));
        // Goods 4 was not in the cart, so it becomes a third row.
        assertCartTabShows(3, "6 ￥148.40");
    }

    @Test
    public void addsOneUnitFromEachList() {
        openMainLoggedIn();
        firstHomeCartButton().performClick(); // goods 2
        // One unit of goods 2 adds 29.90: 109.70 becomes 139.60.
        waitFor(() -> badge().equals("4 ￥139.60"));
        firstListCartButton(openCategory(), R.id.pShoppingCategory_lvProduction).performClick(); // goods 11
        // Goods 11 adds 26.90, reaching 166.50.
        waitFor(() -> badge().equals("5 ￥166.50"));
        firstListCartButton(search("牛奶"), R.id.pHomeSearch_lvResult).performClick(); // goods 7
        // Goods 7 adds 49.90, reaching 216.40.
        waitFor(() -> badge().equals("6 ￥216.40"));
        firstCartButton(open(FocusProductionActivity.class), R.id.pFocusProduction_lvProduction, 0, R.id.griditem_production_txtShoppingCart).performClick(); // goods 1
        // Goods 1 adds 39.90, reaching 256.30.
        waitFor(() -> badge().equals("7 ￥256.30"));
        // Four rows: goods 2 and 7 were there already, and goods 11 and 1 are new.
        assertCartTabShows(4, "7 ￥256.30");
    }

    @Test
    public void loggedOutTheCartButtonsOpenTheLogin() {
        main = StartTest.start();
        firstHomeCartButton().performClick();
        // Logged out, each button only starts LoginActivity, which is checked on the activity that
        // owns the button.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        ProductionDetailActivity page = openProduct(4, "HW 海苔脆片 48g");
        click(page, R.id.pProductionDetail_txtPutTrolley);
        assertEquals(LoginActivity.class.getName(), nextStarted(page).getComponent().getClassName());
        ShoppingCategoryActivity category = openCategory();
        firstListCartButton(category, R.id.pShoppingCategory_lvProduction).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(category).getComponent().getClassName());
        HomeSearchActivity search = search("牛奶");
        firstListCartButton(search, R.id.pHomeSearch_lvResult).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(search).getComponent().getClassName());
    }

    @Test
    public void moreThanTheStockIsRefused() {
        openMainLoggedIn();
        ProductionDetailActivity page = openProduct(4, "HW 海苔脆片 48g");
        type(page, R.id.pProductionDetail_etNum, "201");
        click(page, R.id.pProductionDetail_txtPutTrolley);
        waitForToast(str(R.string.Trolley_Add_Err_1902));
        // 201 exceeds the stock, so the server answers with error 1902 and the badge stays at the
        // starting 3 items for 109.70.
        assertEquals("3 ￥109.70", badge());
    }
}
