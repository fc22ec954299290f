/*
 * Covers ProductionCommentActivity: opening it from the product page, the good, generic and bad
 * counts with their percentage, the paged comment list, and the full-screen picture viewer. Each
 * test opens the screen with a "goodsid" extra, either through openComments or from the product
 * page, and waits for the server's reply before reading any views. With the default data, product
 * 1 has three comments, one of each rating class, and product 7 has one comment with two pictures.
 * The paging test restarts the server with extra comments so that product 7 has twelve.
 */
package com.ralmetix.hwmarket.ui.shopping;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.ui.func.ImageViewerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A product's comments (ProductionCommentActivity) and their pictures full screen (ImageViewerActivity). */
public class ProductionCommentActivityTest extends AppTestBase {

    /** Opens the comments with the extra the product page passes. */
    private static ProductionCommentActivity openComments(int goodsid) {
        // The product page passes only goodsid, so that single extra is enough to open the screen
        // here.
        return open(ProductionCommentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProductionCommentActivity.class).putExtra("goodsid", goodsid));
    }

    @Test
    public void theProductPageOpensItsCommentsWithTheirCounts() {
        ProductionDetailActivity page = ProductionDetailActivityTest.openProduct(1);
        click(page, R.id.pProductionDetail_llComment);
        Intent next = opened(page, ProductionCommentActivity.class);
        assertEquals(1, next.getIntExtra("goodsid", 0));
        ProductionCommentActivity screen = open(ProductionCommentActivity.class, next);
        // One good comment out of three is shown as 33%.
        waitFor(() -> text(screen, R.id.pProductionComment_txtCommentPercent).equals("33%")); // 1 good of 3
        assertEquals("1", text(screen, R.id.pProductionComment_txtGoodCommentCount));
        assertEquals("1", text(screen, R.id.pProductionComment_txtGenericCommentCount));
        assertEquals("1", text(screen, R.id.pProductionComment_txtBadCommentCount));
        // The good bar's progress equals the good count, 1, rather than the percentage.
        assertEquals(1, ((ProgressBar) screen.findViewById(R.id.pProductionComment_vGoodComment)).getProgress());

        PullToRefreshListView lv = screen.findViewById(R.id.pProductionComment_lvComment);
        ListView list = lv.getRefreshableView();
        // Three comments plus the header row.
        waitFor(() -> list.getCount() == 1 + 3);
        // Three comments do not fill a page, so only pull-from-start is offered.
        assertEquals(Mode.PULL_FROM_START, lv.getMode());
        // Position 3 is the last row, which holds the oldest comment; it has one picture.
        View oldest = list.getAdapter().getView(3, null, list);
        assertEquals(1, ((GridView) oldest.findViewById(R.id.listitem_productionComment_gvPicture)).getCount());
        // Passing the oldest row as convertView makes the adapter reuse it; the null-adapter check
        // proves the reused picture grid is cleared rather than left holding the earlier picture.
        View newest = list.getAdapter().getView(1, oldest, list); // the row reused for a comment without pictures
        assertNull(((GridView) newest.findViewById(R.id.listitem_productionComment_gvPicture)).getAdapter());
        assertEquals("137****0002", text(newest, R.id.listitem_productionComment_txtCommenter));
        assertEquals("2024-04-15 08:45", text(newest, R.id.listitem_productionComment_txtTime));
        assertEquals("物流太慢了。", text(newest, R.id.listitem_productionComment_txtContent));
        assertEquals(1f, ((RatingBar) newest.findViewById(R.id.listitem_productionComment_ratingScore)).getRating(), 0f);
    }

    @Test
    public void moreCommentsComeAPageAtATime() throws Exception {
        // a shop whose product 7 has 12 comments
        restartServer(seed -> {
            // Element 3 of the seed's comments belongs to product 7; it is copied eleven times
            // with ids 100 to 110, giving product 7 twelve comments.
            JsonArray comments = seed.getAsJsonArray("comments");
            for (int i = 0; i < 11; i++) {
                // deepCopy makes every added comment its own object, so setting its id leaves the
                // original and the other copies unchanged.
                JsonObject comment = comments.get(3).getAsJsonObject().deepCopy();
                comment.addProperty("id", 100 + i);
                comments.add(comment);
            }
        });

        PullToRefreshListView lv = openComments(7).findViewById(R.id.pProductionComment_lvComment);
        // The first page is ten comments plus the header, and a full page enables BOTH.
        waitFor(() -> lv.getRefreshableView().getCount() == 1 + 10);
        assertEquals(Mode.BOTH, lv.getMode());
        // Pulling from the end fetches page 2, which holds the last two comments; that short page
        // switches the mode back to pull-from-start.
        pull(lv, false);
        waitFor(() -> lv.getRefreshableView().getCount() == 1 + 12);
        assertEquals(Mode.PULL_FROM_START, lv.getMode());
        // Pulling from the start reloads only page 1, so the list shrinks back to ten comments.
        pull(lv, true);
        waitFor(() -> lv.getRefreshableView().getCount() == 1 + 10 && !lv.isRefreshing());
        assertEquals(Mode.BOTH, lv.getMode());
    }

    @Test
    public void withoutTheServerTheCommentsSayTheNetworkIsDown() {
        // The server is stopped before the screen opens, so its first request fails.
        server.stop();
        openComments(1);
        waitForToast(str(R.string.System_Err_NetNotAvaliable));
    }

    @Test
    public void aCommentsPictureOpensFullScreenAndASwipeShowsTheOtherOne() {
        ProductionCommentActivity screen = openComments(7);
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.pProductionComment_lvComment)).getRefreshableView();
        waitFor(() -> list.getCount() == 1 + 1);
        // Row 1 is product 7's only comment, and it holds two pictures.
        GridView pictures = list.getAdapter().getView(1, null, list).findViewById(R.id.listitem_productionComment_gvPicture);
        assertEquals(2, pictures.getCount());
        // Tapping position 1 asks the viewer to open at the second picture.
        pictures.performItemClick(null, 1, 1);
        Intent next = opened(screen, ImageViewerActivity.class);
        // The viewer receives every picture path of the comment together with the tapped index.
        assertEquals(asList("uploads/comment/4_1.png", "uploads/comment/4_2.png"), next.getStringArrayListExtra("images"));
        assertEquals(1, next.getIntExtra("currentPosition", -1));

        ImageViewerActivity viewer = open(ImageViewerActivity.class, next);
        ViewPager pager = viewer.findViewById(R.id.pImageViewer_vpPicture);
        // The title counts from one, so index 1 reads 2/2.
        assertEquals("2/2", text(viewer, R.id.pImageViewer_txtTitle));
        assertEquals(1, pager.getCurrentItem());
        // Waits until both pages exist and both images have loaded, so the swipe acts on a fully
        // built pager.
        waitFor(() -> pager.getChildCount() == 2
                && ((ImageView) pager.getChildAt(0).findViewById(R.id.pageitem_imageviewer_imgPicture)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1).findViewById(R.id.pageitem_imageviewer_imgPicture)).getDrawable() != null);
        // a finger swipes from left to right
        long t = SystemClock.uptimeMillis();
        // Down at x 20, five moves of 50 px spaced 10 ms apart, then up at x 270: a 250 px
        // rightward drag in 60 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 20 + 50 * i, 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 270, 100, 0));
        // A rightward drag goes back one page, from index 1 to index 0.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2", text(viewer, R.id.pImageViewer_txtTitle));
        click(viewer, R.id.pImageViewer_ibtn_back);
        assertTrue(viewer.isFinishing());
    }
}
