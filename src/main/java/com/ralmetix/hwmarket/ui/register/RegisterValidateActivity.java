/*
 * Handles the first step of sign-up: it checks the entered phone number, asks the server to send
 * that number a verification code, and on success opens RegisterActivity with the number in a
 * "phone" extra. The get-code button triggers sendVerCode, and the header's left image goes back.
 * The screen closes itself when a RegisteSuccessfulEvent is delivered on the main thread, which
 * RegisterActivity posts after a successful registration.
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
import com.ralmetix.hwmarket.data.event.RegisteSuccessfulEvent;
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
 * 注册前的验证界面
 * 
 */
@BackAction(isControlBack = true)
@ContentView(R.layout.activity_register_validate)
public class RegisterValidateActivity extends BasicActivity implements View.OnClickListener {

	@ViewInject(R.id.pRegisterValidate_ghHeader)
	private GenericHeaderView ghHeader;

	@ViewInject(R.id.pRegisterValidate_etPhoneNumber)
	private EditText etPhoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ghHeader.setOnImageLeftClickListener(this);
	}

	@OnClick({ R.id.pRegisterValidate_txtGetVercode })
	public void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.pRegisterValidate_txtGetVercode:
			sendVerCode();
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

		// Empty input is reported before the format check; these messages differ from the ones on
		// the password-reset screen.
		if (phone.isEmpty()) {
			ToastUtils.showGenericToast(this, R.string.Usr_Register_Validate_PhoneIsEmpty);
		} else if (!phone.matches("^1[3458][0-9]\\d{8}$")) {
			ToastUtils.showGenericToast(this, R.string.Usr_Register_Validate_PhoneIsError);
		} else {
			isValidate = true;
		}
		return isValidate;
	}

	/**
	 * 注册成功后，需要关闭注册验证界面
	 * 
	 * @param event
	 *            注册成功事件
	 */
	public void onEventMainThread(RegisteSuccessfulEvent event) {
		// greenrobot EventBus chooses this method by its onEventMainThread name and its
		// RegisteSuccessfulEvent parameter and calls it on the UI thread, so finish can run
		// directly.
		finish();
	}

	/**
	 * 发送验证码
	 */
	private void sendVerCode() {
		// Declared final so the anonymous callback can pass the same number on to the next screen.
		final String phone = etPhoneNumber.getText().toString();

		if (isValidatePhone(phone)) {
			// Dismissed in both callbacks before the reply is handled or the failure is shown.
			final ProgressDialog dialog = ProgressDialog.show(this, R.string.Usr_Register_Validate_Sending);

			RequestParams params = new RequestParams();
			params.addBodyParameter("account", phone);

			// Kept in a final local because inside the callback this refers to the RequestCallBack
			// and not the activity.
			final Activity activity = this;
			NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_REGISTER_VALIDATE, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							ViewHelper.letDialogDismiss(dialog);

							dealResponseResult(activity, responseInfo.result, phone);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ViewHelper.letDialogDismiss(dialog);

							ToastUtils.showGenericToast(activity, R.string.System_Err_NetNotAvaliable);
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
	 * @param phone
	 *            手机号码
	 */
	private void dealResponseResult(Activity context, String result, String phone) {
		try {
			Gson gson = new Gson();
			// The anonymous TypeToken keeps the Integer argument for Gson despite erasure.
			Type type = new TypeToken<BasicResultModel<Integer>>() {
			}.getType();
			BasicResultModel<Integer> resultModel = gson.fromJson(result, type);

			// The next step opens only when state is true, code is 0 and list is 1. A missing list
			// makes the unboxing throw, and the catch turns that into the server-error toast.
			if (resultModel.state && resultModel.code == 0 && resultModel.list == 1) {
				ToastUtils.showGenericToast(context, R.string.Usr_Register_Validate_SendOK);

				Bundle bundle = new Bundle();
				// "phone" is the key RegisterActivity.onCreate reads its number from.
				bundle.putString("phone", phone);
				ActivityUtils.goForward(context, RegisterActivity.class, bundle, false);
			} else {
				// Failures show a resource named from the code; for example, code 4 gives
				// "Usr.Register.Validate.Err.4".
				ToastUtils.showGenericToast(
						context,
						ViewHelper.getResourceId(context, "Usr.Register.Validate.Err." + resultModel.code, "string"));
			}
		} catch (Exception e) {
			// Parse failures and a null parse result show the generic server message, and no
			// screen is opened.
			e.printStackTrace();

			ToastUtils.showGenericToast(context, R.string.System_Err_Server);
		}
	}
}
