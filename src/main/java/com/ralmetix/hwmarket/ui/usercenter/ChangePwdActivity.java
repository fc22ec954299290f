/*
 * Lets a signed-in user change their password. A click on submit runs resetSecrect, which reads
 * the three fields and checks them with checkInput. Only if they pass does it post them, with the
 * current login key, through NetworkUtils while a progress dialog is shown. The callback closes
 * the dialog and passes the response to dealRegisteReponseResult. On success that method replaces
 * the login key and ids in UserToken, stores the encrypted new password in the user config and
 * leaves the screen; every failure ends in a toast on the same form.
 */
package com.ralmetix.hwmarket.ui.usercenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.utils.generic.AESUtils;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ConfigUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.data.constant.ConfigConst;
import com.ralmetix.hwmarket.data.entry.RegisteInfoEntry;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@BackAction(isControlBack = true)
@ContentView(R.layout.activity_change_pwd)
public class ChangePwdActivity extends BasicActivity {
    /**
     * These fields are filled by the xUtils ViewInject annotation from the layout named in
     * ContentView, not by findViewById.
     */
    @ViewInject(R.id.pChangePwd_etOldPassword)
    private EditText etOldPwd;

    @ViewInject(R.id.pChangePwd_etPassword)
    private EditText etPassword;

    @ViewInject(R.id.pChangePwd_etPasswordRepet)
    private EditText etPasswordRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * One handler serves both the header back icon and the submit button; the view id picks the
     * action.
     */
    @OnClick({ R.id.header_generic_imgIcoLeft, R.id.pChangePwd_txtSubmit })
    public void onViewClick(View view) {
        switch (view.getId()) {
        case R.id.pChangePwd_txtSubmit:
            resetSecrect();
            break;

        case R.id.header_generic_imgIcoLeft:
            ActivityUtils.goBack(this);
            break;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is toasted. The repeat field has no
     * emptiness check of its own: a non-empty new password with an empty repeat fails equals and
     * shows the mismatch message. No length rule is applied. Returns true only when every check
     * passes.
     */
    private boolean checkInput(String oldPwd, String pwd, String pwdRepeat) {
        boolean ret = false;
        if (TextUtils.isEmpty(oldPwd)) {
            ToastUtils.showGenericToast(context, R.string.ChangePwd_OldPasswordHint);
        } else if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showGenericToast(context, R.string.ChangePwd_PasswordHint);
        } else if (!pwdRepeat.equals(pwd)) {
            ToastUtils.showGenericToast(context, R.string.ChangePwd_PasswordIsNotEqual);
        } else {
            ret = true;
        }

        return ret;
    }

    private void resetSecrect() {
        final String oldPwd = etOldPwd.getText().toString();
        final String password = etPassword.getText().toString();
        String passwordRepeat = etPasswordRepeat.getText().toString();

        if (checkInput(oldPwd, password, passwordRepeat)) {
            // The dialog is dismissed in both the success and the failure callback, so it does not
            // outlive the request.
            final ProgressDialog dialog = ProgressDialog.show(this,
                    R.string.ChangePwd_Changing);

            // 像服务器请求修改
            RequestParams params = new RequestParams();
            // Needs UserToken.loginInfo to be set, so a logged-in user is assumed; the three raw
            // field values go out as body parameters of the POST.
            params.addBodyParameter("loginkey",
                    UserToken.loginInfo.loginkey);
            params.addBodyParameter("oldpassword", oldPwd);
            params.addBodyParameter("password", password);
            params.addBodyParameter("repwd", passwordRepeat);

            NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_PWD_RESET,
                    params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            ViewHelper.letDialogDismiss(dialog);
                            // The typed new password is passed on so it can be saved locally once
                            // the server confirms the change.
                            dealRegisteReponseResult(responseInfo.result, password);
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // Any transport failure gives the same network message, and the typed
                            // fields stay in place for another attempt.
                            ViewHelper.letDialogDismiss(dialog);
                            ToastUtils.showGenericToast(context,
                                    R.string.System_Err_NetNotAvaliable);
                        }
                    });
        }
    }

    private void dealRegisteReponseResult(String result, String password) {
        try {
            // If the text cannot be parsed, or parsing yields null, the exception lands in the
            // catch below.
            BasicResultModel<RegisteInfoEntry> basicReuslt = new Gson().fromJson(
                    result, new TypeToken<BasicResultModel<RegisteInfoEntry>>() {
                    }.getType());

            // Success needs state true, code 0 and a non-null list, which here is a single entry.
            // Any other result becomes a string resource name by appending the code, so code 3
            // looks up Usr.PwdReset.Err.3.
            if (basicReuslt.state && basicReuslt.code == 0 && basicReuslt.list != null) {
                // 重置成功
                UserToken.loginInfo.loginkey = basicReuslt.list.loginkey;
                // The returned id goes into both loginInfo and usrinfo so the two copies stay
                // equal, and the returned loginkey has already replaced the one sent with this
                // request.
                UserToken.loginInfo.id = basicReuslt.list.id;
                UserToken.usrinfo.id = basicReuslt.list.id;

                // 保存密码到本地
                ConfigUtils cfg = ConfigUtils.getInstance(context,
                        ConfigConst.CONFIG_USER);
                // The password is stored only after the server confirms, so a failed change leaves
                // the saved value untouched.
                cfg.put(ConfigConst.TAG_USER_PWD, new AESUtils().encrypt(password));

                // 返回上一页
                ToastUtils.showGenericToast(context,
                        R.string.ChangePwd_Change_Ok);
                ActivityUtils.goBack(this);
            } else {
                // 其他错误
                ToastUtils.showGenericToast(
                        context,
                        ViewHelper.getResourceId(context, "Usr.PwdReset.Err."
                                + basicReuslt.code, "string"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception raised while reading or applying the result ends in the generic
            // server-error toast.
            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
        }
    }
}
