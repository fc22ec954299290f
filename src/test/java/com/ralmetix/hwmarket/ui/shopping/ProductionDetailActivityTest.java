/*
 * Checks ProductionDetailActivity against the test server: the product's texts, picture count and
 * favourite icon, the quantity stepper, a product the server rejects, and the favourite toggle.
 * The toggle is tested logged in, with an expired key, and logged out through LoginActivity.
 * openProduct opens the page by "id" and waits until the name is filled, which marks the details
 * reply as applied. The other helpers read the favourite icon's resource id, the pager's picture
 * count and the server's browsing history. Tests that need a user log in first, while the last one
 * logs in midway through the for-result flow.
 */
package com.ralmetix.hwmarket.ui.shopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import cn.lightsky.infiniteindicator.indicator.RecyleAdapter;

public class ProductionDetailActivityTest extends AppTestBase {

    /** Opens a product's page with the extra every list passes, and waits for its details. */
    static ProductionDetailActivity openProduct(int id) {
        ProductionDetailActivity page = open(ProductionDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductionDetailActivity.class).putExtra("id", id));
        // An empty name means the details have not arrived yet, so this wait guards every read
        // that follows.
        waitFor(() -> text(page, R.id.pProductionDetail_txtName).length() > 0);
        return page;
    }

    private static int favouriteIcon(Activity page) {
        ImageView icon = page.findViewById(R.id.pProductionDetail_imgCollect);
        // Robolectric's shadow drawable remembers the resource it was created from, which tells
        // ic_collection and ic_collectioned apart.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static int pictures(Activity page) {
        // The ViewPager is child 0 of the view with this id, so it is reached by position.
        ViewPager pager = (ViewPager) ((ViewGroup) page.findViewById(R.id.pProductionDetail_vpProduction)).getChildAt(0);
        // getRealCount is the number of product pictures the page was given.
        return ((RecyleAdapter) pager.getAdapter()).getRealCount();
    }

    /** The product last visited today, by the server's browsing history. */
    private static int lastVisitedToday() {
        try {
            // Element 0 of the seven-day history is taken as the latest visit, and its gid is the
            // product id.
            return api(NetworkUtils.FLAG_VIEWRECORDER_GET_LIST_7DAYS).getAsJsonArray("list").get(0).getAsJsonObject().get("gid").getAsInt();
        } catch (Exception e) {
            // api declares checked exceptions; rethrowing them unchecked keeps this helper free of
            // a throws clause.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void showsTheProductAndALoggedInVisitGoesIntoTheHistory() {
        login(open(LoginActivity.class));
        ProductionDetailActivity page = openProduct(7);
        assertEquals("HW 纯牛奶 250ml×12盒", text(page, R.id.pProductionDetail_txtName));
        // The current price and the other price appear together in one text.
        assertEquals("￥49.90 ￥59.90", text(page, R.id.pProductionDetail_txtPrices));
        assertEquals(str(R.string.Production_SaleCount, 98), text(page, R.id.pProductionDetail_txtSaleCount));
        assertEquals(str(R.string.Production_ViewCount, 331), text(page, R.id.pProductionDetail_txtViewCount));
        assertEquals(str(R.string.Production_StockCount, 90), text(page, R.id.pProductionDetail_txtStockCount));
        assertEquals(str(R.string.Production_CommentNum, 1), text(page, R.id.pProductionDetail_txtCommentCount));
        assertEquals("全脂纯牛奶，每100ml含3.2g蛋白质。", text(page, R.id.pProductionDetail_txtDescription));
        assertEquals(2, pictures(page));
        // The product is not yet a favourite.
        assertEquals(R.mipmap.ic_collection, favouriteIcon(page));

        // The visit may be recorded after the page shows, so the test waits until the newest
        // history entry is product 7.
        waitFor(() -> lastVisitedToday() == 7);
    }

    @Test
    public void theQuantityStaysBetweenZeroAndTheStock() {
        ProductionDetailActivity page = openProduct(5);
        EditText num = page.findViewById(R.id.pProductionDetail_etNum);
        // The quantity starts at 1.
        assertEquals("1", num.getText().toString());
        click(page, R.id.pProductionDetail_imgDecrement);
        click(page, R.id.pProductionDetail_imgDecrement);
        // Two decrements from 1 stop at 0, not at -1.
        assertEquals("0", num.getText().toString());
        // Product 5's stock is 40, so one increment from 39 is allowed.
        num.setText("39");
        click(page, R.id.pProductionDetail_imgIncrement);
        assertEquals("40", num.getText().toString());
        click(page, R.id.pProductionDetail_imgIncrement);
        // A step past the stock only shows a toast, and the value stays at 40.
        waitForToast(str(R.string.Production_SelectNum_IsTooLarge));
        assertEquals("40", num.getText().toString());
    }

    @Test
    public void aProductNoLongerOnSaleGetsTheServersAnswer() {
        open(ProductionDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductionDetailActivity.class).putExtra("id", 99));
        waitForToast(str(R.string.Production_Detail_Err_1901));
    }

    @Test
    public void aLoggedInUserTogglesTheFavouriteUntilTheServerForgetsTheLogin() {
        login(open(LoginActivity.class));
        ProductionDetailActivity page = openProduct(2);
        assertEquals(R.mipmap.ic_collection, favouriteIcon(page));
        click(page, R.id.pProductionDetail_imgCollect);
        waitForToast(str(R.string.Production_Collect_OK));
        assertEquals(R.mipmap.ic_collectioned, favouriteIcon(page));
        click(page, R.id.pProductionDetail_imgCollect);
        waitForToast(str(R.string.Production_NoCollect_OK));
        assertEquals(R.mipmap.ic_collection, favouriteIcon(page));
        // Replacing the login key makes the server reject the next favourite request as not logged
        // in.
        UserToken.loginInfo.loginkey = "expired";
        click(page, R.id.pProductionDetail_imgCollect);
        // The favourite call reports the rejected key with the same message the trolley uses.
        waitForToast(str(R.string.Trolley_Add_Err_1001));
    }

    @Test
    public void loggedOutTheFavouriteGoesThroughTheLoginAndReloadsThePage() {
        ProductionDetailActivity page = openProduct(1);
        assertEquals(R.mipmap.ic_collection, favouriteIcon(page));
        // Kept so the test can check that the reload after login neither adds nor loses pictures.
        int pictures = pictures(page);
        click(page, R.id.pProductionDetail_imgCollect);
        ShadowActivity.IntentForResult forResult = shadowOf(page).getNextStartedActivityForResult();
        // When logged out, tapping the favourite starts LoginActivity for a result instead of
        // calling the server.
        assertEquals(LoginActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // Request code 7 marks this login as started by the favourite.
        assertEquals(7, forResult.requestCode);

        LoginActivity login = open(LoginActivity.class, forResult.intent);
        type(login, R.id.pLogin_etUserName, ACCOUNT);
        type(login, R.id.pLogin_etUserPwd, PASSWORD);
        click(login, R.id.pLogin_txtLogin);
        waitFor(login::isFinishing);
        // The login's result code goes back to the page by hand, with no data intent; the page
        // then reloads its details.
        shadowOf(page).receiveResult(forResult.intent, shadowOf(login).getResultCode(), null);
        // product 1 is among the demo account's favourites
        waitFor(() -> favouriteIcon(page) == R.mipmap.ic_collectioned);
        // The reload leaves the number of pictures unchanged.
        assertEquals(pictures, pictures(page));
    }
}
