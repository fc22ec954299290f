/*
 * Adds a new delivery address or edits an existing one. onCreate fills the form from an
 * AddressInfoEntry passed under the key addrinfo and remembers its id. The save button validates
 * the three fields and posts them with the login key. On a confirmed result it closes the page and
 * posts RefreshAddressEvent, which AddressManageActivity handles by reloading its list.
 */
package com.ralmetix.hwmarket.ui.usercenter.addr;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.GenericHeaderView;
import com.ralmetix.hwmarket.data.entry.AddressInfoEntry;
import com.ralmetix.hwmarket.data.event.RefreshAddressEvent;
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

import de.greenrobot.event.EventBus;

@BackAction(isControlBack = true)
@ContentView(R.layout.activity_address_edit)
public class AddressEditActivity extends BasicActivity implements View.OnClickListener {

	@ViewInject(R.id.pAddressEdit_ghHeader) private GenericHeaderView ghHeader;
	@ViewInject(R.id.pAddressEdit_etName) private EditText etName;
	@ViewInject(R.id.pAddressEdit_etPhoneNumber) private EditText etPhoneNumber;
	@ViewInject(R.id.pAddressEdit_etAddress) private EditText etAddress;
	@ViewInject(R.id.pAddressEdit_rgSettings) private RadioGroup rgDefaultSettings;
	@ViewInject(R.id.pAddressEdit_rbYes) private RadioButton rbDefaultYes;
	
	//收货地址id
	private int addrId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//设置监听器
		ghHeader.setOnImageLeftClickListener(this);
		
		//获取中转数据
		Intent intent = getIntent();
		// Any extras bundle switches the title to the edit wording, even one without an addrinfo
		// entry. The fields are filled only when the entry is present.
		if(intent!=null) {
			Bundle bundle = intent.getExtras();
			if(bundle!=null) {
				ghHeader.setTextTitle(getString(R.string.AddressEdit_TitleForFix));
				AddressInfoEntry addrInfo = bundle.getParcelable("addrinfo");
				if(addrInfo!=null) {
					addrId = addrInfo.id;
					etName.setText(addrInfo.name);
					etPhoneNumber.setText(addrInfo.phone);
					etAddress.setText(addrInfo.address);
					// An is_default of 1 checks the Yes button; any other value leaves the radio
					// group as the layout sets it.
					rbDefaultYes.setChecked(addrInfo.is_default==1);
				}
			}
		}
	}

	/**
	 * 点击事件处理
	 */
	@OnClick({R.id.pAddressEdit_txtSave})
	public void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.pAddressEdit_txtSave:
			changeAddress();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 返回上一层(头部back点击事件处理)
	 */
	@Override
	public void onClick(View v) {
		// Only the header image is registered with this listener, so any click that reaches here
		// means leave the page.
		ActivityUtils.goBack(this);
	}
	
	/**
	 * 输入项检查
	 */
	private boolean checkInput(String name, String phoneNumber, String address){
		// The checks run in order and stop at the first failure, so only one toast appears. For
		// example, an empty name with a bad phone reports only the name.
		if(TextUtils.isEmpty(name)) {
			ToastUtils.showGenericToast(this, R.string.AddressEdit_NameHint);
			return false;
		}
		if(TextUtils.isEmpty(phoneNumber)) {
			ToastUtils.showGenericToast(this, R.string.AddressEdit_PhoneNumberHint);
			return false;
		}
		// The whole string must be 11 digits: a leading 1, one of 3, 4, 5 or 8, one digit, then 8
		// digits. For example, "13812345678" passes.
		if(!phoneNumber.matches("^1[3458][0-9]\\d{8}$")) {
			ToastUtils.showGenericToast(this, R.string.AddressEdit_PhoneNumber_FormatErr);
			return false;
		}
		if(TextUtils.isEmpty(address)) {
			ToastUtils.showGenericToast(this, R.string.AddressEdit_AddressHint);
			return false;
		}
		return true;
	}
	
	/**
	 * 保存地址：新增或修改
	 */
	private void changeAddress(){
		final String name = etName.getText().toString();
		final String phoneNumber = etPhoneNumber.getText().toString();
		final String address = etAddress.getText().toString();
		//检查输入
		if(!checkInput(name, phoneNumber, address)) return;
		
		//提交远程保存
		final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Submiting);
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		params.addBodyParameter("name", name);
		params.addBodyParameter("addr", address);
		params.addBodyParameter("phone", phoneNumber);
		params.addBodyParameter("dft", String.valueOf(rbDefaultYes.isChecked()?1:0));
		if(addrId>0) params.addBodyParameter("id", String.valueOf(addrId));
		//异步发送请求
		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_DISTRIBUTION_ADDR_ADD_UPDATE, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				try {
					//解析返回结果
					BasicResultModel<Integer> resultModel = new Gson().fromJson(responseInfo.result, new TypeToken<BasicResultModel<Integer>>(){}.getType());
					// Success needs state true, code 0 and a returned integer above 0. A result
					// with list 5 closes the page, while list 0 goes to the error branch.
					if(resultModel.state&&(resultModel.code==0 && resultModel.list>0)){
						//发送事件通信，使地址管理页面重新刷新收货地址列表
						AddressEditActivity.this.finish();
						EventBus.getDefault().post(new RefreshAddressEvent());
					}else{								
						// Any other result looks up a string resource whose name ends in the
						// server code; for example, code 3 gives DistributionAddr.AddUpdate.Err.3.
						ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "DistributionAddr.AddUpdate.Err." + resultModel.code, "string"));
					}
				} catch (Exception e) {
					// A malformed or empty body, or one whose list field is missing and cannot be
					// unboxed, ends up here and shows the generic server error.
					e.printStackTrace();	//json解析错误
					ToastUtils.showGenericToast(context, R.string.System_Err_Server);
				}				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// The dialog is dismissed on both paths, so a network failure does not leave the
				// progress dialog on screen.
				ViewHelper.letDialogDismiss(dialog);
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}			
		});
	}	
}
