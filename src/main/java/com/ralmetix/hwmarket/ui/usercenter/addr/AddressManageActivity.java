/*
 * Lists the user's delivery addresses from the server, lets the user check rows and delete them
 * together, and opens AddressEditActivity to add or edit one. Each load clears the adapter and
 * refills it from the parsed response. A delete here, or a save on the edit page, posts
 * RefreshAddressEvent, and onEventMainThread answers it with a new load. Checkbox states live in
 * the adapter, keyed by address id, and the adapter's listeners and setSelectAll keep the
 * select-all icon in step. Leaving by either back path returns the current list to the caller.
 */
package com.ralmetix.hwmarket.ui.usercenter.addr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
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

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_address_manage)
public class AddressManageActivity extends BasicActivity  implements AdapterView.OnItemClickListener{
	
	@ViewInject(R.id.pAddressManage_lvAddress) private ListView lvAddress;
	@ViewInject(R.id.pAddressManage_txtSelectAll) private TextView txtSelectAll;
	
	//收货地址项适配器
	private AddressInfoAdapter addressAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created once and kept; every reload clears and refills this adapter rather than
		// replacing it.
		addressAdapter = new AddressInfoAdapter(this);
		//初始化页面控件
		lvAddress.setAdapter(addressAdapter);	//设置适配器		
		//设置点击监听器
		lvAddress.setOnItemClickListener(this);
		
		//加载收货地址列表
		queryAddrList();
	}
	
	/**
	 * 点击事件处理
	 */
	@OnClick({R.id.pAddressManage_imgBack, R.id.pAddressManager_txtAdd, R.id.pAddressManage_txtSelectAll, R.id.pAddressManager_txtDelAll})
	public void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.pAddressManage_imgBack:				//返回上一页	
			goBack();
			break;
		case R.id.pAddressManager_txtAdd:				//新增收货地址			
			// Opened without an address bundle, so the edit page keeps an id of 0 and saves as a
			// new address.
			ActivityUtils.goForward(this, AddressEditActivity.class, false);
			break;
		case R.id.pAddressManage_txtSelectAll:			//全选地址信息项			
			toggleSelectAllState();
			break;		
		case R.id.pAddressManager_txtDelAll:			//删除地址信息				
			//判断是否存在地址项被选择，否则不执行
			if(addressAdapter.getSelectedIds().size()>0)
				deleteAddress();
			break;	
		default:
			break;
		}
	}
	
	/**
	 * 地址基本信息项点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//转入收货地址编辑页面
		Bundle bundle = new Bundle();
		//从适配器集合中取选择的信息项实体
		AddressInfoEntry addrInfo = (AddressInfoEntry)addressAdapter.getItem(position);
		// The key must match the one AddressEditActivity reads in its onCreate.
		bundle.putParcelable("addrinfo", addrInfo);
		ActivityUtils.goForward(this, AddressEditActivity.class, bundle, false);
	}
	
	/**
	 * 返回键监听重写
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = false;
		// The hardware back key goes through the same goBack as the header icon, so either way the
		// caller gets RESULT_OK with the current list.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {//点击返回键
			//控制返回事件处理
			goBack();
			isReturn = true;
		}else {
			isReturn = super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}
	
	/**
	 * 接受地址信息发生改变后（新增或删除）通知，刷新地址列表
	 */
	public void onEventMainThread(RefreshAddressEvent refreshEvent){
		// Both a save on the edit page and deleteAddress here post this event, so changes appear
		// by fetching the list again instead of patching it locally.
		queryAddrList();
	}
	
	/**
	 * 返回上一页
	 */
	private void goBack(){
		Intent intent = new Intent();
		// The adapter's current items go back under addrinfos. After a failed load the adapter was
		// cleared, so the caller receives an empty list.
		intent.putParcelableArrayListExtra("addrinfos", (ArrayList) addressAdapter.getItems());
		ActivityUtils.goBack(this, Activity.RESULT_OK, intent);
	}
	
	/**
	 * 切换“全选”按钮图标状态
	 */
	private void toggleSelectAllState(){
		// isSelectAll is true for an empty list, so this guard keeps a tap on an empty page from
		// changing anything. With 3 rows and 2 checked, a tap checks all 3; a second tap unchecks
		// all 3.
		if(addressAdapter.getCount()>0){
			boolean isSelectAll = addressAdapter.isSelectAll();
			addressAdapter.setSelectAll(!isSelectAll);
		}
	}
	
	/**
	 * “全选”项复选箱图标加载
	 */
	private void setSelectAllDrawable(boolean isCheck){
		Drawable drawable = context.getResources().getDrawable(isCheck?R.mipmap.ic_slected:R.mipmap.ic_select);
		// setCompoundDrawables draws with the drawable's existing bounds, so they are set to its
		// intrinsic size first or the icon would not appear.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		txtSelectAll.setCompoundDrawables(drawable, null, null, null);
	}
	
	/**
	 * 加载收货地址列表数据
	 */
	private void queryAddrList(){
		final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Loading);
		//提交远程获取地址列表
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		//异步发送请求
		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_DISTRIBUTION_ADDR_GET_LSIT, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				// The list is cleared before parsing, so rows from an earlier load never sit
				// beside new ones. Selection states survive by id, and only ids still listed
				// count.
				addressAdapter.clear();		//先清空列表
				addressAdapter.notifyDataSetChanged();
				//处理返回结果
				dealResponseResult(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ViewHelper.letDialogDismiss(dialog);
				addressAdapter.clear();		//先清空列表
				addressAdapter.notifyDataSetChanged();
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}			
		});
	}
	
	/**
	 * 收货地址加载请求结果处理
	 */
	private void dealResponseResult(String result){
		try {
			//解析返回结果
			BasicResultModel<List<AddressInfoEntry>> resultModel = new Gson().fromJson(result, new TypeToken<BasicResultModel<List<AddressInfoEntry>>>(){}.getType());
			// A null list counts as failure even with state true and code 0. An empty list is a
			// success that adds nothing.
			if(resultModel.state&&(resultModel.code==0 && resultModel.list!=null)){	//加载成功								
				addressAdapter.addItems(resultModel.list);
				addressAdapter.notifyDataSetChanged();
			}else{				//加载失败						
				ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "DistributionAddr.GetList.Err." + resultModel.code, "string"));
			}
			
			// With no rows nothing can be checked, so the select-all icon is reset to unchecked.
			if(addressAdapter.getItems().size()==0){
				setSelectAllDrawable(false);
			}
		} catch (Exception e) {
			e.printStackTrace();	//json解析错误
			ToastUtils.showGenericToast(context, R.string.System_Err_Server);
		}
	}
	
	/**
	 * 删除收货地址
	 */
	private void deleteAddress(){
		final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Submiting);
		//提交远程删除所选地址
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		// The selected ids go as one JSON array parameter; for example, checked rows with ids 4
		// and 9 give [4,9].
		params.addBodyParameter("id", new Gson().toJson(addressAdapter.getSelectedIds()));
		//异步发送请求
		NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_DISTRIBUTION_ADDR_DEL, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				ViewHelper.letDialogDismiss(dialog);
				try {
					//解析返回信息
					BasicResultModel<Integer> resultModel = new Gson().fromJson(responseInfo.result, new TypeToken<BasicResultModel<Integer>>(){}.getType());
					// Only a returned integer of exactly 1 counts as success. The event posted
					// then reaches onEventMainThread here, and the list reloads.
					if(resultModel.state&&(resultModel.code==0 && resultModel.list==1)){
						//发送事件通信，使地址管理页面重新刷新收货地址列表
						EventBus.getDefault().post(new RefreshAddressEvent());
					}else{								
						ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "DistributionAddr.Del.Err." + resultModel.code, "string"));
					}
				} catch (Exception e) {
					e.printStackTrace();	//json解析错误
					ToastUtils.showGenericToast(context, R.string.System_Err_Server);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ViewHelper.letDialogDismiss(dialog);
				ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
			}			
		});
	}
	
	/**
	 * Adapter for address rows that also tracks checkbox selection. It is an inner class so its
	 * listeners can call the activity's setSelectAllDrawable.
	 */
	public class AddressInfoAdapter extends BasicAdapter<AddressInfoEntry>{
		
		private static final int cbCheckId = R.id.listitem_receiver_address_cbCheck;
		private static final int txtReceiverId = R.id.listitem_receiver_address_txtReceiver;
		private static final int txtReceiveAddrId = R.id.listitem_receiver_address_txtAddress;
		private static final int txtReceivePhoneId = R.id.listitem_receiver_address_txtPhoneNumber;
		private static final int imgDefaultAddrId = R.id.listitem_receiver_address_imgDefaultAddr;
		
		public AddressInfoAdapter(Context context) {
			super(context, R.layout.listitem_receiver_address);
		}
		
		//存储选择地址项状态与地址id的对应关系
		private SparseArray<Boolean> addrStates = new SparseArray<Boolean>();
		
		public List<Integer> getSelectedIds(){
			List<Integer> slist = new ArrayList<Integer>();
			// Walks the rows in display order, so ids come out in that order, and states of ids no
			// longer listed are ignored.
			for(int i=0,len=list.size(); i<len; i++){
				int id = list.get(i).id;
				if(isSelectedById(id)){
					slist.add(id);
				}
			}
			return slist;
		}
		
		/**
		 * 判断指定的id地址项是否被选择
		 */
		private boolean isSelectedById(int id){
			// The null check is needed because SparseArray.get returns null for an absent key, and
			// unboxing that would throw.
			return addrStates.get(id)!=null&&addrStates.get(id);
		}
		
		/**
		 * 判断地址项是否全部选中
		 */
		public boolean isSelectAll(){
			boolean isTrue = true;
			// Stops at the first unselected row. With no rows the loop never runs and the result
			// is true.
			for(AddressInfoEntry item : list){
				if(!isSelectedById(item.id)){
					isTrue = false;
					break;
				}
			}
			return isTrue;
		}
		
		/**
		 * 根据指定的boolean值设置“全选”状态
		 */
		public void setSelectAll(boolean isSelectAll){
			//先清除所有地址项的选择状态
			addrStates.clear();
			for(AddressInfoEntry item : list){
				addrStates.put(item.id, isSelectAll);
			}
			
			setSelectAllDrawable(isSelectAll);
			notifyDataSetChanged();
		}	

		@Override
		public void initItemView(ViewHolder holder) {
			holder.addChildView(cbCheckId, txtReceiverId, txtReceiveAddrId, txtReceivePhoneId, imgDefaultAddrId);
		}

		@Override
		public void setValue(ViewHolder holder, int position, final AddressInfoEntry item) {
			((TextView)holder.getChildView(txtReceiverId)).setText(item.name);		//收货人
			((TextView)holder.getChildView(txtReceiveAddrId)).setText(item.address);//收货地址
			((TextView)holder.getChildView(txtReceivePhoneId)).setText(item.phone);	//收货人电话号码
			ImageView imgDefaultTag = (ImageView)holder.getChildView(imgDefaultAddrId);	//默认地址标识
			if(item.is_default==1){
				imgDefaultTag.setImageResource(R.mipmap.ic_default_checkbox_selected);
			}else{
				// If a row view is reused, clearing the image keeps it from showing the default
				// tag of the row it held before.
				imgDefaultTag.setImageBitmap(null);
			}
			
			//获取复选框对象
			CheckBox cbCheck = ((CheckBox)holder.getChildView(cbCheckId));
			// The listener is replaced before setChecked below. If a reused checkbox changes state
			// on rebinding, the change is recorded under this row's id, not a previous row's.
			cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking a box may complete the selection, so the icon follows isSelectAll.
					// Unchecking any box means not all are selected, so the icon goes straight to
					// unchecked.
					if(isChecked){
						addrStates.put(item.id, true);
						//判断是否可以变为“全选”状态
						setSelectAllDrawable(isSelectAll());
					}else{
						addrStates.put(item.id, false);
						setSelectAllDrawable(false);
					}
				}
			});			
			
			//判断当前地址项是否被选中
			cbCheck.setChecked(isSelectedById(item.id));
		}
	}
}
