/*
 * Exercises CommentEditActivity from the order list, through the image selector, to the server,
 * and checks what the server stored through the comment list API. Pictures is registered as the
 * "media" content provider, so the multi-image selector's MediaStore query returns the PNG files
 * that png() writes into a temporary folder. The first test follows a fixed order: log in, open
 * the orders, tap the comment button, fill in stars and text, pick photos and submit. It then
 * hands the comment screen's result back to the order list so that its row updates. The other
 * tests open the comment screen straight from an intent and cover the input checks and the retry
 * dialogs.
 */
package com.ralmetix.hwmarket.ui.shopping;

import static com.ralmetix.hwmarket.ui.usercenter.order.ConfirmOrderTest.dialogMessage;
import static com.ralmetix.hwmarket.ui.usercenter.order.ProductionOrderTest.openOrders;
import static com.ralmetix.hwmarket.ui.usercenter.order.ProductionOrderTest.order;
import static com.ralmetix.hwmarket.ui.usercenter.order.ProductionOrderTest.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.usercenter.order.ProductionOrderActivity;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** Commenting on a product of a received order (CommentEditActivity), with photos picked in the image selector. */
public class CommentEditTest extends AppTestBase {

    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so
     * picture files never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The device's pictures, as the image selector reads them from MediaStore. */
    public static class Pictures extends ContentProvider {
        /**
         * The field is static because Robolectric constructs the provider itself; a test fills it
         * before registering the provider, and every query returns this same cursor.
         */
        static MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort order are ignored, so the selector sees exactly the rows
         * the test added, in the order they were added.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File png(File file) throws Exception {
        // Writes an 8×8 black RGB PNG over the file; calling it on an existing broken file, or on
        // a path not yet created, turns either into a readable picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Opens the comment page with the extras the order list passes for product 5 (row 1) of order 4 (row 0). */
    private static CommentEditActivity openComment() {
        // These are the same extras the first test receives from the real order list, positions
        // included.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentEditActivity.class)
                .putExtra("orderid", 4).putExtra("goodsid", 5).putExtra("goodsPosition", 1).putExtra("orderPosition", 0);
        return open(CommentEditActivity.class, intent);
    }

    private static void rateAndWrite(Activity comment, int stars, String text) {
        ((RatingBar) comment.findViewById(R.id.pCommentEdit_ratingScore)).setRating(stars);
        type(comment, R.id.pCommentEdit_etContent, text);
    }

    /** Taps the photo grid and returns the image selector's request. */
    private static IntentForResult tapPhotos(Activity comment) {
        GridView photos = comment.findViewById(R.id.pCommentEdit_gvPhotos);
        // Tapped on an empty grid, the first cell starts the image selector for a result.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        return shadowOf(comment).getNextStartedActivityForResult();
    }

    private static Dialog waitForMessage(String message) {
        // dialogMessage reads the latest dialog's text; once it matches, that same dialog is
        // returned so its OK button can be tapped.
        waitFor(() -> message.equals(dialogMessage()));
        return ShadowDialog.getLatestDialog();
    }

    /** The newest comment on product 5, as the server keeps it. */
    private static JsonObject newestComment() throws Exception {
        // Asks for page 1 of product 5's comments, ten per page, and takes element 0, which these
        // tests rely on being the newest comment.
        return api(NetworkUtils.FLAG_COMMENT_GET_LIST, "gid", "5", "page", "1", "pagesize", "10").getAsJsonArray("list").get(0).getAsJsonObject();
    }

    @Test
    public void commentsWithTwoPhotosAndTheOrderListMarksTheProduct() throws Exception {
        login(open(LoginActivity.class));
        // The cursor has only the DATA column, the file path, with one row per picture.
        Pictures.rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        Pictures.rows.addRow(new Object[] {png(folder.newFile("a.png")).getPath()});
        Pictures.rows.addRow(new Object[] {png(folder.newFile("b.png")).getPath()});
        // Registers the provider under the "media" authority, which is where MediaStore image
        // queries go.
        Robolectric.setupContentProvider(Pictures.class, "media");
        ProductionOrderActivity orders = openOrders(5, 1);
        // performClick returns true only when a listener handled the tap, so this also proves the
        // comment button is active.
        assertTrue(product(order(orders, 0), 1).findViewById(R.id.listitem_productionInOrder_txtComment).performClick());
        IntentForResult edit = shadowOf(orders).getNextStartedActivityForResult();
        // The order list starts the comment screen with request code 5; the same intent is used
        // later to route the result back.
        assertEquals(5, edit.requestCode);
        CommentEditActivity comment = open(CommentEditActivity.class, edit.intent);
        rateAndWrite(comment, 4, "很香，还会再买");

        IntentForResult select = tapPhotos(comment);
        // The comment screen starts the selector with request code 6 and a limit of 8 pictures.
        assertEquals(6, select.requestCode);
        assertEquals(8, select.intent.getIntExtra("max_select_count", 0));
        MultiImageSelectorActivity selector = open(MultiImageSelectorActivity.class, select.intent);
        // The selector's views are reached by position: child 1 of the root is the picture list,
        // and child 0 is the top bar, whose child 1 confirms the choice.
        ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        ListView rows = (ListView) root.getChildAt(1);
        // Ticks a.png and b.png, in the order the provider returned them.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertTrue(((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick());
        // Robolectric does not pass results between activities by itself, so the selector's result
        // code and intent are fed to the comment screen by hand.
        shadowOf(comment).receiveResult(select.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // Two photos were picked, so the grid counts two cells.
        assertEquals(2, ((GridView) comment.findViewById(R.id.pCommentEdit_gvPhotos)).getCount());

        click(comment, R.id.pCommentEdit_txtSubmit);
        // The activity finishes only after the server has accepted the comment.
        waitFor(comment::isFinishing);
        waitForToast(str(R.string.Comment_SubmitOk));
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        // The comment screen's result goes back to the order list with the original request
        // intent, as the framework would deliver it.
        shadowOf(orders).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(comment).getResultIntent());
        // Runs the main looper's queued work so the order rows are redrawn before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View button = product(order(orders, 0), 1).findViewById(R.id.listitem_productionInOrder_txtComment);
        assertEquals(str(R.string.Comment_HadComment), ((TextView) button).getText().toString());
        // The button now reads as already commented and no longer has a listener, so the product
        // cannot be commented on twice.
        assertFalse(button.hasOnClickListeners());

        JsonObject saved = newestComment();
        assertEquals("很香，还会再买", saved.get("comment").getAsString());
        assertEquals(4, saved.get("star").getAsInt());
        // Both selected photos were uploaded and stored with the comment.
        assertEquals(2, saved.getAsJsonArray("img").size());
    }

    @Test
    public void starsAndTextAreRequired() {
        login(open(LoginActivity.class));
        CommentEditActivity comment = openComment();
        // Zero stars is rejected first, even though text is present.
        rateAndWrite(comment, 0, "很香");
        click(comment, R.id.pCommentEdit_txtSubmit);
        waitForToast(str(R.string.Comment_InputStarNum));
        // With stars set, empty text is the next thing rejected.
        rateAndWrite(comment, 3, "");
        click(comment, R.id.pCommentEdit_txtSubmit);
        waitForToast(str(R.string.Comment_InputComment));
        // Neither failed submit closes the screen.
        assertFalse(comment.isFinishing());
    }

    @Test
    public void aRefusedCommentAndAFailedPhotoAreRetriedFromTheirDialogs() throws Exception {
        login(open(LoginActivity.class));
        File good = png(folder.newFile("good.png"));
        // This file is not a PNG, so its first upload fails.
        File broken = folder.newFile("broken.png");
        Files.write(broken.toPath(), "not a picture".getBytes());
        // The file is only named and never created, so its first upload fails because there is
        // nothing to read.
        File gone = new File(folder.getRoot(), "gone.png"); // picked, then deleted before the upload
        CommentEditActivity comment = openComment();
        rateAndWrite(comment, 5, "不错");
        // Three paths in this order: one valid, one unreadable, one absent.
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(good.getPath(), broken.getPath(), gone.getPath()));
        // Skips the selector: a hand-built result carries the paths under the selector's result
        // extra.
        shadowOf(comment).receiveResult(tapPhotos(comment).intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, picked));

        // the order is back in delivery: the server refuses the comment
        server.setOrderStatus(4, 4);
        click(comment, R.id.pCommentEdit_txtSubmit);
        // The refused comment leaves a retry dialog open.
        Dialog retry = waitForMessage(str(R.string.Comment_Message));
        // Status 5 lets the server accept the comment again before OK is tapped, so the retry goes
        // through.
        server.setOrderStatus(4, 5);
        assertTrue(retry.findViewById(R.id.dialog_messagebox_txtOk).performClick());

        // The comment is now saved, but two of the three photos failed, so the dialog shows the
        // count 2.
        Dialog retryPhotos = waitForMessage(str(R.string.Comment_Message_UploadImage, 2));
        // At this point only the good photo is stored.
        assertEquals(1, newestComment().getAsJsonArray("img").size());
        // Rewriting both files as valid PNGs makes the retried uploads succeed.
        png(broken);
        png(gone);
        assertTrue(retryPhotos.findViewById(R.id.dialog_messagebox_txtOk).performClick());
        waitFor(comment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        // After the retry the comment holds all three photos.
        assertEquals(3, newestComment().getAsJsonArray("img").size());
    }
}
