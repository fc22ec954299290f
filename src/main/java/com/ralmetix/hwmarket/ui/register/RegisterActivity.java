/*
 * Completes sign-up for the phone number passed in the launching intent's "phone" extra by posting
 * it with the entered verification code and password. The register button triggers registe, and
 * the header's left image goes back. A successful JSON reply posts a RegisteSuccessfulEvent on the
 * default EventBus and then finishes this activity, so subscribers such as the validation screen
 * can close as well. On failure, the server code is mapped to a string resource name for the
 * toast.
 */
package com.ralmetix.hwmarket.ui.register;

import android.content.Intent;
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
import com.ralmetix.hwmarket.data.entry.RegisteInfoEntry;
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

import de.greenrobot.event.EventBus;

/**
 * 注册界面
 *
 */
@BackAction(isControlBack = true)
@ContentView(R.layout.activity_register)
public class RegisterActivity extends BasicActivity implements View.OnClickListener {

	@ViewInject(R.id.pRegister_ghHeader)
	private GenericHeaderView ghHeader;

	@ViewInject(R.id.pRegister_etVercode)
	private EditText etVercode;

	@ViewInject(R.id.pRegister_etPassword)
	private EditText etPassword;

	/**
	 * Set in onCreate from the "phone" extra and sent as the account parameter. It stays null when
	 * the intent carries no extras.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取传值
		Intent intent = this.getIntent();
		// Each level is null-checked, so launching without extras still opens the screen.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				this.phone = bundle.getString("phone");
			}
		}

		// The header's left image is routed to onClick, which goes back.
		ghHeader.setOnImageLeftClickListener(this);
	}

	@OnClick({ R.id.pRegister_txtRegister })
	public void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.pRegister_txtRegister:
			registe();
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
	 * 验证基本信息，目前总是通过
	 */
	private boolean isValidate(String vercode, String password) {
		return true;
	}

	/**
	 * 注册
	 */
	private void registe() {
		String vercode = etVercode.getText().toString();
		String password = etPassword.getText().toString();

		if (isValidate(vercode, password)) {

			// Dismissed in both callbacks, so a reply and a network failure each close it.
			final ProgressDialog dialog = ProgressDialog.show(this, R.string.Usr_Register_Validate_Sending);

			RequestParams params = new RequestParams();
			params.addBodyParameter("account", phone);
			params.addBodyParameter("code", vercode);
			params.addBodyParameter("password", password);
			// The screen has only one password field, so the same value fills repwd.
			params.addBodyParameter("repwd", password);

			NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_REGISTER, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> resultObj) {
							ViewHelper.letDialogDismiss(dialog);

							dealRegisteReponseResult(resultObj.result);
						}

						@Override
						public void onFailure(HttpException e, String s) {
							ViewHelper.letDialogDismiss(dialog);

							ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
						}
					});
		}
	}

	/**
	 * 处理注册返回结果
	 */
	private void dealRegisteReponseResult(String result) {
		try {
			Gson gson = new Gson();
			// The TypeToken subclass keeps the RegisteInfoEntry argument so Gson can build list
			// with that type.
			Type type = new TypeToken<BasicResultModel<RegisteInfoEntry>>() {
			}.getType();
			BasicResultModel<RegisteInfoEntry> resultModel = gson.fromJson(result, type);

			// Success needs state true, code 0 and a non-null list; the entry's fields are not
			// read here.
			if (resultModel.state && resultModel.code == 0 && resultModel.list != null) {
				ToastUtils.showGenericToast(context, R.string.Usr_Register_OK);

				// 注册成功
				EventBus.getDefault().post(new RegisteSuccessfulEvent());
				// The event is posted before finish, so subscribers such as
				// RegisterValidateActivity close in the same step.
				finish();
			} else {
				// Other codes pick a string resource named "Usr.Register.Err." plus the code; for
				// example, code 2 gives "Usr.Register.Err.2".
				ToastUtils.showGenericToast(context,
						ViewHelper.getResourceId(context, "Usr.Register.Err." + resultModel.code, "string"));
			}
		} catch (Exception e) {
			// Unparseable replies, or a null parse result, end here with the generic server
			// message.
			e.printStackTrace();

			ToastUtils.showGenericToast(context, R.string.System_Err_Server);
		}
	}
}
