/*
 * Shows a paged, pull-to-refresh list of products for the category id passed in the launching
 * intent, with sort tabs, a price sort menu and a promotion checkbox. Every tab tap, menu choice,
 * checkbox toggle and pull gesture goes through getProductionList, which posts the category, page,
 * page size, sort order and promotion flag, then hands the JSON reply to dealReponseResult. The
 * fields pageIndex, sortOrd and requestSeq carry state between requests: a fresh query clears the
 * adapter when its reply arrives and asks for page 1, while a pull-up asks for pageIndex + 1 and
 * appends. Successful replies that are not from the latest request are dropped.
 */
package com.ralmetix.hwmarket.ui.shopping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.DropdownlistPopMenu;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.CommonUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.GenericHeaderView;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.entry.ProductionInfoEntry;
import com.ralmetix.hwmarket.data.model.PageModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.main.HomeSearchActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

@BackAction(isControlBack=true)
@ContentView(R.layout.activity_shopping_category)
public class ShoppingCategoryActivity extends BasicActivity implements PullToRefreshBase.OnRefreshListener2<ListView>{
	/*头部控件，公共头部模块*/
	@ViewInject(R.id.pShoppingCategory_ghHeader)
	private GenericHeaderView ghHeader;
	
	@ViewInject(R.id.pShoppingCategory_txtSort)
	private TextView txtAllSort;
	@ViewInject(R.id.pShoppingCategory_txtAirSort)
	private TextView txtAirSort;
	@ViewInject(R.id.pShoppingCategory_txtPrice)
	private TextView txtPriceSort;
	/**
	 * The sort tab currently drawn in sky blue; onViewCLick resets it to dark gray before
	 * highlighting the tapped tab, so it must never be null (onCreate starts it at txtAllSort).
	 */
	private TextView txtSelectedSort;
	
	@ViewInject(R.id.pShoppingCategory_llSortBoard)
	private LinearLayout llSortBoard;
	@ViewInject(R.id.pShoppingCategory_cbSale)
	private CheckBox cbSale;
	
	@ViewInject(R.id.pShoppingCategory_lvProduction)
	private PullToRefreshListView lvProduction;
	/**
	 * Holds every page loaded so far; only isClearOrigin empties it, so pull-up pages accumulate.
	 */
	private BasicAdapter<ProductionInfoEntry> productionAdapter;
	
	/**
	 * Items come from R.array.PriceSortMenuItems; picking one copies its bindId into sortOrd and
	 * reloads page 1.
	 */
	private DropdownlistPopMenu priceMenu;

	/*商品分类id*/
	private int catid = 0;
	/*页码*/
	private int pageIndex = 0;
	/** 最近一次商品列表请求的序号, 较早请求的结果不再显示 */
	private int requestSeq = 0;
	/*排序方式*/
	private int sortOrd = 0;
	/*是否最后一页*/
	private boolean isLastPage = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The menu must exist before any tap on the price tab can call showAsDropDown on it.
		initDroplistPopMenu();
		
		Intent intent = this.getIntent();
		if(intent != null){
			Bundle data = intent.getExtras();
			if(data != null){
				// catid stays 0 when the extra is absent, and 0 also makes getProductionList send
				// is_cheap=1.
				catid = data.getInt("catid");
				ghHeader.setTextTitle(data.getString("title"));
			}
		}
		
		txtSelectedSort = txtAllSort;
		
		/*商品展示*/
		lvProduction.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		lvProduction.setOnRefreshListener(this);
		
		initProductionAdapter();
		
		// The first load shows the refresh header, shows a progress dialog, clears the list and
		// requests page 1.
		lvProduction.setRefreshing(true, new PullToRefreshBase.OnPullRefreshListener(){
			@Override
			public void onRefreshing() {
				getProductionList(true, true, 1);
			}
		});
	}
	
	/**
	 * 初始化下拉菜单
	 */
	private void initDroplistPopMenu(){
		priceMenu = new DropdownlistPopMenu(this);
		priceMenu.addItems(getMenuItemInfos(R.array.PriceSortMenuItems));
		priceMenu.setOnValueChangedListener(new DropdownlistPopMenu.OnValueChangedListener() {
			@Override
			public void onValueChanged(int position, DropdownlistPopMenu.MenuItemInfo item) {
				sortOrd = item.bindId;
				
				getProductionList(true, true, 1);
			}
		});
	}
	
	/* 每项格式为"文本 排序值" */
	private List<DropdownlistPopMenu.MenuItemInfo> getMenuItemInfos(int menuItemsId){
		String[] sortItems = getResources().getStringArray(menuItemsId);
		List<DropdownlistPopMenu.MenuItemInfo> menuItemInfos = new ArrayList<DropdownlistPopMenu.MenuItemInfo>();
		for(int i=0; i<sortItems.length; i++){
			DropdownlistPopMenu.MenuItemInfo menuItem = new DropdownlistPopMenu.MenuItemInfo();
			
			// Each entry is split on a single space, e.g. "Price 3" gives itemText "Price" and
			// bindId 3; a missing second token throws ArrayIndexOutOfBoundsException and a
			// non-numeric one throws NumberFormatException.
			String[] itemValues = sortItems[i].split(" ");
			
			menuItem.itemText = itemValues[0];
			menuItem.position = i;
			menuItem.bindId = Integer.valueOf(itemValues[1]);
			
			menuItemInfos.add(menuItem);
		}
		
		
		return menuItemInfos;
	}
	
	@OnCompoundButtonCheckedChange(R.id.pShoppingCategory_cbSale)
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The promotion flag is read from cbSale when the request is built, so any toggle reloads
		// from page 1 with the new value.
		getProductionList(true, true, 1);
	}

	/**
	 * 初始化商品适配器
	 */
	private void initProductionAdapter(){
		productionAdapter = new BasicAdapter<ProductionInfoEntry>(context, R.layout.listitem_production){
			private final int imgId = R.id.listitem_production_imgPic;
			private final int txtStock = R.id.listitem_production_txtStock;
			private final int txtName = R.id.listitem_production_txtName;
			private final int txtPrice = R.id.listitem_production_txtPrice;
			private final int txtTrolley = R.id.listitem_production_txtShoppingCart;
			
			@Override
			public void initItemView(ViewHolder holder) {
				// Registers the row's child view ids so setValue can fetch them through the
				// holder.
				holder.addChildView(imgId, txtStock, txtName, txtPrice, txtTrolley);
			}

			@Override
			public void setValue(ViewHolder holder, int position, final ProductionInfoEntry item) {
				// The image path in item.img is appended to a fixed base address, and the
				// no-picture drawable shows both while loading and on error.
				Picasso.with(context).load("http://www.market.example/" + item.img)
						.placeholder(R.drawable.ic_default_nopic)
						.error(R.drawable.ic_default_nopic)
						.into((RoundedImageView)holder.getChildView(imgId));
				
				((TextView)holder.getChildView(txtName)).setText(item.title);
				((TextView)holder.getChildView(txtStock)).setText(getString(R.string.shopping_stock, item.inventory));
				((TextView)holder.getChildView(txtPrice)).setText("\uffe5" + FormatUtils.formatPrice(item.hw_price));
				
				View trolley = holder.getChildView(txtTrolley);
				
				// The listener is set on every bind so the captured item always matches the data
				// currently shown in the row.
				trolley.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Without login info the cart button opens the login screen; otherwise one
						// unit of this item goes into the trolley.
						if(UserToken.loginInfo == null){
							ActivityUtils.goForward(ShoppingCategoryActivity.this.context, LoginActivity.class, false);
						}else{
							CommonUtils.put2trolley(ShoppingCategoryActivity.this.context, view, item, 1);
						}
					}
				});
			}
			
		};
		
		lvProduction.setAdapter(productionAdapter);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull-down reloads page 1 without a progress dialog, because the refresh header already
		// shows progress.
		getProductionList(false, true, 1);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// pageIndex holds the server's cur_page from the last reply, so after page 2 a pull-up
		// requests page 3 and appends it.
		getProductionList(false, false, pageIndex + 1);
	}
	
	@OnClick({R.id.pShoppingCategory_txtAirSort, R.id.pShoppingCategory_txtPrice, R.id.pShoppingCategory_txtSort,
		R.id.header_generic_imgIcoLeft, R.id.header_generic_imgIcoRight
	})
	public void onViewCLick(View view) {
		switch (view.getId()) {
		case R.id.pShoppingCategory_txtAirSort:
			txtSelectedSort.setTextColor(getResources().getColor(R.color.darkgray));
			txtAirSort.setTextColor(getResources().getColor(R.color.skyblue));
			txtSelectedSort = txtAirSort;
			
			// sortOrd 1 is this tab's sort value; 0 is the all tab's value, and the price values
			// come from the menu items.
			sortOrd = 1;
			getProductionList(true, true, 1);
			break;
			
		case R.id.pShoppingCategory_txtPrice:
			txtSelectedSort.setTextColor(getResources().getColor(R.color.darkgray));
			txtPriceSort.setTextColor(getResources().getColor(R.color.skyblue));
			txtSelectedSort = txtPriceSort;
			
			priceMenu.showAsDropDown(llSortBoard);
			// Reading the menu's selection restores the price sort value when returning from
			// another tab; the request is sent only when that value differs from the current
			// sortOrd, and a new choice in the menu reloads through onValueChanged.
			DropdownlistPopMenu.MenuItemInfo item = priceMenu.getSelectedItem();
			if(item != null){
				int currentSortOrd = sortOrd;
				sortOrd = item.bindId;
				
				if(item.bindId != currentSortOrd){
					getProductionList(true, true, 1);
				}
			}
			break;
			
		case R.id.pShoppingCategory_txtSort:
			txtSelectedSort.setTextColor(getResources().getColor(R.color.darkgray));
			txtAllSort.setTextColor(getResources().getColor(R.color.skyblue));
			txtSelectedSort = txtAllSort;
			
			sortOrd = 0;
			
			getProductionList(true, true, 1);
			break;
			
		case R.id.header_generic_imgIcoLeft:/*返回*/
			ActivityUtils.goBack(this);
			break;
			
		case R.id.header_generic_imgIcoRight:
			ActivityUtils.goForward(this, HomeSearchActivity.class, false);
			break;
			
		default:
			break;
		}
	}
	
	@OnItemClick(R.id.pShoppingCategory_lvProduction)
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position counts the refresh header row of the wrapped ListView, so the first product
		// arrives as position 1 and maps to adapter index 0.
		ProductionInfoEntry item = (ProductionInfoEntry) productionAdapter.getItem(position - 1);
		
		Bundle data = new Bundle();
		data.putInt("id", item.id);
		
		ActivityUtils.goForward(this, ProductionDetailActivity.class, data, false);
	}
	
	/**
	 * 获取商品列表
	 */
	private void getProductionList(boolean isShowProgress, final boolean isClearOrigin, final int pageIndex){
		final ProgressDialog dialog;
		if(isShowProgress){
			dialog = ProgressDialog.show(this, R.string.LoadInfo_Loading);
		}else{
			dialog = null;
		}
			
		RequestParams params = new RequestParams();
		params.addBodyParameter("cid", String.valueOf(catid));
		params.addBodyParameter("page", String.valueOf(pageIndex));
		params.addBodyParameter("pagesize", String.valueOf(SystemConst.PAGE_SIZE));
		params.addBodyParameter("sortord", String.valueOf(sortOrd));
		params.addBodyParameter("promotion", cbSale.isChecked() ? "1" : "0");
		// is_cheap is 1 only for category id 0 and 0 for every other category.
		params.addBodyParameter("is_cheap", String.valueOf(catid == 0 ? 1 : 0));
		// Each request takes the next sequence number; by the time a reply arrives, a later
		// request may have raised requestSeq, which marks this reply as outdated.
		final int seq = ++requestSeq;
		
		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_PRODUCTION_GET_LIST, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {		
				// The refresh header and dialog are closed before the sequence check, so an
				// outdated reply still stops its own progress display.
				if(lvProduction.isRefreshing()){
					lvProduction.onRefreshComplete();
				}
				
				ViewHelper.letDialogDismiss(dialog);
				if(seq != requestSeq){
					return;
				}
				
				// The old items stay visible while a fresh query loads and are removed only once
				// its current reply arrives.
				isClearOrigin(isClearOrigin);
				
				dealReponseResult(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed fresh query also clears the list, leaving it empty apart from the
				// network error toast.
				isClearOrigin(isClearOrigin);
				
				if(lvProduction.isRefreshing()){
					lvProduction.onRefreshComplete();
				}
				
				ViewHelper.letDialogDismiss(dialog);
				
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}
		});
	}
	
	private void dealReponseResult(String result){
		try {
			Gson gson = new Gson();
			PageModel<List<ProductionInfoEntry>> page = gson.fromJson(result, 
					new TypeToken<PageModel<List<ProductionInfoEntry>>>(){}.getType());
			// A reply with state false or a nonzero code shows an error toast and adds nothing.
			if(!page.state || page.code != 0){
				ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, 
						"Home.Production.List.Err.1900", "string"));
				
				return;
			}
			
			// Example: cur_page 2 of page_count 3 is not the last page, so the list allows both
			// pull directions; cur_page 3 switches it back to pull-down only.
			pageIndex = page.cur_page;
			isLastPage = (page.cur_page == page.page_count);
			
			if(isLastPage){
				lvProduction.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}else{
				lvProduction.setMode(PullToRefreshBase.Mode.BOTH);
				// The end loading layout belongs to the pull-up footer, and its label announces
				// that more items will load.
				ILoadingLayout endLabels = lvProduction.getLoadingLayoutProxy(false, true);
				endLabels.setPullLabel(getString(R.string.PullToRefresh_LoadMore));
			}
			
			// New items are appended; only a fresh query has cleared the adapter before this
			// point.
			productionAdapter.addItems(page.list);
			productionAdapter.notifyDataSetChanged();
		
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showGenericToast(context, R.string.System_Err_Server);
		} 
	}
	
	private void isClearOrigin(boolean isClearOrigin){
		if(isClearOrigin){
			// Resetting pageIndex keeps the field consistent with the now empty list until the
			// reply's cur_page replaces it.
			pageIndex = 0;
			productionAdapter.clear();
			productionAdapter.notifyDataSetChanged();
		}
	}

}
