/*
 * Covers registration. askCode goes from LoginActivity to RegisterValidateActivity, types a phone
 * and asks for a code, without waiting for the answer. On success the app opens RegisterActivity
 * with the phone as an extra. There the test types the code the test server recorded and a
 * password, then logs in with the new account. The other test checks an empty phone, a malformed
 * phone and one already registered.
 */
package com.ralmetix.hwmarket.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.network.NetworkTask;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 3: register with a phone number and the SMS code (RegisterValidateActivity, then RegisterActivity). */
public class RegisterTest extends AppTestBase {

    /**
     * Registers successfully in the first test, unlike ACCOUNT, which the server reports as
     * already registered.
     */
    private static final String PHONE = "13912345678";

    /** From the login screen to the code screen, with the phone typed and the code asked for. */
    private static RegisterValidateActivity askCode(LoginActivity login, String phone) {
        click(login, R.id.pLogin_txtRegister);
        Intent next = opened(login, RegisterValidateActivity.class);
        RegisterValidateActivity validate = open(RegisterValidateActivity.class, next);
        type(validate, R.id.pRegisterValidate_etPhoneNumber, phone);
        click(validate, R.id.pRegisterValidate_txtGetVercode);
        return validate;
    }

    @Test
    public void registerWithTheSmsCodeAndLogIn() {
        LoginActivity login = open(LoginActivity.class);
        RegisterValidateActivity validate = askCode(login, PHONE);
        waitForToast(str(R.string.Usr_Register_Validate_SendOK));
        Intent next = opened(validate, RegisterActivity.class);
        // The phone is passed to RegisterActivity in the phone extra.
        assertEquals(PHONE, next.getStringExtra("phone"));

        RegisterActivity register = open(RegisterActivity.class, next);
        type(register, R.id.pRegister_etVercode, server.lastCode(PHONE));
        type(register, R.id.pRegister_etPassword, "abc123");
        click(register, R.id.pRegister_txtRegister);
        waitForToast(str(R.string.Usr_Register_OK));
        // both register screens close: the user is back on the login screen, not logged in
        assertTrue(register.isFinishing());
        assertTrue(validate.isFinishing());
        assertFalse(login.isFinishing());
        assertFalse(UserToken.isLogin());
        // the new account logs in
        NetworkTask.login(login, false, PHONE, "abc123", null);
        waitFor(UserToken::isLogin);
    }

    @Test
    public void phoneChecksAndARegisteredPhone() {
        LoginActivity login = open(LoginActivity.class);
        RegisterValidateActivity validate = askCode(login, "");
        // The empty phone is refused at once, since the toast is read without waiting.
        assertEquals(str(R.string.Usr_Register_Validate_PhoneIsEmpty), ShadowToast.getTextOfLatestToast());
        type(validate, R.id.pRegisterValidate_etPhoneNumber, "12345678901");
        click(validate, R.id.pRegisterValidate_txtGetVercode);
        // An eleven-digit number can still fail the phone check.
        assertEquals(str(R.string.Usr_Register_Validate_PhoneIsError), ShadowToast.getTextOfLatestToast());

        type(validate, R.id.pRegisterValidate_etPhoneNumber, ACCOUNT);
        click(validate, R.id.pRegisterValidate_txtGetVercode);
        waitForToast(str(R.string.Usr_Register_Validate_Err_1819));
        // The demo account's phone gets error 1819, and no RegisterActivity is started.
        assertNull(nextStarted(validate));
    }
}
