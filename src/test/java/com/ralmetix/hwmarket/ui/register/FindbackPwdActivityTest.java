/*
 * Walks the forgotten-password flow from LoginActivity. askCode opens FindbackPwdActivity, types
 * only the phone, asks for an SMS code and waits for the sent toast. fill then retypes all four
 * fields before each submit. One test resets with the code the test server recorded and logs in
 * with the new password; the other checks the input messages in order and the answer to a wrong
 * code.
 */
package com.ralmetix.hwmarket.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.network.NetworkTask;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 4: reset a forgotten password with an SMS code. */
public class FindbackPwdActivityTest extends AppTestBase {

    /**
     * Set by askCode; fill and both tests act on this screen.
     */
    private FindbackPwdActivity findback;

    private void fill(String phone, String code, String pwd, String repeat) {
        type(findback, R.id.pFindbackPwd_etPhone, phone);
        type(findback, R.id.pFindbackPwd_etVercode, code);
        type(findback, R.id.pFindbackPwd_etPassword, pwd);
        type(findback, R.id.pFindbackPwd_etPasswordRepet, repeat);
    }

    /** From the login screen's "forgot password" to the code sent to the demo account's phone. */
    private void askCode(LoginActivity login) {
        click(login, R.id.pLogin_txtForgotPwd);
        Intent next = opened(login, FindbackPwdActivity.class);
        findback = open(FindbackPwdActivity.class, next);
        fill(ACCOUNT, "", "", "");
        click(findback, R.id.pFindbackPwd_txtSendVercode);
        waitForToast(str(R.string.Usr_Register_Validate_SendOK));
    }

    @Test
    public void resetWithTheSmsCodeThenLogInWithTheNewPassword() {
        LoginActivity login = open(LoginActivity.class);
        askCode(login);
        // server.lastCode returns the code the test server sent to that phone.
        fill(ACCOUNT, server.lastCode(ACCOUNT), "654321", "654321");
        click(findback, R.id.pFindbackPwd_txtSubmit);

        waitForToast(str(R.string.Usr_FindbackPwd_Successfull));
        assertTrue(findback.isFinishing());
        // Only the reset screen closes; the login screen stays open for the new login.
        assertFalse(login.isFinishing());
        // Logging in with the new password shows that the reset took effect.
        NetworkTask.login(login, false, ACCOUNT, "654321", null);
        waitFor(UserToken::isLogin);
    }

    @Test
    public void inputChecksAndAWrongCode() {
        askCode(open(LoginActivity.class));
        fill("", "", "", "");
        click(findback, R.id.pFindbackPwd_txtSendVercode);
        // These toasts are read at once, without waiting, so each check is answered before any
        // request.
        assertEquals(str(R.string.Usr_Register_Err_1817), ShadowToast.getTextOfLatestToast());
        fill("12345678901", "", "", "");
        click(findback, R.id.pFindbackPwd_txtSubmit);
        assertEquals(str(R.string.Usr_Register_Err_1818), ShadowToast.getTextOfLatestToast());
        // Each fill changes one thing, so exactly one check fails each time: a missing code, an
        // empty password, then a repeat that differs.
        fill(ACCOUNT, "", "654321", "654321");
        click(findback, R.id.pFindbackPwd_txtSubmit);
        assertEquals(str(R.string.Usr_Register_Err_1821), ShadowToast.getTextOfLatestToast());
        fill(ACCOUNT, "123456", "", "");
        click(findback, R.id.pFindbackPwd_txtSubmit);
        assertEquals(str(R.string.Usr_Register_PasswordIsEmpty), ShadowToast.getTextOfLatestToast());
        fill(ACCOUNT, "123456", "654321", "654322");
        click(findback, R.id.pFindbackPwd_txtSubmit);
        assertEquals(str(R.string.Usr_Register_PasswordIsNotEqual), ShadowToast.getTextOfLatestToast());

        // The wrong code is chosen to differ from whatever code was actually sent.
        String wrong = "000000".equals(server.lastCode(ACCOUNT)) ? "111111" : "000000";
        fill(ACCOUNT, wrong, "654321", "654321");
        click(findback, R.id.pFindbackPwd_txtSubmit);
        waitForToast(str(R.string.Usr_FindbackPwd_Err_1822));
        // A refused code keeps the screen open.
        assertFalse(findback.isFinishing());
    }
}
