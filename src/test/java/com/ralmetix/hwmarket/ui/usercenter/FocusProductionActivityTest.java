/*
 * Tests the favourites screen, which lists the user's favourites in a pull-to-refresh grid, ten to
 * a page. A pull from the end adds the rest, and a pull from the start reloads only the first
 * page. Tapping an item opens its product. The server is driven directly through api to set up
 * favourites, an empty list, or a login key it does not know.
 */
package com.ralmetix.hwmarket.ui.usercenter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;

import org.junit.Test;

public class FocusProductionActivityTest extends AppTestBase {

    @Test
    public void theUserCentreShowsTheFavouritesPagedAndOneOpensItsProduct() throws Exception {
        MainActivity main = StartTest.start();
        login(main);
        // The same FLAG_PRODUCTION_COLLECT call takes the account's own favourites away in
        // noFavouritesSaySo, so it toggles a favourite rather than only adding one.
        for (int gid : new int[] {2, 3, 4, 6, 7, 8, 10, 11, 12}) {
            api(NetworkUtils.FLAG_PRODUCTION_COLLECT, "gid", String.valueOf(gid)); // favourites made elsewhere: 12 in all
        }
        click(main, R.id.pMain_txtUsercenter);
        click(main, R.id.fUserinfo_txtLvItem3);
        FocusProductionActivity screen = open(FocusProductionActivity.class, opened(main, FocusProductionActivity.class));
        PullToRefreshGridView lv = screen.findViewById(R.id.pFocusProduction_lvProduction);
        GridView grid = lv.getRefreshableView();
        // The first page stops at ten of the twelve favourites, and item 0 is the latest one.
        waitFor(() -> grid.getCount() == 10);
        View latest = grid.getAdapter().getView(0, null, grid);
        assertEquals("HW 洗衣液 2kg", text(latest, R.id.griditem_production_txtDescription));
        assertEquals("￥32.90", text(latest, R.id.griditem_production_txtPrice));
        assertEquals(Mode.BOTH, lv.getMode());

        pull(lv, false);
        waitFor(() -> grid.getCount() == 12);
        assertEquals(Mode.PULL_FROM_START, lv.getMode());
        // A pull from the start drops the second page. The wait also needs the refresh to have
        // ended, so that the count of 10 is not read mid-reload.
        pull(lv, true);
        waitFor(() -> grid.getCount() == 10 && !lv.isRefreshing());

        // Position 0 is the latest favourite, gid 12, the last one collected above. Its id is what
        // the detail screen is opened with.
        grid.performItemClick(null, 0, 0);
        assertEquals(12, opened(screen, ProductionDetailActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void noFavouritesSaySo() throws Exception {
        login(open(LoginActivity.class));
        for (int gid : new int[] {9, 5, 1}) {
            api(NetworkUtils.FLAG_PRODUCTION_COLLECT, "gid", String.valueOf(gid)); // the demo account's favourites taken away
        }
        open(FocusProductionActivity.class);
        waitForToast(str(R.string.FocusProduction_EmptyData));
    }

    @Test
    public void aLoginTheServerNoLongerKnowsGetsItsAnswer() {
        login(open(LoginActivity.class));
        // Replacing the key leaves a session the server does not know, and it answers with code
        // 1001.
        UserToken.loginInfo.loginkey = "expired";
        open(FocusProductionActivity.class);
        waitForToast(str(R.string.Production_CollectList_Err_1001));
    }
}
