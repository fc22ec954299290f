/*
 * Shows the order-confirmation screen and places the order: the goods list, order total and
 * buy-now flag come from the intent extras, while the user's points and wallet balance are read
 * from UserToken.usrinfo. The default address is fetched once at start, and the address picker's
 * result can replace it later; the confirm button refuses to proceed while addressInfo is null.
 * Two text watchers recompute the payable amount shown in txtPayMoney whenever the points or
 * wallet input changes. checkInput later reads that same displayed text, so the watchers must have
 * run for validation to see the current inputs. On a successful order, pay deducts the used points
 * and wallet amount locally, posts events, updates the trolley totals unless this is a buy-now
 * order, and closes the screen.
 */
package com.ralmetix.hwmarket.ui.usercenter.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.MessageDialog;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.dialog.SingleChoiceListDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.TrolleyNofity;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.data.constant.ReqCode;
import com.ralmetix.hwmarket.data.entry.AddressInfoEntry;
import com.ralmetix.hwmarket.data.entry.TrolleyProductionInfoEntry;
import com.ralmetix.hwmarket.data.event.PaySuccessfulEvent;
import com.ralmetix.hwmarket.data.event.UsrInfoChangeEvent;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.usercenter.addr.ReceiverAddressActivity;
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

import java.net.URLEncoder;
import java.util.List;

/**
 * 确认订单页面<br/>
 */
@ContentView(R.layout.activity_confirm_order)
@BackAction(isControlBack=true)
public class ConfirmOrderActivity extends BasicActivity 
                                  implements View.OnClickListener {

	/** 商品集合信息 */
	private List<TrolleyProductionInfoEntry> goods;
	/** 商品订单总金额 */
	private float totalMoney=0;
	/** 是否为立即购买 */
	private boolean isBuyNow = false;
	/** 当前地址信息 */
	private AddressInfoEntry addressInfo;
	
	@ViewInject(R.id.pConfirmOrder_txtReceiver)
	private TextView txtReceiver;
	@ViewInject(R.id.pConfirmOrder_txtPhoneNumber)
	private TextView txtPhoneNumber;
	@ViewInject(R.id.pConfirmOrder_txtReceiverAddr)
	private TextView txtReceiverAddr;
	@ViewInject(R.id.pConfirmOrder_txtPayWay)
	private TextView txtPayWay;
	@ViewInject(R.id.pConfirmOrder_etMessage2Saler)
	private EditText etMessage2Sale;
	@ViewInject(R.id.pConfirmOrder_txtTotalMoney)
	private TextView txtTotalMoney;
	@ViewInject(R.id.pConfirmOrder_txtMyScore)
	private TextView txtMyScore;
	@ViewInject(R.id.pConfirmOrder_etMyScore)
	private EditText etMyScore;
	@ViewInject(R.id.pConfirmOrder_txtScore2Money)
	private TextView txtScore2Money;
	@ViewInject(R.id.pConfirmOrder_txtMyWallet)
	private TextView txtMyWallet;
	@ViewInject(R.id.pConfirmOrder_etMyWallet)
	private EditText etMyWallet;
	@ViewInject(R.id.pConfirmOrder_txtWalletMoney)
	private TextView txtWalletMoney;
	@ViewInject(R.id.pConfirmOrder_txtPayMoney)
	private TextView txtPayMoney;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreate reads the injected views right after this call, so they must already be filled
		// in by then.
		super.onCreate(savedInstanceState);
		
		// Without extras, goods stays null and totalMoney stays 0; 0 is below 30, so confirming
		// only ever shows the buy-limit dialog.
		Intent intent = getIntent();
		if (null != intent) {
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				
				goods = bundle.getParcelableArrayList("goods");
				totalMoney = bundle.getFloat("totalMoney",0f);
				isBuyNow = bundle.getBoolean("isBuyNow",false);
			}
		}
		
		txtMyScore.setText(String.valueOf( UserToken.usrinfo.score ));
		// An exactly-zero balance is shown as the literal "0.0" and bypasses formatPrice;
		// Float.compare treats -0.0 as different from 0, so -0.0 still goes through formatPrice.
		txtMyWallet.setText("￥"+ (Float.compare(UserToken.usrinfo.wallet, 0f)==0?"0.0":FormatUtils.formatPrice( UserToken.usrinfo.wallet )) );
		txtTotalMoney.setText("￥"+ FormatUtils.formatPrice( totalMoney ));
		// Starts with nothing applied, so the payable amount equals the order total.
		showPayMoneyInfo(totalMoney,0f,0f);// 执行测算
		
		// 我的积分和我的钱包的增加金额及减少积分或钱包的监听
		addTextChangeListenerForPayInfoInput();
		
		// 读取默认收货地址
		getDefaultAddr();
	}

	/**
	 * Both watchers recompute from both fields, because the payable amount depends on the points
	 * and the wallet amount together.
	 */
	private void addTextChangeListenerForPayInfoInput() {
		etMyScore.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty or non-numeric field reads as 0, so clearing one field removes only its
				// share of the deduction.
				int iEtMyWallet = getNumberFromTextView(etMyWallet);
				int iEtMyScore = getNumberFromTextView(etMyScore);
				// This must run before the check below, which looks for a minus sign in the
				// freshly written payable text. For example, a total of 50 with 6000 points gives
				// 50 - 60 - 0 = -10.
				showPayMoneyInfo(totalMoney,iEtMyScore,iEtMyWallet);
				// 当输入的积分无效或超过可支付金额时
				if ((iEtMyScore < 0) || (iEtMyScore > UserToken.usrinfo.score) || txtPayMoney.getText().toString().contains("-")) {
					// The invalid value stays on screen; the toast and refocus are the only
					// reaction, and confirming re-validates it in checkInput.
					ToastUtils.showGenericToast(context, R.string.ConfirmOrder_ScoreIsErr);
					etMyScore.requestFocus();
				}
				else
					showPayMoneyInfo(totalMoney,iEtMyScore,iEtMyWallet);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		etMyWallet.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Mirrors the points watcher; the wallet input is compared as a whole number
				// against the float balance in usrinfo.wallet.
				int iEtMyWallet = getNumberFromTextView(etMyWallet);
				int iEtMyScore = getNumberFromTextView(etMyScore);
				showPayMoneyInfo(totalMoney,iEtMyScore,iEtMyWallet);
				// 当输入的钱包金额无效或超过可支付金额时
				if ((iEtMyWallet < 0) || (iEtMyWallet > UserToken.usrinfo.wallet) || txtPayMoney.getText().toString().contains("-")) {
					ToastUtils.showGenericToast(context, R.string.ConfirmOrder_WalletIsErr);
					etMyWallet.requestFocus();
				}
				else
					showPayMoneyInfo(totalMoney,iEtMyScore,iEtMyWallet);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/** 收货地址、支付方式、确认付款 监听 */
	@Override
	@OnClick({R.id.pConfirmOrder_llReceiverAddr,R.id.pConfirmOrder_llPayWay,R.id.pConfirmOrder_txtConfirm,R.id.header_generic_imgIcoLeft})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pConfirmOrder_llReceiverAddr:
			// The chosen address comes back through onActivityResult under this request code.
			ActivityUtils.goForward(this, ReceiverAddressActivity.class, ReqCode.REQCODE_FOR_ADDRINFO);
			break;
		case R.id.pConfirmOrder_llPayWay:
			showPaywayDialog();
			break;
		case R.id.pConfirmOrder_txtConfirm:
			// 获取用户输入的积分及钱包值
			float myScore = getNumberFromTextView(etMyScore);
			float myWallet = getNumberFromTextView(etMyWallet);
			
			// The address is checked before any amount validation, so a missing address always
			// wins over input errors.
			if (addressInfo == null)
				showNoDefaultMessage();
			else if (checkInput(myScore,myWallet))
				pay(goods,myScore,myWallet);
			break;
		case R.id.header_generic_imgIcoLeft:// 返回
			ActivityUtils.goBack(this);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==ReqCode.REQCODE_FOR_ADDRINFO && resultCode==RESULT_OK) {
			// This replaces whichever address was loaded before, including the default fetched in
			// onCreate.
			addressInfo = data.getParcelableExtra("addrinfo");
			showAddrInfo(addressInfo);
		}
	}
	
	/** 针对用户输入的金额、积分、订单是否大于30元进行规范校验 */
	private boolean checkInput(float myScore,float myWallet) {
		// The checks run in order and stop at the first failure, which shows its own message. For
		// example, a total of 25 shows the buy-limit dialog whatever the inputs are.
		boolean canPlacedOrder = false;
		// 检测订单是否为30元以下
		if (Float.compare(totalMoney, 30f)<0) {
			showBuyLimitMessage(R.string.ConfirmOrder_AlertMessage);
		}
		// 当输入的积分无效或超过可支付金额时
		else if ((myScore < 0) || (myScore > UserToken.usrinfo.score) || txtPayMoney.getText().toString().contains("-")) {
			ToastUtils.showGenericToast(context, R.string.ConfirmOrder_ScoreIsErr);
		}
		// 当钱包所兑换金额大于了我的钱包金额时
		else if ((myWallet < 0) || (myWallet > UserToken.usrinfo.wallet) || txtPayMoney.getText().toString().contains("-")) {
			ToastUtils.showGenericToast(context, R.string.ConfirmOrder_WalletIsErr);
			etMyWallet.requestFocus();
		}
		else
			canPlacedOrder = true;
		return canPlacedOrder;
	}
	
	/**
	 * Returns 0 for empty text or anything that is not plain digits after trimming, such as "12a"
	 * or "-5". A run of digits too long for an int, such as "99999999999", becomes
	 * Integer.MAX_VALUE, which exceeds any balance and so fails validation.
	 */
	private int getNumberFromTextView(TextView tv) {
		String txtVal = tv.getText().toString();
		int number=0;
		if (txtVal.trim().matches("^\\d+$")) {
			try {
				number = Integer.valueOf( txtVal.trim() );
			} catch (NumberFormatException e) {
				number = Integer.MAX_VALUE;	// 超出范围, 按无效输入提示
			}
		}
		return number;
	}
	
	/** 测算用户购买的金额<br/>初始化、积分输入框、钱包输入框内容变化时调用的该方法 */
	private void showPayMoneyInfo(float totalMoney,float score,float wallet) {
		// Points convert at 100 per currency unit; 250 points become 2.50.
		txtScore2Money.setText("￥"+ FormatUtils.formatPrice(score/100f));
		txtWalletMoney.setText("￥"+ FormatUtils.formatPrice(wallet));
		// 实际支付的钱=订单总金额-积分所转金额-钱包所占金额
		txtPayMoney.setText("￥"+ FormatUtils.formatPrice( totalMoney-score/100f-wallet ));
	}
	
	private void showAddrInfo(AddressInfoEntry addressInfo) {
		// A null entry leaves the previously displayed address untouched.
		if (null != addressInfo) {
			txtReceiver.setText(getString(R.string.ConfirmOrder_Receiver, addressInfo.name));
			txtPhoneNumber.setText(addressInfo.phone);
			txtReceiverAddr.setText(getString(R.string.ConfirmOrder_ReceiverAddr, addressInfo.address));
		}
	}
	
	private void showPaywayDialog() {
		SingleChoiceListDialog dialog = new SingleChoiceListDialog(this);
		// The chosen name is only displayed; the request built in pay sends no payment-way
		// parameter.
		dialog.setPayways(getResources().getStringArray(R.array.PayWays));
		dialog.setOnSelectedChangedListener(new SingleChoiceListDialog.OnSelectedChangedListener() {
			@Override
			public void onSelectedChanged(int position, String paywayName) {
				txtPayWay.setText(paywayName);
			}
		});
		dialog.show();
	}
	
	private void showBuyLimitMessage(int message) {
		final MessageDialog dialog = new MessageDialog(this);
		View.OnClickListener dialogButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons only dismiss the dialog, because their switch cases are empty.
				if (dialog.isShowing()) dialog.dismiss();
				switch (v.getId()) {
				case R.id.dialog_messagebox_txtOk:
					
					break;
				case R.id.dialog_messagebox_txtCancel:
					
					break;
				}
			}
		};
		dialog.setMessageContent( message );
		dialog.setMessageAlign2Center();
		dialog.isShowTitleBar(false);
		dialog.setOnNegitiveButton(R.string.ConfirmOrder_OK, dialogButtonListener);
		dialog.setOnPositiveButton(R.string.ConfirmOrder_Back2List, dialogButtonListener);
		dialog.show();
	}
	private void getDefaultAddr() {
		
		// The progress dialog is dismissed in both the success and the failure callbacks.
		final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Loading);
		
		RequestParams params = new RequestParams();
		// The request carries only the login key, taken from UserToken.loginInfo.
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);

		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_DISTRIBUTION_ADDR_GET_DEFAULT_DETAIL, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				dealResponseResult(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException ex, String msg) {
				ViewHelper.letDialogDismiss(dialog);
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}
		});
	}
	
	private void dealResponseResult(String responseInfo) {
		try {
			Gson gson = new Gson();
			// The list field of BasicResultModel holds a single AddressInfoEntry here, not a
			// collection.
			BasicResultModel<AddressInfoEntry> resultModel = gson.fromJson(responseInfo, new TypeToken<BasicResultModel<AddressInfoEntry>>(){}.getType());
			
			// 未设置默认或读取失败，均提示
			if (resultModel.state && resultModel.code==0 && resultModel.list != null) {
				
				// The default address counts only when state is true, code is 0 and list is
				// non-null; any other response asks the user to set an address.
				addressInfo = resultModel.list;
				showAddrInfo(addressInfo);
			}
			else
				showNoDefaultMessage();
		} catch (Exception e) {
			// Any parse or field-access exception, such as a null model, ends here with a
			// server-error toast, and addressInfo keeps its previous value.
			e.printStackTrace();
			ToastUtils.showGenericToast(context, R.string.System_Err_Server);
		}
	}
	
	/** 当前用户获取默认地址失败<br/>要求用户提交设置默认地址<br/> */
	private void showNoDefaultMessage() {
		final MessageDialog dialog = new MessageDialog(this);
		View.OnClickListener dialogButtonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (dialog.isShowing()) dialog.dismiss();
				switch (v.getId()) {
				case R.id.dialog_messagebox_txtOk:
					// Uses the same request code as the address row, so the picked address is
					// handled by onActivityResult.
					ActivityUtils.goForward(ConfirmOrderActivity.this, ReceiverAddressActivity.class, ReqCode.REQCODE_FOR_ADDRINFO);
					break;
				case R.id.dialog_messagebox_txtCancel:
					
					break;
				}
			}
		};
		dialog.setMessageContent( R.string.ConfirmOrder_NoDefaultAddr );
		dialog.setMessageAlign2Center();
		dialog.isShowTitleBar(false);
		// 用户没有默认的物流地址，则要求用户跳转到我的地址添加处添加默认物流信息
		dialog.setOnPositiveButton(R.string.ConfirmOrder_OK, dialogButtonListener);
		dialog.setOnNegitiveButton(R.string.ConfirmOrder_Back2List, dialogButtonListener);
		dialog.show();
	}
	
	
	/**
	 * 获取当前订单的总商品数量
	 * 
	 * @param goods 当前所有结算商品
	 * 
	 * @return 当前商品总数量
	 */
	private int getOrderGoodsCount(List<TrolleyProductionInfoEntry> goods){
		
		// Adds up num across the entries; a null or empty list gives 0. For example, entries with
		// num 1 and 3 give 4.
		int num = 0;
		
		if (null != goods && goods.size() > 0) {
			for (TrolleyProductionInfoEntry info : goods) {
				num += info.num;
			}
		}
		
		return num;
	}
	
	/**
	 * 提交支付，也就是下订单
	 * 
	 * @param goods 当前选择购买的商品集合
	 * @param myScore 当前使用的积分
	 * @param myWallet 当前使用的钱包金额
	 */
	private void pay(List<TrolleyProductionInfoEntry> goods,final float myScore,final float myWallet) {
		
		// The dialog is created before the try, so the outer catch can dismiss it.
		final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Loading);
		
		try {
			// Goods and address are serialized to JSON, then URL-encoded as UTF-8, and encoding
			// errors fall to the outer catch. cost_money is recomputed here with the same formula
			// as showPayMoneyInfo.
			RequestParams params = new RequestParams();
			params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
			// 当前用户选中的商品的信息
			params.addBodyParameter("goods", URLEncoder.encode(new Gson().toJson(goods), "utf-8"));
			// 收货地址信息
			params.addBodyParameter("address", URLEncoder.encode(new Gson().toJson(addressInfo), "utf-8"));
			// 买家留言信息
			params.addBodyParameter("msg",etMessage2Sale.getText().toString());
			// 当前使用的积分数
			params.addBodyParameter("score", String.valueOf(myScore));
			// 当前使用的钱包金额
			params.addBodyParameter("wallet", String.valueOf(myWallet));
			// 当前订单付款金额
			params.addBodyParameter("cost_money", FormatUtils.formatPrice( totalMoney-myScore/100f-myWallet ));
			
			// Computed before the asynchronous call so the callback can use it as a final value.
			final int totalNum = getOrderGoodsCount(goods);
			
			NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_ORDER_PLACEORDER, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					ViewHelper.letDialogDismiss(dialog);
					try {
						Gson gson = new Gson();
						BasicResultModel<Integer> resultModel = gson.fromJson(responseInfo.result, new TypeToken<BasicResultModel<Integer>>(){}.getType());

						// Success requires state true and a positive integer in list. Otherwise
						// the toast message is looked up by the resource name
						// "Order.PlaceOrder.Err." followed by the returned code.
						if (resultModel.state && resultModel.list!=null && resultModel.list>0) {
							ToastUtils.showGenericToast(context, R.string.Order_placeOrder_Operator_OK);
							
							// 用户支付成功后，在本地同步扣减当前用户的积分和金额
							UserToken.usrinfo.score -= myScore;
							// The local profile is only updated; points are subtracted as points
							// and the wallet as a currency amount.
							UserToken.usrinfo.wallet -= myWallet;
							
							// 发布用户信息变化的消息
							EventBus.getDefault().post(new UsrInfoChangeEvent(false,UserToken.usrinfo));
							
							// 发布支付成功的消息；非立即购买时同步购物车商品总量和总金额
							EventBus.getDefault().post(new PaySuccessfulEvent());
							// The trolley is reduced by the item count and by the full order
							// total, not by the payable amount after deductions.
							if (!isBuyNow)
								// 通知商品购物车，商品总数量和金额变化
								TrolleyNofity.notify(context, -totalNum, -totalMoney);
							
							// 返回上一页
							ActivityUtils.goBack(context);
						}
						// 订单提交失败
						else
							ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Order.PlaceOrder.Err."+resultModel.code, "string"));
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.showGenericToast(context, R.string.System_Err_Server);
					}
				}

				@Override
				public void onFailure(HttpException ex, String msg) {
					// On network failure nothing is deducted and the screen stays open, so the
					// user can confirm again.
					ViewHelper.letDialogDismiss(dialog);
					ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
			ViewHelper.letDialogDismiss(dialog);
			// This catch covers only errors raised while building the request, such as encoding
			// failures.
			ToastUtils.showGenericToast(context, R.string.Order_PlaceOrder_DataConvertErr);
		}
		
	}
}
