/*
 * Lets a user reset a forgotten password in two server round trips: the phone number is checked
 * and a verification code requested, then the phone number, the code and the new password entered
 * twice are posted. Clicks on the send and submit buttons are routed by onViewClick, and the
 * header's left image goes back. Each request shows a progress dialog that both callbacks dismiss,
 * and the JSON reply is parsed into BasicResultModel<Integer>. Toasts come either from fixed
 * strings or from a string resource whose name ends with the server code, and only a successful
 * submit leaves the screen.
 */
package com.ralmetix.hwmarket.ui.register;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.GenericHeaderView;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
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

import java.lang.reflect.Type;

/**
 * 找回密码界面
 * 
 */
@BackAction(isControlBack = true)
@ContentView(R.layout.activity_findback_pwd)
public class FindbackPwdActivity extends BasicActivity implements View.OnClickListener {

	@ViewInject(R.id.pFindbackPwd_etPhone)
	private EditText etPhone;

	@ViewInject(R.id.pFindbackPwd_ghHeader)
	private GenericHeaderView ghHeader;

	@ViewInject(R.id.pFindbackPwd_etVercode)
	private EditText etVercode;

	@ViewInject(R.id.pFindbackPwd_etPassword)
	private EditText etPassword;

	/**
	 * Repeat-password field; its text must equal etPassword's before a submit is sent.
	 */
	@ViewInject(R.id.pFindbackPwd_etPasswordRepet)
	private EditText etPassword1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity itself is the header's left-image listener, so onClick below handles that
		// tap by going back.
		ghHeader.setOnImageLeftClickListener(this);
	}

	/**
	 * Bound by xUtils to the two buttons; any other id falls through to the empty default.
	 */
	@OnClick({ R.id.pFindbackPwd_txtSendVercode, R.id.pFindbackPwd_txtSubmit })
	public void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.pFindbackPwd_txtSendVercode:
			sendVercode();
			break;
		case R.id.pFindbackPwd_txtSubmit:
			findbackPassword();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		ActivityUtils.goBack(this);
	}

	/**
	 * 验证手机号码
	 */
	private boolean isValidatePhone(String phone) {
		boolean isValidate = false;

		// Empty input gets its own message before the format check, so the two errors show
		// different texts.
		if (phone.isEmpty()) {
			ToastUtils.showGenericToast(this, R.string.Usr_Register_Err_1817);
		} else if (!phone.matches("^1[3458][0-9]\\d{8}$")) {
			ToastUtils.showGenericToast(this, R.string.Usr_Register_Err_1818);
		} else {
			isValidate = true;
		}
		return isValidate;
	}

	/**
	 * 验证所有信息
	 */
	private boolean isValidateAll(String phone, String vercode, String password, String password1) {
		boolean result = false;

		// Checks stop at the first failure and show only that message, in this order: phone, empty
		// code, empty password, mismatch. Differing passwords are rejected even when the repeat
		// field is empty.
		if (isValidatePhone(phone)) {
			if (vercode.isEmpty()) {
				ToastUtils.showGenericToast(context, R.string.Usr_Register_Err_1821);
			} else if (password.isEmpty()) {
				ToastUtils.showGenericToast(context, R.string.Usr_Register_PasswordIsEmpty);
			} else if (!password.equals(password1)) {
				ToastUtils.showGenericToast(context, R.string.Usr_Register_PasswordIsNotEqual);
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 发送验证码
	 */
	private void sendVercode() {
		String phone = etPhone.getText().toString();

		if (isValidatePhone(phone)) {
			// Shown before the request starts and dismissed first thing in both the success and
			// the failure callback.
			final ProgressDialog dialog = ProgressDialog.show(this, R.string.Usr_Register_Validate_Sending);

			RequestParams params = new RequestParams();
			params.addBodyParameter("phone", phone);

			NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_FINDBACK_PWD_VALIDATE, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							ViewHelper.letDialogDismiss(dialog);

							dealResponseResult(context, responseInfo.result);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ViewHelper.letDialogDismiss(dialog);

							ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
						}
					});
		}
	}

	/**
	 * 处理返回结果
	 * 
	 * @param context
	 *            上下文对象
	 * @param result
	 *            返回结果
	 */
	private void dealResponseResult(Activity context, String result) {
		try {
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic argument that erasure would drop,
			// so Gson builds list as an Integer.
			Type type = new TypeToken<BasicResultModel<Integer>>() {
			}.getType();
			BasicResultModel<Integer> resultModel = gson.fromJson(result, type);

			// The code counts as sent only when state is true, code is 0 and list is 1. A missing
			// list makes the Integer unboxing throw, and the catch reports that as a server error.
			if (resultModel.state && resultModel.code == 0 && resultModel.list == 1) {
				ToastUtils.showGenericToast(context, R.string.Usr_Register_Validate_SendOK);
			} else {
				// Other replies show a string resource looked up by a name built from the server
				// code; for example, code 3 gives "Usr.FindbackPwd.Validate.Err.3".
				ToastUtils.showGenericToast(
						context,
						ViewHelper.getResourceId(context, "Usr.FindbackPwd.Validate.Err." + resultModel.code,
								"string"));
			}
		} catch (Exception e) {
			// A reply Gson cannot parse, or one that parses to null, ends here with one generic
			// server message.
			e.printStackTrace();

			ToastUtils.showGenericToast(context, R.string.System_Err_Server);
		}
	}

	/**
	 * 找回密码
	 */
	private void findbackPassword() {
		String phone = etPhone.getText().toString();
		String vercode = etVercode.getText().toString();
		String password = etPassword.getText().toString();
		String password1 = etPassword1.getText().toString();

		if (isValidateAll(phone, vercode, password, password1)) {
			final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Loading);

			RequestParams params = new RequestParams();
			params.addBodyParameter("phone", phone);
			params.addBodyParameter("code", vercode);
			params.addBodyParameter("password", password);
			// Both entries are posted, and the client has already checked that they match.
			params.addBodyParameter("repwd", password1);

			NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_FINDBACK_PWD, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							ViewHelper.letDialogDismiss(dialog);

							dealSubmitResult(responseInfo.result);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ViewHelper.letDialogDismiss(dialog);

							ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
						}
					});
		}
	}

	/**
	 * 处理提交结果
	 */
	private void dealSubmitResult(String result) {
		try {
			Gson gson = new Gson();
			Type type = new TypeToken<BasicResultModel<Integer>>() {
			}.getType();
			BasicResultModel<Integer> resultModel = gson.fromJson(result, type);

			// Unlike the code request, success here needs code 1 and a positive list. A null list
			// is checked before unboxing, so it leads to the error toast rather than the catch.
			if (resultModel.state && resultModel.code == 1 && resultModel.list != null && resultModel.list > 0) {
				ToastUtils.showGenericToast(context, R.string.Usr_FindbackPwd_Successfull);
				// Only this path leaves the screen; on failure the entered values stay for another
				// try.
				ActivityUtils.goBack(this);
			} else {
				ToastUtils.showGenericToast(context,
						ViewHelper.getResourceId(context, "Usr.FindbackPwd.Err." + resultModel.code, "string"));
			}
		} catch (Exception e) {
			e.printStackTrace();

			ToastUtils.showGenericToast(context, R.string.System_Err_Server);
		}
	}
}
