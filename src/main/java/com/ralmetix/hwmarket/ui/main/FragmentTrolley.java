/*
 * Shows the signed-in user's shopping cart: it loads the items from the server, lets the user tick
 * items, edit quantities or delete rows, and passes the ticked items and their total to the
 * order-confirmation screen. The cart is reloaded when the activity is created, on pull-down, and
 * when a view-cart or payment-success event arrives; each load replaces the adapter's list and
 * ticks every item. TrolleyAdapter keeps the item list and a selection map keyed by gid, and
 * recomputes totals with makeAccount after each change. Row edits send a request first and change
 * the local list only after the server reports success.
 */
package com.ralmetix.hwmarket.ui.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.FragmentInject;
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
import com.ralmetix.hwmarket.data.event.ViewTrolleyCartFragmentEvent;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicFragment;
import com.ralmetix.hwmarket.ui.usercenter.order.ConfirmOrderActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: FragmentTrolley
 * @Description: 购物车Fragment
 */
@FragmentInject(R.layout.fragment_trolley)
public class FragmentTrolley extends BasicFragment implements PullToRefreshBase.OnRefreshListener<ListView> {

	public static final String TAG = FragmentTrolley.class.getSimpleName();

	@ViewInject(R.id.pHomeTrolley_lvProduction)
	private PullToRefreshListView lvProduction;// 商品列表

	/**
	 * Panel holding select-all, total and place-order; TrolleyAdapter.getCount hides it whenever
	 * the cart has no rows.
	 */
	@ViewInject(R.id.pHomeTrolley_llBuyBoard)
	private LinearLayout llBuyBoard;

	@ViewInject(R.id.pHomeTrolley_txtSltAll)
	private TextView txtSelectAll;// 全选

	@ViewInject(R.id.pHomeTrolley_txtTotalMoney)
	private TextView txtTotalMoney;// 总钱数

	/**
	 * Created in initArguments; every network callback and click handler below reads or mutates
	 * it.
	 */
	private TrolleyAdapter trolleyAdapter;
	/**
	 * Placeholder shown when a load returns no items, fails or cannot be parsed; the callbacks
	 * toggle it explicitly.
	 */
	private View trolleyEmptyView;

	@Override
	public void initArguments(View v) {
		super.initArguments(v);
		// Registration lets the two onEventMainThread methods receive events; onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
		trolleyEmptyView = View.inflate(context, R.layout.empty_view_for_trolley, null);
		// The empty view is added to the list's own parent so it sits in the same layout and can
		// be displayed in the list's place.
		ViewGroup parent = (ViewGroup) lvProduction.getParent();
		parent.addView(trolleyEmptyView);
		lvProduction.setOnRefreshListener(this);
		lvProduction.setEmptyView(trolleyEmptyView);
		trolleyAdapter = new TrolleyAdapter(context);
		lvProduction.setAdapter(trolleyAdapter);
		// Starts hidden; findAllTrolleyData and dealTrolleyListReponseResult decide when it
		// becomes visible.
		trolleyEmptyView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows the refresh indicator and runs the first cart load through its callback once the
		// hosting activity exists.
		lvProduction.setRefreshing(true, new PullToRefreshBase.OnPullRefreshListener() {

			@Override
			public void onRefreshing() {
				findAllTrolleyData();
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		findAllTrolleyData();
	}

	@OnClick(value = { R.id.pHomeTrolley_txtSltAll, R.id.pHomeTrolley_txtPlaceOrder, R.id.header_generic_imgIcoLeft,
			R.id.header_generic_imgIcoRight })
	public void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.pHomeTrolley_txtSltAll:// 全选
			// Toggles the selection. If every row is ticked, all are cleared; otherwise all are
			// ticked. With an empty list isSelectAll returns false, so setSelectAll(true) has
			// nothing to tick.
			boolean isSltAll = trolleyAdapter.isSelectAll();
			trolleyAdapter.setSelectAll(!isSltAll);
			trolleyAdapter.makeAccount();
			break;
		case R.id.pHomeTrolley_txtPlaceOrder:// 提交订单
			placeOrder();
			break;
		case R.id.header_generic_imgIcoLeft:// 返回
			ActivityUtils.goBack(context);
			break;
		case R.id.header_generic_imgIcoRight:// 清空购物车
			showClearTrolleyTipDialog();
			break;
		default:
			break;
		}
	}

	private void showClearTrolleyTipDialog() {
		// An empty cart gets a toast instead of the confirmation dialog, and no clear request is
		// sent.
		if (trolleyAdapter.getItems().size() == 0) {
			ToastUtils.showGenericToast(context, R.string.homeTrolley_noProduction2clear);
		} else {
			final MessageDialog dialog = new MessageDialog(context);
			dialog.isShowTitleBar(false);
			dialog.setMessageContent(R.string.homeTrolley_isSureClearTrolley);
			dialog.setOnNegitiveButton(R.string.dialog_button_back, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHelper.letDialogDismiss(dialog);
				}
			});
			dialog.setOnPositiveButton(R.string.dialog_button_ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the request starts, and the request then
					// opens its own progress dialog.
					ViewHelper.letDialogDismiss(dialog);
					// 清空购物车.
					clearTrolley();
				}
			});
			dialog.show();
		}
	}

	/**
	 * 
	 * @Description: 下单购买
	 */
	private void placeOrder() {
		// totalMoney only sums ticked rows. So it is zero when nothing is ticked: with one
		// unticked item at 10 × 2, totalMoney stays 0 and the toast appears.
		if (Float.compare(trolleyAdapter.getTotalMoney(), 0f) == 0) {// 是否已选择商品.
			ToastUtils.showGenericToast(context, R.string.homeTrolley_noProduction2buy);
		} else {// 转入确认订单页面.
			Bundle data = new Bundle();
			// The cast holds because getAllSelectedProductions builds an ArrayList; the receiving
			// screen gets the ticked entries under "goods" and their sum under "totalMoney".
			data.putParcelableArrayList("goods", (ArrayList<? extends Parcelable>) trolleyAdapter.getAllSelectedProductions());
			data.putFloat("totalMoney", trolleyAdapter.getTotalMoney());
			ActivityUtils.goForward(context, ConfirmOrderActivity.class, data, false);
		}
	}

	// -----------------------------------------------------------------------------
	// UI Method
	// -----------------------------------------------------------------------------

	/**
	 * 
	 * @Description: 收到查看购物车的通知.
	 */
	public void onEventMainThread(ViewTrolleyCartFragmentEvent event) {
		// Reloads the whole cart from the server whenever another screen posts a request to view
		// it.
		findAllTrolleyData();
	}

	/**
	 * 
	 * @Description: 下单成功后重新查询购物车, 已下单的商品不再列出.
	 */
	public void onEventMainThread(PaySuccessfulEvent event) {
		// Reloads after payment so the list reflects whatever the server now holds.
		findAllTrolleyData();
	}

	/**
	 * 
	 * @Description: 根据全选状态设置选择全选文本
	 * @Return void
	 */
	private void setTextSelectAllState(boolean isSltAll) {
		// Picks the ticked or unticked icon from the select-all state.
		Drawable icoSltAll = getResources().getDrawable(
				isSltAll ? R.mipmap.ic_slected : R.mipmap.ic_select);
		// setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic size
		// is applied first.
		icoSltAll.setBounds(0, 0, icoSltAll.getIntrinsicWidth(), icoSltAll.getIntrinsicHeight());
		txtSelectAll.setCompoundDrawables(icoSltAll, null, null, null);
	}

	/**
	 * 
	 * @ClassName: TrolleyAdapter
	 * @Description: 购物车内商品列表适配器
	 */
	public class TrolleyAdapter extends BasicAdapter<TrolleyProductionInfoEntry> {

		/**
		 * Selection is keyed by gid rather than by row position, so deleting a row does not shift
		 * other rows' ticks; a missing key counts as unticked.
		 */
		private SparseArray<Boolean> sltStates;// 选择状态
		/**
		 * Sum of hw_price × num over ticked rows only; rewritten by every makeAccount call and
		 * read by placeOrder.
		 */
		private float totalMoney = 0f;// 总金额

		private static final int imgId = R.id.listitem_trolleyProduction_imgPic;
		private static final int txtNameId = R.id.listitem_trolleyProduction_txtName;
		private static final int txtNumId = R.id.listitem_trolleyProduction_txtNum;
		private static final int txtMoneyId = R.id.listitem_trolleyProduction_txtMoney;
		private static final int txtPriceId = R.id.listitem_trolleyProduction_txtPrice;
		private static final int txtDelId = R.id.listitem_trolleyProduction_txtDel;
		private static final int txtCompeletId = R.id.listitem_trolleyProduction_txtCompelete;
		private static final int llInfoId = R.id.listitem_trolleyProduction_llInfo;
		private static final int llNumId = R.id.listitem_trolleyProduction_llNumInfo;
		private static final int txtEditId = R.id.listitem_trolleyProduction_txtEdit;
		private static final int imgIncrementId = R.id.listitem_trolleyProduction_imgIncrement;
		private static final int imgDecrementId = R.id.listitem_trolleyProduction_imgDecrement;
		private static final int txtCountId = R.id.listitem_trolleyProduction_txtCount;
		private static final int cbSltId = R.id.listitem_trolleyProduction_cbCheck;

		public TrolleyAdapter(Context context) {
			super(context, R.layout.listitem_trolley_production);
			sltStates = new SparseArray<Boolean>();
		}

		public float getTotalMoney() {
			return totalMoney;
		}

		/**
		 * 
		 * @Description: 获取当前选中的商品.
		 * @Return List<TrolleyProductionInfoEntry>
		 */
		public List<TrolleyProductionInfoEntry> getAllSelectedProductions() {
			List<TrolleyProductionInfoEntry> lst = new ArrayList<TrolleyProductionInfoEntry>();
			// Returns ticked entries in list order; the result is empty when nothing is ticked or
			// the list is empty.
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
		 * True only when the list is non-empty and every gid is ticked; the loop stops at the
		 * first unticked row.
		 */
		public boolean isSelectAll() {
			boolean isTrue = false;
			if (list != null && list.size() > 0) {
				boolean hasUnchecked = false;
				for (TrolleyProductionInfoEntry item : list) {
					if (!isSelectedById(item.gid)) {
						hasUnchecked = true;
						break;
					}
				}
				if (!hasUnchecked) {
					isTrue = true;
				}
			}
			return isTrue;
		}

		private boolean isSelectedById(int id) {
			// A null entry is treated as false, which avoids unboxing null for gids that were
			// never ticked.
			return sltStates.get(id) != null && sltStates.get(id);
		}

		/**
		 * 
		 * @Description: 根据商品Id删除购物车商品.
		 * @Return void
		 */
		public void deleteItemById(int gid) {
			// Finds the first row with this gid; when none matches, the list, selection and totals
			// stay as they are.
			int len = list.size();
			int index = -1;
			for (int i = 0; i < len; i++) {
				TrolleyProductionInfoEntry item = list.get(i);
				if (gid == item.gid) {
					index = i;
					break;
				}
			}
			if (index != -1) {// 找到相应的对象，将其删除.
				if (isSelectedById(gid)) {
					// Drops the tick so a later item loaded with the same gid does not start out
					// ticked.
					sltStates.remove(gid);
				}
				list.remove(index);
				notifyDataSetChanged();
				// Runs after removal so the footer total and the cart badge exclude the deleted
				// row.
				makeAccount();
			}
			// Resets the select-all icon once the last row is gone, since isSelectAll is false for
			// an empty list.
			if (list == null || list.size() == 0) {
				setTextSelectAllState(false);
			}
		}

		/**
		 * 
		 * @Description: 根据商品id更新购物车物品的数量
		 * @param gid
		 * @param num
		 * @Return void
		 */
		public void updateItemById(int gid, int num) {
			// Same gid lookup as deleteItemById; only the first match has its quantity replaced.
			int len = list.size();
			int index = -1;
			for (int i = 0; i < len; i++) {
				TrolleyProductionInfoEntry item = list.get(i);
				if (gid == item.gid) {
					index = i;
					break;
				}
			}
			if (index != -1) {// 找到相应的对象，更新其数量.
				TrolleyProductionInfoEntry item = list.get(index);
				item.num = num;
				// The redraw updates the row's subtotal and count, and makeAccount refreshes the
				// totals to match.
				notifyDataSetChanged();
				makeAccount();
			}
		}

		public void setSelectAll(boolean isSltAll) {
			// Ticking marks every current gid. Unticking clears the whole map, including keys left
			// over from earlier lists.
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
			// Also recomputes totals, so callers get a consistent footer without a separate
			// makeAccount call.
			makeAccount();
		}

		/**
		 * 
		 * @Description: 重新计算总金额.
		 * @Return void
		 */
		public void makeAccount() {
			// Example: item A (price 10, num 2, ticked) and item B (price 5, num 3, unticked) give
			// totalMoney 20, trolleyNum 5 and trolleyMoney 35.
			totalMoney = 0f;
			int trolleyNum = 0;
			float trolleyMoney = 0;
			for (TrolleyProductionInfoEntry item : list) {
				if (isSelectedById(item.gid)) {// 被选中的商品
					totalMoney += item.hw_price * item.num;
				}
				// 购物车内所有商品总数量与总金额.
				trolleyNum += item.num;
				trolleyMoney += item.hw_price * item.num;
			}
			// Only the ticked sum appears in the footer; the whole-cart figures go to the badge
			// notification below.
			txtTotalMoney.setText("￥" + FormatUtils.formatPrice(totalMoney));
			// 刷新购物车图标
			TrolleyNofity.notifyReset(context, trolleyNum, trolleyMoney);
		}

		@Override
		public int getCount() {
			int count = super.getCount();
			// Each count query also shows or hides the buy panel, so the panel follows the list
			// after every notifyDataSetChanged.
			llBuyBoard.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
			return count;
		}

		@Override
		public void initItemView(ViewHolder holder) {
			// Registers every row child once per holder so setValue can fetch them by id.
			holder.addChildView(cbSltId, txtMoneyId, txtEditId, imgId, txtNameId, txtPriceId, txtCountId, llInfoId, llNumId,
					imgIncrementId, imgDecrementId, txtNumId, txtDelId, txtCompeletId);
		}

		@Override
		public void setValue(ViewHolder holder, int position, final TrolleyProductionInfoEntry item) {
			// 选择状态
			CheckBox cbSlt = (CheckBox) holder.getChildView(cbSltId);
			// The listener is replaced before setChecked. Rows are recycled, so otherwise the
			// previous item's listener would fire and write this row's state under the other
			// item's gid. setChecked then fires the new listener, which stores the same value and
			// recomputes totals.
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
			RoundedImageView imgPic = (RoundedImageView) holder.getChildView(imgId);
			// The image path is appended to a fixed base URL; a failed or pending load shows the
			// default no-picture drawable.
			Picasso.with(context).load("http://www.shop.example/" + item.img).error(R.drawable.ic_default_nopic).placeholder(R.drawable.ic_default_nopic)
					.fit().into(imgPic);
			// 商品名称
			TextView txtName = (TextView) holder.getChildView(txtNameId);
			txtName.setText(item.title);
			// 商品单价
			TextView txtPrice = (TextView) holder.getChildView(txtPriceId);
			txtPrice.setText(getString(R.string.homeTrolley_productionPrice, item.hw_price));
			// 总金额
			final TextView txtTotalMoney = (TextView) holder.getChildView(txtMoneyId);
			// Row subtotal: for example, price 12.5 and num 3 give 37.5 before formatting.
			txtTotalMoney.setText("￥" + FormatUtils.formatPrice(item.hw_price * item.num));
			// 数量
			final TextView txtNum = (TextView) holder.getChildView(txtNumId);
			txtNum.setText(String.valueOf(item.num));
			// 数量总计
			final TextView txtCount = (TextView) holder.getChildView(txtCountId);
			txtCount.setText(getString(R.string.homeTrolley_productionCount, item.num));
			// 操作面板.
			final View llInfoView = holder.getChildView(llInfoId);
			// Each bind resets the row to the info panel, because a recycled view may have been
			// left in edit mode.
			llInfoView.setVisibility(View.VISIBLE);
			final View llNumView = holder.getChildView(llNumId);
			llNumView.setVisibility(View.GONE);
			TextView txtEdit = (TextView) holder.getChildView(txtEditId);

			View.OnClickListener onClickListener = new View.OnClickListener() {

				/**
				 * 
				 * @Description: 打开数量编辑
				 * @Return void
				 */
				private void openEdit() {
					// The visibility check makes a second tap on edit do nothing while editing is
					// already open.
					if (llInfoView.getVisibility() == View.VISIBLE) {
						llNumView.setVisibility(View.VISIBLE);
						llInfoView.setVisibility(View.GONE);
					}
				}

				/**
				 * 
				 * @Description: 关闭数量编辑
				 * @Return void
				 */
				private void closeEdit() {
					if (llInfoView.getVisibility() == View.GONE) {
						llInfoView.setVisibility(View.VISIBLE);
						llNumView.setVisibility(View.GONE);
					}
				}

				private void compeleteEdit() {
					// Compares the edited number with the stored quantity; when they are equal,
					// editing just closes and no request is sent.
					final int num = getTextNum(txtNum);
					if (num == item.num) {
						closeEdit();
					} else {
						// Both outcomes close the editor. Only success changes item.num, through
						// updateItemById; a failure leaves the stored value, and the next bind
						// shows it again.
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
					case R.id.listitem_trolleyProduction_txtEdit:// 修改
						openEdit();
						break;
					case R.id.listitem_trolleyProduction_imgIncrement:// 加
						// Changes only the displayed number; nothing is sent until the complete
						// button is tapped.
						txtNum.setText(String.valueOf(getTextNum(txtNum) + 1));
						break;
					case R.id.listitem_trolleyProduction_imgDecrement:// 减
						// The quantity cannot go below 1: 2 becomes 1, and a further tap on 1
						// leaves it unchanged.
						if (getTextNum(txtNum) != 1) {
							txtNum.setText(String.valueOf(getTextNum(txtNum) - 1));
						}
						break;
					case R.id.listitem_trolleyProduction_txtDel:// 删除
						// Deletes without confirmation and passes no listener; the row disappears
						// through deleteItemById only if the server reports success.
						deleteTrolleyData(item.gid, null);
						break;
					case R.id.listitem_trolleyProduction_txtCompelete:// 完成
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
		 * 
		 * @Description: 获得数量文本控件的值
		 * @return int
		 */
		private int getTextNum(TextView txtNum) {
			String text = txtNum.getText().toString();
			// Parses the displayed text, which increment and decrement always set from an int.
			return Integer.valueOf(text);
		}
	}

	/**
	 * Lets a caller react to the result of an update or delete request; deleteTrolleyData and
	 * updateTrolleyData skip it when it is null.
	 */
	public interface OnOperateTrlleyListener {
		public void onSuccessful();

		public void onFailed();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in initArguments so the bus no longer calls back into a
		// destroyed fragment.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	// ---------------------------------------------------------------------------------------
	// 查询购物车
	// ---------------------------------------------------------------------------------------

	/**
	 * 
	 * @Description: 查询当前登录人的所有购物车物品
	 * @Return void
	 */
	private void findAllTrolleyData() {
		final ProgressDialog dialog = ProgressDialog.show(context, R.string.LoadInfo_Loading);
		RequestParams params = new RequestParams();
		// Every cart request is tied to the current login through this key.
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_TROLLEY_GET_LIST, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				// Hides the placeholder while loading; the result handlers show it again when
				// needed.
				trolleyEmptyView.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Stops the pull-to-refresh indicator only if this load was started by a pull or
				// by the initial setRefreshing.
				if (lvProduction.isRefreshing()) {
					lvProduction.onRefreshComplete();
				}
				ViewHelper.letDialogDismiss(dialog);
				dealTrolleyListReponseResult(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure empties the list, so stale rows are not shown next to the
				// error placeholder.
				trolleyAdapter.clear();
				trolleyAdapter.notifyDataSetChanged();
				if (lvProduction.isRefreshing()) {
					lvProduction.onRefreshComplete();
				}
				ViewHelper.letDialogDismiss(dialog);
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
				trolleyEmptyView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void dealTrolleyListReponseResult(String result) {
		try {
			// The list is cleared before parsing, so every outcome, including an exception, drops
			// the previous items.
			trolleyAdapter.clear();
			BasicResultModel<List<TrolleyProductionInfoEntry>> model = new Gson().fromJson(result,
					new TypeToken<BasicResultModel<List<TrolleyProductionInfoEntry>>>() {
					}.getType());
			if (model.state && model.code == 0) {// 正常数据
				if (model.list != null && model.list.size() > 0) {
					trolleyAdapter.addItems(model.list);
					// Ticks every loaded item, redraws, updates the select-all icon and recomputes
					// totals. A fresh load therefore starts fully selected, and the return skips
					// the extra notify because setSelectAll already notified.
					trolleyAdapter.setSelectAll(true);
					trolleyEmptyView.setVisibility(View.GONE);
					return;
				} else {// 没有数据
					trolleyEmptyView.setVisibility(View.VISIBLE);
				}
			} else {// 异常数据
				trolleyEmptyView.setVisibility(View.VISIBLE);
			}
			// Redraws the cleared list when the server reported no items or an error state.
			trolleyAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			// A malformed response leaves the list empty, shows a server-error toast and shows the
			// placeholder.
			trolleyAdapter.notifyDataSetChanged();
			ToastUtils.showGenericToast(context, R.string.System_Err_Server);
			trolleyEmptyView.setVisibility(View.VISIBLE);
		}
	}

	// ---------------------------------------------------------------------------------------
	// 删除购物车内商品
	// ---------------------------------------------------------------------------------------

	/**
	 * 
	 * @Description: 根据商品Id从购物车里删除指定商品
	 * @Return void
	 */
	private void deleteTrolleyData(final int gid, final @Nullable OnOperateTrlleyListener listener) {
		final ProgressDialog dialog = ProgressDialog.show(context, R.string.LoadInfo_Loading);
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		params.addBodyParameter("gid", String.valueOf(gid));
		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_TROLLEY_DELETE, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				try {
					BasicResultModel<Integer> model = new Gson().fromJson(responseInfo.result, new TypeToken<BasicResultModel<Integer>>() {
					}.getType());
					if (model.state && model.code == 0) {// 正常数据
						// Success needs state true, code 0 and a non-null list field; anything
						// else falls through to the failure path below.
						if (model.list != null) {
							trolleyAdapter.deleteItemById(gid);
							if (listener != null) {
								listener.onSuccessful();
							}
							return;
						}
					}
					if (listener != null) {
						listener.onFailed();
					}
					// The error text is looked up by a resource name built from the server code;
					// for example, code 3 looks up "Trolley.Del.Err.3".
					int resourceId = ViewHelper.getResourceId(context, "Trolley.Del.Err." + model.code, "string");
					ToastUtils.showGenericToast(context, resourceId);
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onFailed();
					}
					ToastUtils.showGenericToast(context, R.string.System_Err_Server);
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				ViewHelper.letDialogDismiss(dialog);
				if (listener != null) {
					listener.onFailed();
				}
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// 更新购物车内商品
	// ---------------------------------------------------------------------------------------

	/**
	 * 
	 * @Description: 根据商品gid更新商品的数量
	 * @Return void
	 */
	private void updateTrolleyData(final int gid, final int num, final @Nullable OnOperateTrlleyListener listener) {
		final ProgressDialog dialog = ProgressDialog.show(context, R.string.LoadInfo_Loading);
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		params.addBodyParameter("gid", String.valueOf(gid));
		params.addBodyParameter("number", String.valueOf(num));
		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_TROLLEY_UPDATE_NUM, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				try {
					BasicResultModel<Integer> model = new Gson().fromJson(responseInfo.result, new TypeToken<BasicResultModel<Integer>>() {
					}.getType());
					if (model.state && model.code == 0) {// 正常数据
						if (model.list != null) {
							// The local quantity changes only after the server confirms, so the
							// totals follow the server's value.
							trolleyAdapter.updateItemById(gid, num);
							if (listener != null) {
								listener.onSuccessful();
							}
							return;
						}
					}
					if (listener != null) {
						listener.onFailed();
					}
					// Same lookup scheme as deletion, using the "Trolley.UpdateNum.Err." prefix
					// followed by the code.
					int resourceId = ViewHelper.getResourceId(context, "Trolley.UpdateNum.Err." + model.code, "string");
					ToastUtils.showGenericToast(context, resourceId);
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onFailed();
					}
					ToastUtils.showGenericToast(context, R.string.System_Err_Server);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ViewHelper.letDialogDismiss(dialog);
				if (listener != null) {
					listener.onFailed();
				}
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// 清空购物车
	// ---------------------------------------------------------------------------------------

	private void clearTrolley() {
		// Removes every item in one request; this is reached only after the confirmation dialog.
		final ProgressDialog dialog = ProgressDialog.show(context, R.string.homeTrolley_ClearTrolley_Doing);
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_TROLLEY_CLEAR, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				try {
					BasicResultModel<Integer> model = new Gson().fromJson(responseInfo.result, new TypeToken<BasicResultModel<Integer>>() {
					}.getType());
					if (model.state && model.code == 0) {// 正常数据
						if (model.list != null) {
							// On success the local list is emptied and the badge is reset to zero
							// count and zero money. makeAccount is not run here, so these calls do
							// that work.
							trolleyAdapter.clear();
							trolleyAdapter.notifyDataSetChanged();
							// 通知购物车清空
							TrolleyNofity.notifyReset(context, 0, 0);
							ToastUtils.showGenericToast(context, R.string.homeTrolley_ClearTrolley_Done);
							return;
						}
					}
					// Failure codes map to resource names with the "Trolley.Clear.Err." prefix;
					// the list stays unchanged.
					int resourceId = ViewHelper.getResourceId(context, "Trolley.Clear.Err." + model.code, "string");
					ToastUtils.showGenericToast(context, resourceId);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showGenericToast(context, R.string.System_Err_Server);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A network failure keeps the current items and only reports the error.
				ViewHelper.letDialogDismiss(dialog);
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}
		});
	}
}
