/*
 * Lets a user sign in with a name and password, pre-filling both fields from the user config store
 * when earlier values were saved there. The login button validates the fields and passes them to
 * NetworkTask.login with this activity as the listener, so the result comes back through loginOk
 * or loginFailed. On success the current field values are encrypted with AESUtils and saved along
 * with the auto-login flag, a UsrInfoChangeEvent is posted and the activity closes with RESULT_OK.
 * On failure the stored values are blanked.
 */
package com.ralmetix.hwmarket.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.listener.IOnLoginLIstener;
import com.ralmetix.hwmarket.assembly.network.NetworkTask;
import com.ralmetix.hwmarket.assembly.utils.generic.AESUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ConfigUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.data.constant.ConfigConst;
import com.ralmetix.hwmarket.data.event.UsrInfoChangeEvent;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.register.FindbackPwdActivity;
import com.ralmetix.hwmarket.ui.register.RegisterValidateActivity;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

@BackAction(isControlBack = true)
@ContentView(R.layout.activity_login)
public class LoginActivity extends BasicActivity implements IOnLoginLIstener {

    @ViewInject(R.id.pLogin_etUserName)
    private EditText etUserName;
    @ViewInject(R.id.pLogin_etUserPwd)
    private EditText etUserPwd;

    /**
     * Handle to the user config store, assigned in onCreate and then used by both login callbacks
     * to write the saved credentials.
     */
    private ConfigUtils configer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {
            configer = ConfigUtils.getInstance(this, ConfigConst.CONFIG_USER);
            // Both keys must be present and non-empty before decrypting; since loginFailed writes
            // empty strings, the fields start blank after a failed login.
            if(configer.contains(ConfigConst.TAG_USER_NAME) && configer.contains(ConfigConst.TAG_USER_PWD))
            {
                String usrname = (String)configer.get(ConfigConst.TAG_USER_NAME, "");
                String password = (String)configer.get(ConfigConst.TAG_USER_PWD, "");
                if(!TextUtils.isEmpty(usrname) && !TextUtils.isEmpty(password))
                {
                    etUserName.setText(new AESUtils().decrypt(usrname));
                    etUserPwd.setText(new AESUtils().decrypt(password));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while reading or decrypting the saved values only leaves the fields
            // empty; the screen still opens.
            e.printStackTrace();
        }
    }

    @OnClick({R.id.pLogin_imgBack, R.id.pLogin_txtLogin,
            R.id.pLogin_txtRegister, R.id.pLogin_txtForgotPwd})
    public void onViewClick(View view)
    {
        switch (view.getId())
        {
            case R.id.pLogin_imgBack: ActivityUtils.goBack(this); break;
            case R.id.pLogin_txtLogin: login(); break;
            case R.id.pLogin_txtRegister:
                startActivity(new Intent(this, RegisterValidateActivity.class)); break;
            case R.id.pLogin_txtForgotPwd: ActivityUtils.goForward(this, FindbackPwdActivity.class, false); break;
            default: break;
        }
    }

    /**
     * The name is checked first, so when both are empty only the name error is shown; it returns
     * true only when both strings are non-empty, with no trimming.
     */
    private boolean isValidate(String uname, String password)
    {
        boolean catched = false;
        if(uname.isEmpty())
            ToastUtils.showGenericToast(this, R.string.Usr_Login_Err_1817);
        else if (password.isEmpty())
            ToastUtils.showGenericToast(this, R.string.Usr_Login_Err_1831);
        else
            catched = true;
        return catched;
    }

    private void login()
    {
        String name = etUserName.getText().toString();
        String password = etUserPwd.getText().toString();

        if(isValidate(name, password))
        {
            // This activity is passed as the listener, so the outcome arrives through loginOk or
            // loginFailed rather than as a return value.
            NetworkTask.login(this, true, name, password, this);
        }
    }

    /**
     * Saves the field values as they read when the callback runs, not the strings that were sent
     * in login.
     */
    @Override
    public void loginOk() {
        try
        {
            configer.put(ConfigConst.TAG_IS_AUTOLOGIN, true);
            configer.put(ConfigConst.TAG_USER_NAME, new AESUtils().encrypt(etUserName.getText().toString()));
            configer.put(ConfigConst.TAG_USER_PWD, new AESUtils().encrypt(etUserPwd.getText().toString()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // Because this runs in finally, the change event is posted and the screen closes with
            // RESULT_OK even when encrypting or saving the credentials throws.
            EventBus.getDefault().post(new UsrInfoChangeEvent(true));
            ActivityUtils.goBack(this, RESULT_OK);
        }
    }

    /**
     * Writes empty strings instead of removing the keys; onCreate treats empty values the same as
     * missing ones.
     */
    @Override
    public void loginFailed() {
        configer.put(ConfigConst.TAG_IS_AUTOLOGIN, false);
        configer.put(ConfigConst.TAG_USER_NAME, "");
        configer.put(ConfigConst.TAG_USER_PWD, "");
    }
}
