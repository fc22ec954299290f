/*
 * Checks the remembered login. The helpers write User.ini the same way the login screen does, then
 * start the main screen and wait for the network callbacks to finish before checking the login
 * state. LoginActivityTest reuses remember and userIni to preset and read the stored login.
 */
package com.ralmetix.hwmarket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;


import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.generic.AESUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ConfigUtils;
import com.ralmetix.hwmarket.data.sysdata.UserToken;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the remembered login (User.ini) logs the user in when the main screen starts. */
public class AutoLoginTest extends AppTestBase {

    /**
     * Opens the same User.ini store the app reads, through ConfigUtils.getInstance with that file
     * name.
     */
    public static ConfigUtils userIni() {
        return ConfigUtils.getInstance(RuntimeEnvironment.getApplication(), "User.ini");
    }

    /** Remembers a login the way LoginActivity.loginOk stores it. */
    public static void remember(String account, String password) throws Exception {
        // The flag is stored as a plain boolean, while the account and password are stored as
        // AESUtils ciphertext.
        userIni().put("is_autologin", true);
        userIni().put("usr_name", new AESUtils().encrypt(account));
        userIni().put("usr_pwd", new AESUtils().encrypt(password));
    }

    /** Waits until every request the app sent has been answered and its callback has run. */
    public static void waitForRequests() {
        // Treats a live thread named "HttpUtils" as an unanswered request, and returns as soon as
        // no thread has that name, including when no request was ever sent.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("HttpUtils")));
    }

    @Test
    public void rememberedLoginLogsInSilentlyAtStart() throws Exception {
        remember(ACCOUNT, PASSWORD);
        MainActivity main = StartTest.start();
        // The login reply arrives asynchronously, so the test waits for it instead of asserting
        // right after start.
        waitFor(UserToken::isLogin);
        assertEquals(ACCOUNT, UserToken.usrinfo.account);
        // the cart badge shows the 3 pieces in the demo account's cart
        assertEquals("3", text(main, R.id.pMain_txtGoodsNum));
        // Null means no toast was shown at all, which is what makes the login silent.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLoginWhenSwitchedOffOrRefused() throws Exception {
        // logged out before (is_autologin false): the name and password stay, but nothing is sent
        remember(ACCOUNT, PASSWORD);
        // Only the flag is overwritten, so the encrypted name and password from remember stay in
        // place.
        userIni().put("is_autologin", false);
        open(MainActivity.class);
        waitForRequests();
        assertFalse(UserToken.isLogin());

        // the server refuses the remembered password: silent, still logged out
        remember(ACCOUNT, "654321");
        open(MainActivity.class);
        waitForRequests();
        assertFalse(UserToken.isLogin());
        // The refusal of the remembered password also shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
