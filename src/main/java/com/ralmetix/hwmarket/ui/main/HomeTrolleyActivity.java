/*
 * Shows the user's shopping trolley as a list, loads it from the server when the screen opens, and
 * keeps a running total of the checked items. The activity sends POST requests with the login key
 * to list, delete, change the quantity of, or clear trolley items. Only when the server confirms
 * does it change the inner adapter, which then recalculates the totals and reports them through
 * TrolleyNofity. The adapter holds the items plus a SparseArray of checked states keyed by gid,
 * and the select-all label, the row checkboxes and the total text all read that map. Placing an
 * order passes the checked items and their total to the confirm-order screen, and a
 * PaySuccessfulEvent closes this screen.
 */
package com.ralmetix.hwmarket.ui.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.MessageDialog;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.TrolleyNofity;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.entry.TrolleyProductionInfoEntry;
import com.ralmetix.hwmarket.data.event.PaySuccessfulEvent;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.usercenter.order.ConfirmOrderActivity;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_home_trolley)
@BackAction(isControlBack = true)
public class HomeTrolleyActivity extends BasicActivity {

	@ViewInject(R.id.pHomeTrolley_lvProduction)
	private ListView lvProduction;
	@ViewInject(R.id.pHomeTrolley_txtSltAll)
	private TextView txtSelectAll;
	@ViewInject(R.id.pHomeTrolley_txtTotalMoney)
	private TextView txtTotalMoney;
	@ViewInject(R.id.pHomeTrolley_llBuyBoard)
	private LinearLayout llBuyBoard;

	/**
	 * Empty-state view built in code rather than in the layout; it is shown after a load fails or
	 * returns no items.
	 */
	private View trolleyEmptyView;
	/**
	 * Holds the items and their selection, and also drives the buy bar, the total text and the
	 * trolley notification.
	 */
	private TrolleyAdapter trolleyAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The inflated view has no parent, so it is attached to the ListView's parent;
		// setEmptyView only toggles visibility of a view already in the hierarchy.
		trolleyEmptyView = View.inflate(this, R.layout.empty_view_for_trolley, null);
		((ViewGroup) lvProduction.getParent()).addView(trolleyEmptyView);
		lvProduction.setEmptyView(trolleyEmptyView);
		trolleyAdapter = new TrolleyAdapter(this);
		lvProduction.setAdapter(trolleyAdapter);

		// AdapterView shows the empty view whenever the adapter reports no items, so it is hidden
		// here and the request callbacks set its visibility explicitly from then on.
		trolleyEmptyView.setVisibility(View.GONE);

		// 请求网络数据
		findAllTrolleyData();
	}

	@OnClick({ R.id.header_generic_imgIcoLeft, R.id.header_generic_imgIcoRight, R.id.pHomeTrolley_txtSltAll,
			R.id.pHomeTrolley_txtPlaceOrder })
	public void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.header_generic_imgIcoLeft:
			ActivityUtils.goBack(this);
			break;
		case R.id.header_generic_imgIcoRight:
			showClearTrolleyTipDialog();
			break;
		case R.id.pHomeTrolley_txtSltAll:
			// Toggles the selection: if every row is checked all are unchecked, otherwise all are
			// checked; with an empty list isSelectAll is false, so this calls setSelectAll(true).
			boolean isSltAll = trolleyAdapter.isSelectAll();
			trolleyAdapter.setSelectAll(!isSltAll);
			trolleyAdapter.makeAccount();
			break;
		case R.id.pHomeTrolley_txtPlaceOrder:
			placeOrder();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation only when there are items; the confirm button dismisses the dialog
	 * before starting the clear request.
	 */
	private void showClearTrolleyTipDialog() {
		if (trolleyAdapter.getItems().size() == 0) {
			ToastUtils.showGenericToast(context, R.string.homeTrolley_noProduction2clear);
		} else {
			MessageDialog dialog = new MessageDialog(this);
			dialog.isShowTitleBar(false);
			dialog.setMessageContent(R.string.homeTrolley_isSureClearTrolley);
			dialog.setOnNegitiveButton(R.string.dialog_button_back, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ViewHelper.letDialogDismiss(dialog);
				}

			});
			dialog.setOnPositiveButton(R.string.dialog_button_ok, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ViewHelper.letDialogDismiss(dialog);
					// 清空购物车
					clearTrolley();
				}
			});
			dialog.show();
		}
	}

	private void placeOrder() {
		// An exact comparison with zero: with nothing checked the total is 0, so the toast is
		// shown instead of opening the confirm-order screen.
		if (Float.compare(trolleyAdapter.getTotalMoney(), 0f) == 0) {
			ToastUtils.showGenericToast(context, R.string.homeTrolley_noProduction2buy);
		} else {
			Bundle data = new Bundle();
			// The cast holds because getAllSelectedProductions builds an ArrayList.
			data.putParcelableArrayList("goods", (ArrayList<TrolleyProductionInfoEntry>) trolleyAdapter.getAllSelectedProductions());
			data.putFloat("totalMoney", trolleyAdapter.getTotalMoney());
			ActivityUtils.goForward(this, ConfirmOrderActivity.class, data, false);
		}
	}

	/**
	 * Leaves the trolley screen when a PaySuccessfulEvent is delivered on the main thread.
	 */
	public void onEventMainThread(PaySuccessfulEvent event) {
		ActivityUtils.goBack(this);
	}

	private void setTextSelectAllState(boolean isSltAll) {
		Drawable drawable = getResources().getDrawable(isSltAll ? R.mipmap.ic_slected : R.mipmap.ic_select);
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// its intrinsic size first.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		txtSelectAll.setCompoundDrawables(drawable, null, null, null);
	}

	private void findAllTrolleyData() {
		// Empties the list before reloading so stale rows are not shown while the request runs.
		trolleyAdapter.clear();
		trolleyAdapter.notifyDataSetChanged();
		final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Loading);
		RequestParams params = new RequestParams();
		// Needs UserToken.loginInfo to be set; every trolley request sends the same loginkey.
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);

		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_TROLLEY_GET_LIST, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				trolleyEmptyView.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				dealTrolleyListReponseResult(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException e, String s) {
				ViewHelper.letDialogDismiss(dialog);
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
				trolleyEmptyView.setVisibility(View.VISIBLE);
			}

		});
	}

	/**
	 * Treats the response as successful only when state is true and code is 0. Error codes are
	 * turned into a string resource name, so code 3 looks up "Trolley.List.Err.3". Any parse
	 * failure, including a null model from an empty body, ends in the catch with the server-error
	 * toast and the empty view.
	 */
	private void dealTrolleyListReponseResult(String result) {
		try {
			Gson gson = new Gson();
			BasicResultModel<List<TrolleyProductionInfoEntry>> model = gson.fromJson(result,
					(new TypeToken<BasicResultModel<List<TrolleyProductionInfoEntry>>>() {
					}).getType());
			if (model.state && model.code == 0) {
				if (model.list != null && model.list.size() > 0) {
					trolleyAdapter.addItems(model.list);
					// Every loaded item starts checked, so the first total equals the whole
					// trolley; setSelectAll also calls makeAccount.
					trolleyAdapter.setSelectAll(true);
					trolleyEmptyView.setVisibility(View.GONE);
				} else {
					trolleyEmptyView.setVisibility(View.VISIBLE);
				}
			} else {
				ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Trolley.List.Err." + model.code, "string"));
				trolleyEmptyView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showGenericToast(context, R.string.System_Err_Server);
			trolleyEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes one item by gid on the server and, once it confirms, from the adapter; the listener
	 * may be null, as it is for the row delete button.
	 */
	private void deleteTrolleyData(final int gid, final OnOperateTrlleyListener listener) {
		final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Loading);

		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		params.addBodyParameter("gid", String.valueOf(gid));

		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_TROLLEY_DELETE, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);

				try {
					Gson gson = new Gson();
					BasicResultModel<Integer> model = gson.fromJson(responseInfo.result, (new TypeToken<BasicResultModel<Integer>>() {
					}).getType());
					// Success also requires a non-null list, although its value is not read.
					if (model.state && model.code == 0 && model.list != null) {
						// The local row is removed only after the server confirms, so a failed
						// request leaves the list unchanged.
						trolleyAdapter.deleteItemById(gid);
						if (listener != null) {
							listener.onSuccessful();
						}
					} else {
						if (listener != null) {
							listener.onFailed();
						}
						ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Trolley.Del.Err." + model.code, "string"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onFailed();
					}
					ToastUtils.showGenericToast(context, R.string.System_Err_Server);
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				ViewHelper.letDialogDismiss(dialog);
				if (listener != null) {
					listener.onFailed();
				}
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}

		});
	}

	/**
	 * Sends the new quantity as "number" for the item gid; the adapter count changes only after
	 * the server confirms.
	 */
	private void updateTrolleyData(final int gid, final int num, final OnOperateTrlleyListener listener) {
		final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Loading);

		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		params.addBodyParameter("gid", String.valueOf(gid));
		params.addBodyParameter("number", String.valueOf(num));

		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_TROLLEY_UPDATE_NUM, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				try {
					Gson gson = new Gson();
					BasicResultModel<Integer> model = gson.fromJson(responseInfo.result, (new TypeToken<BasicResultModel<Integer>>() {
					}).getType());
					if (model.state && model.code == 0 && model.list != null) {
						// updateItemById refreshes the rows and totals; the edit panel's listener
						// closes the panel on success and on failure alike.
						trolleyAdapter.updateItemById(gid, num);
						if (listener != null) {
							listener.onSuccessful();
						}
					} else {
						if (listener != null) {
							listener.onFailed();
						}
						ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Trolley.UpdateNum.Err." + model.code, "string"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onFailed();
					}
					ToastUtils.showGenericToast(context, R.string.System_Err_Server);
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				ViewHelper.letDialogDismiss(dialog);
				if (listener != null) {
					listener.onFailed();
				}
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}

		});
	}

	/**
	 * Asks the server to empty the whole trolley; on success it empties the adapter and resets the
	 * trolley notification to a count of 0 and money of 0.
	 */
	private void clearTrolley() {
		final ProgressDialog dialog = ProgressDialog.show(this, R.string.homeTrolley_ClearTrolley_Doing);

		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);

		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_TROLLEY_CLEAR, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				try {
					Gson gson = new Gson();
					BasicResultModel<Integer> model = gson.fromJson(responseInfo.result, (new TypeToken<BasicResultModel<Integer>>() {
					}).getType());
					if (model.state && model.code == 0 && model.list != null) {
						trolleyAdapter.clear();
						// Once the adapter is empty, getCount hides the buy bar.
						trolleyAdapter.notifyDataSetChanged();
						TrolleyNofity.notifyReset(context, 0, 0);
						ToastUtils.showGenericToast(context, R.string.homeTrolley_ClearTrolley_Done);
					} else {
						ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Trolley.Clear.Err." + model.code, "string"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showGenericToast(context, R.string.System_Err_Server);
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				ViewHelper.letDialogDismiss(dialog);
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}

		});
	}

	/**
	 * Callback for the delete and update requests; exactly one of the two methods runs per
	 * request.
	 */
	public interface OnOperateTrlleyListener {
		void onSuccessful();

		void onFailed();
	}

	/**
	 * Items live in the base adapter's list, while selection lives in sltStates keyed by gid
	 * rather than by position, so removing a row does not shift other rows' states; two items with
	 * the same gid would share one state.
	 */
	public class TrolleyAdapter extends BasicAdapter<TrolleyProductionInfoEntry> {

		/**
		 * Sum of price times count over the checked rows only, recalculated by makeAccount.
		 */
		private float totalMoney = 0;
		/**
		 * A gid with no entry counts as unchecked.
		 */
		private SparseArray<Boolean> sltStates = new SparseArray<Boolean>();

		public TrolleyAdapter(Context context) {
			super(context, R.layout.listitem_trolley_production);
		}

		public float getTotalMoney() {
			return totalMoney;
		}

		/**
		 * Keeps the list order, so the confirm screen receives the checked items in the order they
		 * are displayed.
		 */
		public List<TrolleyProductionInfoEntry> getAllSelectedProductions() {
			List<TrolleyProductionInfoEntry> lst = new ArrayList<TrolleyProductionInfoEntry>();
			if (list != null && list.size() > 0) {
				for (TrolleyProductionInfoEntry item : list) {
					if (isSelectedById(item.gid)) {
						lst.add(item);
					}
				}
			}
			return lst;
		}

		/**
		 * Returns false for a null or empty list and stops at the first unchecked row.
		 */
		public boolean isSelectAll() {
			boolean isTrue = false;
			if (list != null && list.size() > 0) {
				isTrue = true;
				for (TrolleyProductionInfoEntry item : list) {
					if (!isSelectedById(item.gid)) {
						isTrue = false;
						break;
					}
				}
			}
			return isTrue;
		}

		private boolean isSelectedById(int id) {
			// SparseArray.get returns null for an absent key, and the null check prevents a
			// NullPointerException from unboxing.
			return sltStates.get(id) != null && sltStates.get(id);
		}

		/**
		 * Finds the first row with this gid, removes it and its selection entry, then refreshes
		 * the rows and totals; when the list becomes empty the select-all label is reset to
		 * unchecked.
		 */
		public void deleteItemById(int gid) {
			int index = -1;
			for (int i = 0, len = list.size(); i < len; i++) {
				if (gid == list.get(i).gid) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				if (isSelectedById(gid)) {
					sltStates.remove(gid);
				}
				list.remove(index);
				notifyDataSetChanged();
				makeAccount();
			}
			if (list == null || list.size() == 0) {
				setTextSelectAllState(false);
			}
		}

		/**
		 * Writes the confirmed quantity into the matching item so that makeAccount and the next
		 * bind both use it.
		 */
		public void updateItemById(int gid, int num) {
			int index = -1;
			for (int i = 0, len = list.size(); i < len; i++) {
				if (gid == list.get(i).gid) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				TrolleyProductionInfoEntry item = list.get(index);
				item.num = num;
				notifyDataSetChanged();
				makeAccount();
			}
		}

		/**
		 * true marks every current gid as checked; false clears the whole map. Then the rows, the
		 * label and the totals are refreshed in that order.
		 */
		public void setSelectAll(boolean isSltAll) {
			if (isSltAll) {
				if (list != null && list.size() > 0) {
					for (TrolleyProductionInfoEntry item : list) {
						sltStates.put(item.gid, true);
					}
				}
			} else {
				sltStates.clear();
			}

			notifyDataSetChanged();
			setTextSelectAllState(isSltAll);
			makeAccount();
		}

		/**
		 * totalMoney counts only the checked rows, while trolleyNum and trolleyMoney cover every
		 * row. For example, A (price 10, count 2, checked) and B (price 5, count 3, unchecked)
		 * give totalMoney 20, trolleyNum 5 and trolleyMoney 35.
		 */
		public void makeAccount() {
			int trolleyNum = 0;
			float trolleyMoney = 0;

			totalMoney = 0;
			for (TrolleyProductionInfoEntry item : list) {
				if (isSelectedById(item.gid)) {
					totalMoney += item.hw_price * item.num;
				}
				trolleyNum += item.num;
				trolleyMoney += item.hw_price * item.num;
			}
			txtTotalMoney.setText("￥" + FormatUtils.formatPrice(totalMoney));
			TrolleyNofity.notifyReset(context, trolleyNum, trolleyMoney);
		}

		@Override
		public int getCount() {
			// Has a side effect: every time the list asks for its count, the buy bar is hidden
			// when there are no items and shown otherwise.
			int count = super.getCount();
			llBuyBoard.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
			return count;
		}

		@Override
		public void initItemView(ViewHolder holder) {
			holder.addChildView(cbSltId, txtMoneyId, txtEditId, imgId, txtNameId, txtPriceId, txtCountId, llInfoId, llNumId, imgIncrementId,
					imgDecrementId, txtNumId, txtDelId, txtCompeletId);
		}

		@Override
		public void setValue(ViewHolder holder, final int position, final TrolleyProductionInfoEntry item) {
			CheckBox cbSlt = (CheckBox) holder.getChildView(cbSltId);
			// The new listener is attached before setChecked, replacing one left on a recycled
			// row. Restoring the checked state then fires it for this item, which writes the
			// item's own state back into sltStates and reruns makeAccount.
			cbSlt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sltStates.put(item.gid, isChecked);
					setTextSelectAllState(isSelectAll());
					makeAccount();
				}
			});
			cbSlt.setChecked(isSelectedById(item.gid));

			// 商品图片
			Picasso.with(context).load("http://www.market.example/" + item.img).error(R.drawable.ic_default_nopic)
					.placeholder(R.drawable.ic_default_nopic).fit().into((RoundedImageView) holder.getChildView(imgId));
			// 商品名称
			((TextView) holder.getChildView(txtNameId)).setText(item.title);
			// 商品原价
			((TextView) holder.getChildView(txtPriceId)).setText(getString(R.string.homeTrolley_productionPrice, item.hw_price));

			TextView txtTotalMoney = ((TextView) holder.getChildView(txtMoneyId));
			txtTotalMoney.setText("￥" + FormatUtils.formatPrice(item.hw_price * item.num));

			final TextView txtNum = (TextView) holder.getChildView(txtNumId);
			txtNum.setText(String.valueOf(item.num));

			final TextView txtCount = ((TextView) holder.getChildView(txtCountId));
			txtCount.setText(getString(R.string.homeTrolley_productionCount, item.num));

			// 购物车件数显示
			final View llInfoView = holder.getChildView(llInfoId);
			// Every bind returns the row to display mode, so an edit in progress is dropped
			// whenever the list refreshes.
			llInfoView.setVisibility(View.VISIBLE);

			// 购物车调整件数显示
			final View llNumView = holder.getChildView(llNumId);
			llNumView.setVisibility(View.GONE);

			// 编辑按钮
			TextView txtEdit = (TextView) holder.getChildView(txtEditId);

			// One listener serves five buttons, switching on the view id and using this row's
			// views and item.
			View.OnClickListener onClickListener = new View.OnClickListener() {

				private void openEdit() {
					if (llInfoView.getVisibility() == View.VISIBLE) {
						llNumView.setVisibility(View.VISIBLE);
						llInfoView.setVisibility(View.GONE);
					}
				}

				private void closeEdit() {
					if (llInfoView.getVisibility() == View.GONE) {
						llInfoView.setVisibility(View.VISIBLE);
						llNumView.setVisibility(View.GONE);
					}
				}

				private void compeleteEdit() {
					// Compares the displayed count with the stored one: if unchanged, it only
					// closes the panel; otherwise it asks the server and closes the panel whether
					// the request succeeds or fails.
					final int num = getTextNum(txtNum);
					if (num == item.num) {
						closeEdit();
					} else {
						updateTrolleyData(item.gid, num, new OnOperateTrlleyListener() {

							@Override
							public void onSuccessful() {
								closeEdit();
							}

							@Override
							public void onFailed() {
								closeEdit();
							}
						});
					}
				}

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					// These case labels compile because the ids are static final constants.
					case txtEditId:
						openEdit();
						break;

					case imgIncrementId:
						// Plus and minus change only the displayed count; nothing is sent until
						// the complete button is pressed.
						txtNum.setText(String.valueOf(getTextNum(txtNum) + 1));
						break;
					case imgDecrementId:
						// The count never goes below 1; there is no upper limit.
						if (getTextNum(txtNum) != 1) {
							txtNum.setText(String.valueOf(getTextNum(txtNum) - 1));
						}
						break;
					case txtDelId:
						// Deletes at once without confirmation and with no listener; on success
						// deleteItemById refreshes the list.
						deleteTrolleyData(item.gid, null);
						break;
					case txtCompeletId:
						compeleteEdit();
						break;
					default:
						break;
					}
				}
			};
			txtEdit.setOnClickListener(onClickListener);
			holder.getChildView(imgIncrementId).setOnClickListener(onClickListener);
			holder.getChildView(imgDecrementId).setOnClickListener(onClickListener);
			holder.getChildView(txtCompeletId).setOnClickListener(onClickListener);
			holder.getChildView(txtDelId).setOnClickListener(onClickListener);
		}

		/**
		 * Parses the count shown in the row, which is always written from an int.
		 */
		private int getTextNum(TextView txtNum) {
			String text = txtNum.getText().toString();
			return Integer.valueOf(text);
		}

		/**
		 * Child view ids kept as constants so that they can serve as switch labels in the row's
		 * click listener.
		 */
		private final static int cbSltId = R.id.listitem_trolleyProduction_cbCheck;
		private final static int txtMoneyId = R.id.listitem_trolleyProduction_txtMoney;
		private final static int txtEditId = R.id.listitem_trolleyProduction_txtEdit;
		private final static int imgId = R.id.listitem_trolleyProduction_imgPic;
		private final static int txtNameId = R.id.listitem_trolleyProduction_txtName;
		private final static int txtPriceId = R.id.listitem_trolleyProduction_txtPrice;
		private final static int txtCountId = R.id.listitem_trolleyProduction_txtCount;
		private final static int llInfoId = R.id.listitem_trolleyProduction_llInfo;
		private final static int llNumId = R.id.listitem_trolleyProduction_llNumInfo;
		private final static int imgIncrementId = R.id.listitem_trolleyProduction_imgIncrement;
		private final static int imgDecrementId = R.id.listitem_trolleyProduction_imgDecrement;
		private final static int txtNumId = R.id.listitem_trolleyProduction_txtNum;
		private final static int txtDelId = R.id.listitem_trolleyProduction_txtDel;
		private final static int txtCompeletId = R.id.listitem_trolleyProduction_txtCompelete;
	}
}
