/*
 * Robolectric tests of the password change screen. The first test goes from a remembered login
 * through the user centre to the change form, then checks that the new password is both prefilled
 * on the login screen and good enough to log in again on its own. The second test checks the
 * form's local refusals in turn, then a refusal the server sends back. Both tests lean on the
 * AppTestBase helpers and on the static session in UserToken.
 */
package com.ralmetix.hwmarket.ui.usercenter;

import static com.ralmetix.hwmarket.ui.AutoLoginTest.remember;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;
import com.ralmetix.hwmarket.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 5: change the password from the user centre; the login stays remembered. */
public class ChangePwdActivityTest extends AppTestBase {

    /**
     * One complete submission: the three fields are typed and submit is tapped. Any toast read
     * after a call to this method is the answer to that single attempt.
     */
    private static void fill(ChangePwdActivity activity, String old, String pwd, String repeat) {
        type(activity, R.id.pChangePwd_etOldPassword, old);
        type(activity, R.id.pChangePwd_etPassword, pwd);
        type(activity, R.id.pChangePwd_etPasswordRepet, repeat);
        click(activity, R.id.pChangePwd_txtSubmit);
    }

    @Test
    public void changedPasswordIsRememberedForTheNextLogin() throws Exception {
        // The account is remembered before start so that the app logs in without help. The wait on
        // isLogin then covers that automatic login.
        remember(ACCOUNT, PASSWORD);
        MainActivity main = StartTest.start();
        waitFor(UserToken::isLogin);
        click(main, R.id.pMain_txtUsercenter);
        click(main, R.id.fUserinfo_txtLvItem6);
        Intent next = opened(main, ChangePwdActivity.class);
        ChangePwdActivity change = open(ChangePwdActivity.class, next);
        fill(change, PASSWORD, "654321", "654321");

        // The success toast has to be awaited because the answer comes back asynchronously. Only
        // after it arrives is the screen expected to be finishing.
        waitForToast(str(R.string.ChangePwd_Change_Ok));
        assertTrue(change.isFinishing());
        // the login screen is prefilled with the new password
        LoginActivity login = open(LoginActivity.class);
        assertEquals("654321", text(login, R.id.pLogin_etUserPwd));
        // and the next start (the session gone) logs in with it
        UserToken.loginInfo = null;
        UserToken.usrinfo = null;
        open(MainActivity.class);
        waitFor(UserToken::isLogin);
    }

    @Test
    public void inputChecksAndAWrongOldPassword() {
        ChangePwdActivity change = open(ChangePwdActivity.class);
        login(change);
        // These refusals come without a server call, so each toast is read at once. They are
        // checked in this order: empty old password, empty new password, then a repeat that does
        // not match.
        fill(change, "", "654321", "654321");
        assertEquals(str(R.string.ChangePwd_OldPasswordHint), ShadowToast.getTextOfLatestToast());
        fill(change, PASSWORD, "", "");
        assertEquals(str(R.string.ChangePwd_PasswordHint), ShadowToast.getTextOfLatestToast());
        fill(change, PASSWORD, "654321", "654322");
        assertEquals(str(R.string.ChangePwd_PasswordIsNotEqual), ShadowToast.getTextOfLatestToast());

        // 111111 is not the account's password. The server refuses it asynchronously, and the
        // screen stays open.
        fill(change, "111111", "654321", "654321");
        waitForToast(str(R.string.Usr_PwdReset_Err_1834));
        assertFalse(change.isFinishing());
    }
}
