/*
 * Tests the login screen against the test server: a successful login that starts from the user
 * centre, local refusals of empty fields, and a password the server refuses. It uses
 * AutoLoginTest's remember and userIni to preset and read the stored login in User.ini.
 */
package com.ralmetix.hwmarket.ui.login;

import static com.ralmetix.hwmarket.ui.AutoLoginTest.remember;
import static com.ralmetix.hwmarket.ui.AutoLoginTest.userIni;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.utils.generic.AESUtils;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: log in with account and password. */
public class LoginActivityTest extends AppTestBase {

    @Test
    public void loginFromTheUserCentreIsRememberedAndShown() throws Exception {
        MainActivity main = StartTest.start();
        click(main, R.id.pMain_txtUsercenter);
        click(main, R.id.fUserinfo_txtLogin);
        // opened checks that the main screen started LoginActivity and returns that intent, so the
        // login screen is built with whatever extras its caller set.
        Intent next = opened(main, LoginActivity.class);
        LoginActivity login = open(LoginActivity.class, next);
        type(login, R.id.pLogin_etUserName, ACCOUNT);
        type(login, R.id.pLogin_etUserPwd, PASSWORD);
        click(login, R.id.pLogin_txtLogin);

        // The server's reply arrives asynchronously, so the test waits for the success toast.
        waitForToast(str(R.string.Usr_Login_Successful));
        assertTrue(login.isFinishing());
        // The login screen finishes and hands RESULT_OK back to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The main screen's cart badge shows the logged-in user's cart, which holds 3 pieces.
        assertEquals("3", text(main, R.id.pMain_txtGoodsNum));
        waitFor(() -> "HW演示用户".equals(text(main, R.id.fUserinfo_txtNickName)));
        // After a success, auto-login is switched on and the account is stored encrypted, so the
        // test decrypts it to compare.
        assertTrue((Boolean) userIni().get("is_autologin", false));
        assertEquals(ACCOUNT, new AESUtils().decrypt((String) userIni().get("usr_name", "")));

        // the next login screen comes prefilled
        LoginActivity again = open(LoginActivity.class);
        // A new login screen reads its fields back from User.ini.
        assertEquals(ACCOUNT, text(again, R.id.pLogin_etUserName));
        assertEquals(PASSWORD, text(again, R.id.pLogin_etUserPwd));
    }

    @Test
    public void emptyAccountOrPasswordIsRefused() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.pLogin_txtLogin);
        // These toasts are checked without waiting, so both refusals happen before any request is
        // sent: 1817 for an empty form and 1831 for a missing password.
        assertEquals(str(R.string.Usr_Login_Err_1817), ShadowToast.getTextOfLatestToast());
        type(login, R.id.pLogin_etUserName, ACCOUNT);
        click(login, R.id.pLogin_txtLogin);
        assertEquals(str(R.string.Usr_Login_Err_1831), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndForgetsTheLogin() throws Exception {
        remember(ACCOUNT, PASSWORD);
        LoginActivity login = open(LoginActivity.class);
        // Only the password is typed, because the account comes prefilled from the stored login.
        type(login, R.id.pLogin_etUserPwd, "654321");
        click(login, R.id.pLogin_txtLogin);

        waitForToast(str(R.string.Usr_Login_Err_1832));
        assertFalse(UserToken.isLogin());
        assertFalse(login.isFinishing());
        // A refusal switches auto-login off; the default of true makes a missing key fail the
        // check, so the flag must have been written as false.
        assertFalse((Boolean) userIni().get("is_autologin", true));
        // The default of null means the key must still exist, holding an empty password.
        assertEquals("", userIni().get("usr_pwd", null));
    }
}
