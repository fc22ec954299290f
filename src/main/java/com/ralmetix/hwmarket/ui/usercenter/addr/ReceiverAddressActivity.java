/*
 * Shows the signed-in user's receiver addresses in a list and hands the tapped one back to the
 * caller. On creation it binds an adapter and posts the login key to fetch the list. On success
 * the adapter is cleared and refilled through dealResponseResult; on failure it is cleared and a
 * toast is shown. The manage button opens AddressManageActivity, and an OK result carrying
 * "addrinfos" replaces the rows. Tapping a row finishes with RESULT_OK and the entry under
 * "addrinfo", while the header back icon refuses to leave while the list is empty.
 */
package com.ralmetix.hwmarket.ui.usercenter.addr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.constant.ReqCode;
import com.ralmetix.hwmarket.data.entry.AddressInfoEntry;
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
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_receiver_address)
@BackAction(isControlBack = true)
public class ReceiverAddressActivity extends BasicActivity {
    @ViewInject(R.id.pReceiverAddress_lvAddress)
    private ListView lvAddress;

    /**
     * Single list source shared by the request callbacks, the activity result handler and both
     * click handlers.
     */
    private AddressInfoAdapter addressAdapter;

    @Override
    protected  void  onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // Created before queryAddrList so that the asynchronous callbacks always have an adapter
        // to clear and fill.
        addressAdapter = new AddressInfoAdapter(this);
        lvAddress.setAdapter(addressAdapter);
        queryAddrList();
    }

    @OnItemClick(R.id.pReceiverAddress_lvAddress)
    public  void onItemClick(final AdapterView<?> parent, View view, final int position, long id){
        Intent intent = new Intent();
        // The row position indexes the adapter directly, so the entry is exactly the one displayed
        // in the tapped row.
        AddressInfoEntry addrinfo = (AddressInfoEntry)addressAdapter.getItem(position);
        intent.putExtra("addrinfo",addrinfo);

        // Returns the chosen address to whichever activity started this one for a result.
        ActivityUtils.goBack(ReceiverAddressActivity.this, RESULT_OK, intent);

    }

    @OnClick({R.id.pReceiverAddress_txtManage, R.id.header_generic_imgIcoLeft})
    public  void onViewClick(final View view){
        switch (view.getId()){
            case R.id.pReceiverAddress_txtManage:
                // The same request code is matched in onActivityResult to accept the edited list.
                ActivityUtils.goForward(ReceiverAddressActivity.this, AddressManageActivity.class, ReqCode.REQCODE_FOR_MANAGE_ADDRINFO);
                break;
            case R.id.header_generic_imgIcoLeft:
                // Leaving through the header icon is allowed only once at least one address is
                // listed, for example not after a failed query has emptied the list.
                if(addressAdapter.getItems().size() ==0)
                {
                    //这里需要提示先维护地址才能继续操作
                    ToastUtils.showGenericToast(context,R.string.ReceiverAddress_IsEmpty);
                }
                else
                    ActivityUtils.goBack(ReceiverAddressActivity.this);

                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Other request codes, or a cancelled management screen, leave the current rows untouched.
        if (requestCode == ReqCode.REQCODE_FOR_MANAGE_ADDRINFO && resultCode == RESULT_OK) {
            try{
                // A null resultData throws here; the catch below swallows it and the list stays as
                // it was.
                ArrayList<AddressInfoEntry> addrlist = resultData.getParcelableArrayListExtra("addrinfos");
                // A missing list keeps the rows already shown; an empty one clears them.
                if(addrlist==null)
                    return;
                // Replaces rather than appends, so the rows mirror the managed list exactly.
                addressAdapter.clear();
                addressAdapter.addItems(addrlist);
                addressAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    private void queryAddrList(){
        // Both callbacks dismiss this dialog before doing anything else.
        final ProgressDialog dialog = ProgressDialog.show(this, R.string.LoadInfo_Loading);
        RequestParams passParams = new RequestParams();
        passParams.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_DISTRIBUTION_ADDR_GET_LSIT, passParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ViewHelper.letDialogDismiss(dialog);
                // Emptied before parsing, so a response that cannot be used leaves an empty list
                // rather than stale rows.
                addressAdapter.clear();
                addressAdapter.notifyDataSetChanged();
                dealResponseResult(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ViewHelper.letDialogDismiss(dialog);
                // An empty list after a network failure means the header back icon will then show
                // the empty-list toast.
                addressAdapter.clear();
                addressAdapter.notifyDataSetChanged();
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    private  void dealResponseResult(String result){

        try {
            Gson gson =  new Gson();
            // The TypeToken keeps the generic element type, which a plain class literal would lose
            // to erasure.
            BasicResultModel<List<AddressInfoEntry>> model = gson.fromJson(result,
                    new TypeToken<BasicResultModel<List<AddressInfoEntry>>>(){}.getType());
            // All three conditions must hold; state true, code 0 and an empty list adds nothing
            // and shows no toast. Any other case, such as code 3, looks up the string named
            // "DistributionAddr.GetList.Err.3".
            if(model.state && model.code==0 && model.list != null){
                addressAdapter.addItems(model.list);
                addressAdapter.notifyDataSetChanged();

            }
            else
                // error message string resource is looked up by the response code
                ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "DistributionAddr.GetList.Err." + model.code, "string"));
        } catch (Exception e) {
            // Covers malformed JSON and also a null model, which Gson returns for an empty body
            // and which fails on model.state.
            e.printStackTrace();
            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
        }

    }

    /**
     * Binds each AddressInfoEntry to a listitem_receiver_address row through the holder that
     * BasicAdapter supplies.
     */
    public class AddressInfoAdapter extends BasicAdapter<AddressInfoEntry> {

        /**
         * These ids are registered once in initItemView and fetched again in setValue, so both
         * methods must use the same set.
         */
        private static final int cbCheckId = R.id.listitem_receiver_address_cbCheck;
        private static final int txtReceiverId = R.id.listitem_receiver_address_txtReceiver;
        private static final int txtReceiveAddrId = R.id.listitem_receiver_address_txtAddress;
        private static final int txtReceivePhoneId = R.id.listitem_receiver_address_txtPhoneNumber;
        private static final int imgDefaultAddrId = R.id.listitem_receiver_address_imgDefaultAddr;

        public AddressInfoAdapter(Context context) {
            super(context, R.layout.listitem_receiver_address);
        }

        @Override
        public void initItemView(ViewHolder holder) {
            holder.addChildView(cbCheckId,txtReceiverId, txtReceiveAddrId, txtReceivePhoneId, imgDefaultAddrId);
        }

        @Override
        public void setValue(ViewHolder holder, int position, AddressInfoEntry data) {
            ((TextView) holder.getChildView(txtReceiverId)).setText(data.name);
            ((TextView) holder.getChildView(txtReceiveAddrId)).setText(data.address);
            ((TextView) holder.getChildView(txtReceivePhoneId)).setText(data.phone);
            ImageView img = (ImageView) holder.getChildView(imgDefaultAddrId);
            // Only the value 1 shows the selected icon; every other value clears the image so the
            // row shows no default marker.
            if(data.is_default==1)
                img.setImageResource(R.mipmap.ic_default_checkbox_selected);
            else {
                img.setImageBitmap(null);
            }
            // The checkbox in the row layout is always hidden here, because a tap on the row
            // itself makes the selection.
            holder.getChildView(cbCheckId).setVisibility(View.GONE);
        }
    }

}
