/*
 * Tests the main screen: switching between the four tabs, the cart tab's gate for logged-out
 * users, the version check at start with its optional and mandatory update dialog, and the
 * back-key exit. shown finds out which tab fragment is visible. The update tests go through
 * startWithANewerVersion, so the dialog stays open long enough to be inspected.
 */
package com.ralmetix.hwmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.dialog.UpdateVersionDialog;
import com.ralmetix.hwmarket.assembly.service.FloatService;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.main.FragmentHome;
import com.ralmetix.hwmarket.ui.main.FragmentShopping;
import com.ralmetix.hwmarket.ui.main.FragmentTrolley;
import com.ralmetix.hwmarket.ui.main.FragmentUserinfo;
import com.ralmetix.hwmarket.ui.usercenter.about.HelpAboutActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * Returns the tag of the one tab fragment that is added and not hidden, or null if none is
     * added.
     */
    private static String shown(MainActivity main) {
        FragmentManager fm = main.getSupportFragmentManager();
        String shown = null;
        for (String tag : new String[]{FragmentHome.TAG, FragmentShopping.TAG, FragmentTrolley.TAG, FragmentUserinfo.TAG}) {
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null && !f.isHidden()) {
                // Fails as soon as a second visible fragment is found.
                assertNull("two tabs shown", shown);
                shown = tag;
            }
        }
        return shown;
    }

    /**
     * A dialog's views are looked up through its window's decor view.
     */
    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    @Test
    public void fourTabsSwitchAndTheCartSendsALoggedOutUserToTheLogin() {
        MainActivity main = StartTest.start();
        assertEquals(FragmentHome.TAG, shown(main));
        click(main, R.id.pMain_txtShopping);
        assertEquals(FragmentShopping.TAG, shown(main));

        click(main, R.id.pMain_txtCart);
        // While logged out, the cart tab starts LoginActivity and the shown tab stays as it was.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(FragmentShopping.TAG, shown(main));

        login(main);
        click(main, R.id.pMain_txtCart);
        // After logging in, the same click opens the cart tab.
        assertEquals(FragmentTrolley.TAG, shown(main));
        click(main, R.id.pMain_txtUsercenter);
        assertEquals(FragmentUserinfo.TAG, shown(main));
        click(main, R.id.pMain_txtHome);
        assertEquals(FragmentHome.TAG, shown(main));
    }

    /** Publishes version 2.0 (its download held by the server), starts the app and waits for the update dialog. */
    private MainActivity startWithANewerVersion(boolean must) {
        server.holdReleases();
        server.publishVersion(2, "2.0", must);
        MainActivity main = StartTest.start();
        // The version reply arrives asynchronously, so the test waits until the latest dialog is
        // the update dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
        return main;
    }

    @Test
    public void startChecksTheVersionSilentlyAndOffersANewerOne() {
        startWithANewerVersion(false);
        Dialog update = ShadowDialog.getLatestDialog();
        String message = text(update, R.id.dialog_updateVersion_txtProgressTip);
        // The text must begin with "2.0" and two spaces and end with a newline and the version
        // line; the middle part isn't checked.
        assertTrue(message, message.startsWith("2.0  ") && message.endsWith("\n版本 2.0"));
        // No toast at all proves the check at start is silent.
        assertEquals(0, ShadowToast.shownToastCount());
        update.findViewById(R.id.dialog_updateVersion_txtCancel).performClick();
        assertFalse(update.isShowing());
    }

    @Test
    public void aFailedDownloadSaysTheNetworkIsDownAndClosesTheUpdate() {
        startWithANewerVersion(true);
        Dialog update = ShadowDialog.getLatestDialog();
        // Stopping the server makes the held download fail, which produces the network toast and
        // closes the dialog.
        server.stop();
        waitForToast(str(R.string.System_Err_NetNotAvaliable));
        waitFor(() -> !update.isShowing());
    }

    @Test
    public void aMandatoryVersionCantBeSkipped() {
        MainActivity main = startWithANewerVersion(true);
        Dialog update = ShadowDialog.getLatestDialog();
        // For a mandatory version, back leaves the dialog open.
        update.onBackPressed();
        assertTrue(update.isShowing());
        update.findViewById(R.id.dialog_updateVersion_txtCancel).performClick();
        // Idling runs any pending main-looper work before the test checks that the screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAsksAndOkClosesEveryScreenOfTheApp() {
        MainActivity main = StartTest.start();
        // A second screen is open so the test can show that the exit closes screens other than
        // MainActivity too.
        HelpAboutActivity other = open(HelpAboutActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The back key is consumed, and an exit dialog appears instead of the screen finishing.
        assertTrue(main.dispatchKeyEvent(back));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.home_exitDialog_Title), text(ask, R.id.dialog_messagebox_txtTitle));
        assertEquals(str(R.string.home_exitDialog_Message), text(ask, R.id.dialog_messagebox_txtMessage));
        ask.findViewById(R.id.dialog_messagebox_txtCancel).performClick();
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());

        // Each back press shows a new dialog, so the latest dialog is this second one.
        main.dispatchKeyEvent(back);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_messagebox_txtOk).performClick();
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());
        // Confirming the exit also stops FloatService.
        assertEquals(FloatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }
}
