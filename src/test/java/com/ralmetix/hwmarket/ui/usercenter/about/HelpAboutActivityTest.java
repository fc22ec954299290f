/*
 * Tests Help and About, reached from the user centre without a login. Four of its items open the
 * server's web pages, and each page's title is checked. The fifth item checks the version three
 * ways against the test server: already current, a newer version whose download is held back to
 * inspect the dialog and then released to reach the installer, and a stopped server.
 */
package com.ralmetix.hwmarket.ui.usercenter.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.dialog.UpdateVersionDialog;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;
import com.ralmetix.hwmarket.ui.website.WebCoreActivity;
import com.ralmetix.hwmarket.ui.website.WebCoreActivityTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class HelpAboutActivityTest extends AppTestBase {

    /** Start, the user centre tab, then Help and About (no login needed). */
    private static HelpAboutActivity openFromUserCentre() {
        MainActivity main = StartTest.start();
        click(main, R.id.pMain_txtUsercenter);
        click(main, R.id.fUserinfo_txtLvItem7);
        Intent next = opened(main, HelpAboutActivity.class);
        return open(HelpAboutActivity.class, next);
    }

    @Test
    public void helpItemsShowTheServersPagesWithTheirTitles() throws Exception {
        HelpAboutActivity help = openFromUserCentre();
        // The third item is the version check, tested separately. titles lines up with items by
        // index.
        int[] items = {R.id.fAbout_lvItem1, R.id.fAbout_lvItem2, R.id.fAbout_lvItem4, R.id.fAbout_lvItem5};
        String[] titles = {"应用简介", "联系我们", "常见问题", "使用指南"};
        for (int i = 0; i < items.length; i++) {
            click(help, items[i]);
            Intent next = opened(help, WebCoreActivity.class);
            WebCoreActivity web = open(WebCoreActivity.class, next);
            WebCoreActivityTest.load(web);
            assertEquals(titles[i], WebCoreActivityTest.title(web));
        }
    }

    @Test
    public void versionCheckSaysItIsCurrentDownloadsANewerOneForTheInstallerOrSaysItFailed() {
        HelpAboutActivity help = openFromUserCentre();
        click(help, R.id.fAbout_lvItem3);
        // The "checking" toast appears before any answer. The answer then says the installed
        // version is current.
        assertEquals(str(R.string.VersionUpgrade_Checking), ShadowToast.getTextOfLatestToast());
        waitForToast(str(R.string.UpdateVersion_IsNew));

        // The returned latch holds back the download until it is counted down, which keeps the
        // update dialog showing so it can be inspected.
        CountDownLatch download = server.holdReleases();
        server.publishVersion(3, "3.0", true);
        click(help, R.id.fAbout_lvItem3);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        String message = ((TextView) update.findViewById(R.id.dialog_updateVersion_txtProgressTip)).getText().toString();
        // The message starts with the version name followed by two spaces, and ends with a newline
        // and "版本 3.0".
        assertTrue(message, message.startsWith("3.0  ") && message.endsWith("\n版本 3.0"));

        // Releasing the latch lets the download finish. The dialog then closes and an install
        // intent is started.
        download.countDown();
        waitFor(() -> !update.isShowing());
        Intent install = nextStarted(help);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("hwmarket-3.0.apk", apk.getName());
        ProgressBar bar = update.findViewById(R.id.dialog_updateVersion_progressBar);
        // The bar's maximum equals the file's length and its progress is full, so progress is
        // counted in bytes of the downloaded file.
        assertTrue(apk.length() > 0 && apk.length() == bar.getMax() && bar.getProgress() == bar.getMax());

        // With the server stopped, the check fails and the error toast is shown.
        server.stop();
        click(help, R.id.fAbout_lvItem3);
        waitForToast(str(R.string.VersionUpgrade_Err));
    }
}
