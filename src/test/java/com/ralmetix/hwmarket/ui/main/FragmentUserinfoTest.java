/*
 * Drives MainActivity's user-centre tab against the test server and checks the profile summary,
 * the error for a rejected login key, logging out, and replacing the avatar. Every test except the
 * expired-session one first calls openUserCentre, which fills the main field that the text and
 * avatarWidth helpers read. The avatar tests chain three helpers. chooseAvatarFrom picks an
 * action-sheet item and returns the camera or gallery intent. cropAfter fakes that intent's result
 * and waits for the crop the app starts. The test then writes a picture to the crop's output file
 * and fakes the crop's result, which sets off the upload.
 */
package com.ralmetix.hwmarket.ui.main;

import static com.ralmetix.hwmarket.ui.AutoLoginTest.remember;
import static com.ralmetix.hwmarket.ui.AutoLoginTest.userIni;
import static com.ralmetix.hwmarket.ui.AutoLoginTest.waitForRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Jobs 6, 7 and 9: the user centre (MainActivity's fourth tab): summary, log out, avatar. */
public class FragmentUserinfoTest extends AppTestBase {

    /**
     * Set by openUserCentre, or directly by a test; the helpers below read it, so they only work
     * once a test has started the app.
     */
    private MainActivity main;

    private String text(int id) {
        return text(main, id);
    }

    private int avatarWidth() {
        // Gives the bitmap width, or -1 while the image view holds no BitmapDrawable. A test can
        // then wait for an exact width, 64 from the server or 9 after an upload, without a
        // drawable of another type matching.
        Drawable d = ((ImageView) main.findViewById(R.id.fUserinfo_imgHead)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** Opens the user centre (logged in unless told otherwise) and waits for the demo account's profile. */
    private void openUserCentre(boolean login) {
        main = StartTest.start();
        if (login) {
            login(main);
        }
        // Both paths wait for the login before opening the tab. With login false, the login has to
        // come from elsewhere, such as the remembered credentials the logout test stores.
        waitFor(UserToken::isLogin);
        click(main, R.id.pMain_txtUsercenter);
        // Waiting for the demo account's nickname means the profile answer has reached the views
        // before a test reads any field.
        waitFor(() -> "HW演示用户".equals(text(R.id.fUserinfo_txtNickName)));
    }

    /** Taps the avatar and an item of its action sheet; returns the camera or gallery intent started. */
    private Intent chooseAvatarFrom(int item) {
        click(main, R.id.fUserinfo_imgHead);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(item).performClick();
        // The sheet must have closed once its item is chosen.
        assertFalse(sheet.isShowing());
        // Robolectric's queue of activities started for a result gives up this entry, so the next
        // read sees only later starts.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Hands the picker's result back and waits for the crop screen the app then starts. */
    private Intent cropAfter(Intent picker, Intent result) {
        // The picker's intent is answered as if it came back with RESULT_OK and the given data.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, result);
        IntentForResult[] crop = new IntentForResult[1];
        // The one-element array lets the lambda keep the entry it polled. Each poll removes an
        // entry from the queue, so starts other than the crop are dropped until a crop action
        // appears.
        waitFor(() -> (crop[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && "com.android.camera.action.CROP".equals(crop[0].intent.getAction()));
        return crop[0].intent;
    }

    private static File output(Intent crop) {
        // The app names the crop's destination in a Uri extra called output. No crop screen runs
        // under the test, so the test writes the cropped picture to that path itself.
        return new File(((Uri) crop.getParcelableExtra("output")).getPath());
    }

    @Test
    public void summaryShowsProfileAndOrderCounts() {
        openUserCentre(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fUserinfo_llUserinfoBoard).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fUserinfo_llLoginBoard).getVisibility());
        // The expected texts are built from the same format resources, filled with the demo
        // profile's level, score and wallet.
        assertEquals(str(R.string.userinfo_level, "普通会员"), text(R.id.fUserinfo_txtLevel));
        assertEquals(str(R.string.userinfo_score, 1500), text(R.id.fUserinfo_txtScore));
        assertEquals(str(R.string.userinfo_wallet, 200.0f), text(R.id.fUserinfo_txtWallet));
        // one order awaits payment (state 1), two await delivery (states 3 and 4)
        waitFor(() -> "1".equals(text(R.id.fUserinfo_bvSend2Other)) && "2".equals(text(R.id.fUserinfo_bvGoods2Receive)));
        // each order cell has room for its icon and its label
        for (int cell : new int[] {R.id.fUserinfo_flSelectorItem2, R.id.fUserinfo_flSelectorItem3, R.id.fUserinfo_flSelectorItem4}) {
            TextView label = (TextView) ((ViewGroup) main.findViewById(cell)).getChildAt(0);
            // Index 1 of the compound drawables is the top one, the icon. Padding plus icon height
            // plus one text size must fit within the label's height.
            int icon = label.getCompoundDrawables()[1].getIntrinsicHeight();
            assertTrue(label.getPaddingTop() + icon + label.getTextSize() <= label.getHeight());
        }
        // the avatar is the server's 64 x 64 picture, not the placeholder
        waitFor(() -> avatarWidth() == 64);
    }

    @Test
    public void expiredSessionShowsTheServersError() {
        main = StartTest.start();
        login(main);
        // The key is swapped after login, so the profile request made when the tab opens carries a
        // key the server rejects. The nickname then keeps the resource default.
        UserToken.loginInfo.loginkey = "expired";
        click(main, R.id.pMain_txtUsercenter);
        waitForToast(str(R.string.Usr_GetInfo_Err_1001));
        assertEquals(str(R.string.userinfo_nickname), text(R.id.fUserinfo_txtNickName));
    }

    @Test
    public void logoutShowsTheLoginBoardAndEndsTheRememberedLogin() throws Exception {
        // Stores the account as remembered for auto-login; the start below then logs in without
        // calling login, and openUserCentre(false) only waits for it.
        remember(ACCOUNT, PASSWORD);
        openUserCentre(false);
        // The cart badge shows 3 before logout, so its being hidden afterwards shows that logout
        // cleared it.
        assertEquals("3", text(R.id.pMain_txtGoodsNum));

        click(main, R.id.fUserinfo_txtLogout);
        assertFalse(UserToken.isLogin());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fUserinfo_llLoginBoard).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fUserinfo_llUserinfoBoard).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fUserinfo_txtLogout).getVisibility());
        assertEquals(str(R.string.userinfo_nickname), text(R.id.fUserinfo_txtNickName));
        assertEquals(View.GONE, main.findViewById(R.id.pMain_txtGoodsNum).getVisibility());
        // is_autologin is read with true as its default, so a missing key fails the check as well
        // as a true value.
        assertFalse((Boolean) userIni().get("is_autologin", true));
        // logged out, the user centre's items lead to the login screen
        click(main, R.id.fUserinfo_txtLvItem1);
        assertEquals("com.ralmetix.hwmarket.ui.login.LoginActivity", nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void avatarFromTheCameraIsCroppedUploadedAndShown() throws Exception {
        openUserCentre(true);
        Intent camera = chooseAvatarFrom(R.id.dialog_actionSheet_txtTakePhoto);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera hands back a 40 x 40 bitmap, but the crop output below is 9 x 9. An avatar
        // width of 9 later shows that the uploaded crop is what gets displayed, not the camera
        // bitmap.
        Intent crop = cropAfter(camera, new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "png", output(crop));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());

        waitForToast(str(R.string.Usr_InfoEdit_UploadHead_OK));
        // Only the prefix of the new head path is checked.
        assertTrue(UserToken.usrinfo.head.startsWith("uploads/head/1_"));
        waitFor(() -> avatarWidth() == 9);
    }

    @Test
    public void avatarFromTheGalleryNeedsAReadablePictureAndAnOkCrop() throws Exception {
        openUserCentre(true);
        Intent gallery = chooseAvatarFrom(R.id.dialog_actionSheet_txtPickFromPhotos);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // A file Uri naming no file must end in the unknown-error toast.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///no/such.png")));
        waitForToast(str(R.string.activity_user_info_unKnownError));

        // a cancelled crop sends nothing, even where a picture was written
        File picture = File.createTempFile("photo", ".png");
        // A real temp file gives the gallery a readable Uri, which the crop intent must carry on
        // as its data.
        picture.deleteOnExit();
        Intent crop = cropAfter(chooseAvatarFrom(R.id.dialog_actionSheet_txtPickFromPhotos), new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Uri.fromFile(picture), crop.getData());
        ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "png", output(crop));
        // Cancelled with no data. waitForRequests lets any request finish, and the head check at
        // the end shows nothing replaced the avatar.
        shadowOf(main).receiveResult(crop, Activity.RESULT_CANCELED, null);
        waitForRequests();

        // a crop whose output is no picture: the server refuses it
        crop = cropAfter(chooseAvatarFrom(R.id.dialog_actionSheet_txtPickFromPhotos), new Intent().setData(Uri.fromFile(picture)));
        // Text bytes in the output file are refused with error 1836, and the head keeps the demo
        // profile's path.
        Files.write(output(crop).toPath(), "not a picture".getBytes());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitForToast(str(R.string.Usr_InfoEdit_Err_1836));
        assertEquals("uploads/head/1.png", UserToken.usrinfo.head);
    }
}
