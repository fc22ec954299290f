/*
 * Shows the user's view records in one list and lets the user clear them all. The records come
 * from a single POST to the FLAG_VIEWRECORDER_GET_LIST_7DAYS endpoint, sent when the screen is
 * created and carrying the login key. onCreate binds the adapter to the list before that query
 * starts, so the asynchronous response always has an adapter to fill. The header's right icon
 * leads, through a confirmation dialog, to clearViewRecorders, which empties the adapter only
 * after the server confirms. Tapping a row opens the product detail screen for its gid, and a
 * row's view-all link opens ViewRecorderListActivity for that row's time value.
 */
package com.ralmetix.hwmarket.ui.usercenter.record;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.MessageDialog;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.entry.ViewRecorderEntry;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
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
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;

@BackAction(isControlBack = true)
@ContentView(R.layout.activity_view_recorder)
public class ViewRecorderActivity extends BasicActivity
{
    @ViewInject(R.id.pViewRecorder_lvRecorder)
    private ListView lvRecorder;

    /**
     * Created in initViewRecorderAdapter and read by the click, clear and response handlers, so it
     * must exist before any of them run.
     */
    private BasicAdapter<ViewRecorderEntry> viewRecorderAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter must be attached before the query, because the success callback writes
        // straight into viewRecorderAdapter.
        initViewRecorderAdapter();

        queryViewRecorderIn7Days();
    }

    @OnClick({R.id.header_generic_imgIcoLeft, R.id.header_generic_imgIcoRight})
    public void onClick(View view) {
        switch(view.getId())
        {
            // The left icon leaves the screen at once, and the right icon only opens the
            // confirmation dialog. Nothing is deleted until the user confirms.
            case R.id.header_generic_imgIcoLeft:
            {
                ActivityUtils.goBack(ViewRecorderActivity.this);return;
            }

            case R.id.header_generic_imgIcoRight:
            {
                showClearRecordersTipDialog();break;
            }
        }
    }

    @OnItemClick(R.id.pViewRecorder_lvRecorder)
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // getItemAtPosition goes through the ListView, so the click position maps to the entry
        // without manual index arithmetic.
        ViewRecorderEntry viewRecorderEntry = (ViewRecorderEntry)lvRecorder.getItemAtPosition(position);

        Bundle bundle = new Bundle();
        // The detail screen receives the product through the "id" key, taken from the entry's gid.
        bundle.putInt("id",viewRecorderEntry.gid);

        ActivityUtils.goForward(ViewRecorderActivity.this, ProductionDetailActivity.class, bundle, false);
    }

    private void showClearRecordersTipDialog()
    {
        // When the adapter holds no items, only a toast appears and no request is sent. This
        // avoids a clear call that has nothing to remove.
        if (viewRecorderAdapter.getItems().size()==0)
            ToastUtils.showGenericToast(context, R.string.ViewRecorder_IsEmpty);
        else
        {
            final MessageDialog dialog = new MessageDialog(ViewRecorderActivity.this);
            dialog.isShowTitleBar(false);
            dialog.setMessageContent(R.string.ViewRecorder_IsSureClearRecorders);
            // The negative button only closes the dialog. The positive button closes it first and
            // then starts the clear request, so the progress dialog shown by clearViewRecorders is
            // not stacked under this one.
            dialog.setOnNegitiveButton("返回",new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHelper.letDialogDismiss(dialog);
                }
            });
            dialog.setOnPositiveButton("清空", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHelper.letDialogDismiss(dialog);
                    clearViewRecorders();
                }
            });
            dialog.show();
        }
    }

    private void initViewRecorderAdapter()
    {
        // Each row shows a record's time text, product image, name and price, along with a
        // view-all link. The child view ids are registered once in initItemView and looked up
        // again in setValue.
        viewRecorderAdapter = new BasicAdapter<ViewRecorderEntry>(this, R.layout.listitem_view_recorder)
        {
            private final static int txtTimeId = R.id.listitem_view_recorder_txtTime;
            private final static int txtViewAllId = R.id.listitem_view_recorder_txtViewAll;
            private final static int imgProductionId = R.id.listitem_view_recorder_imgPic;
            private final static int txtProductionNameId = R.id.listitem_view_recorder_txtName;
            private final static int txtPriceId = R.id.listitem_view_recorder_txtPrice;

            @Override
            public void initItemView(ViewHolder holder) {
                holder.addChildView(txtTimeId,txtViewAllId,imgProductionId,txtProductionNameId,txtPriceId);
            }

            @Override
            public void setValue(ViewHolder holder, int position, final ViewRecorderEntry item) {
                ((TextView)holder.getChildView(txtTimeId)).setText(item.time_str);

                // The image URL is a fixed host prefix followed by item.img. The default
                // no-picture drawable is shown while the image loads and also when loading fails.
                Picasso.with(context)
                        .load("http://www.img-host.example/" + item.img)
                        .placeholder(R.drawable.ic_default_nopic)
                        .error(R.drawable.ic_default_nopic)
                        .into((RoundedImageView)holder.getChildView(imgProductionId));

                ((TextView)holder.getChildView(txtProductionNameId)).setText(item.title);

                ((TextView)holder.getChildView(txtPriceId)).setText(
                        "\uffe5"
                        + new DecimalFormat("0.00").format(item.hw_price));

                // The link passes the raw time field, not the displayed time_str, under the "time"
                // key. ViewRecorderListActivity reads that key as its query date.
                holder.getChildView(txtViewAllId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("time",item.time);
                        ActivityUtils.goForward(ViewRecorderActivity.this, ViewRecorderListActivity.class, bundle, false);
                    }
                });
            }
        };

        lvRecorder.setAdapter(viewRecorderAdapter);
    }

    //根据token获取浏览记录详情
    private void queryViewRecorderIn7Days()
    {
        // The progress dialog is held in a final local so that both callbacks can dismiss it.
        final ProgressDialog dialog = ProgressDialog.show(ViewRecorderActivity.this, R.string.LoadInfo_Loading);

        RequestParams params = new RequestParams();
        // Reading loginkey requires UserToken.loginInfo to be non-null. If it is null, this field
        // access throws before any request is sent.
        params.addBodyParameter("loginkey",UserToken.loginInfo.loginkey);

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_VIEWRECORDER_GET_LIST_7DAYS, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> result)
            {
                // The dialog is dismissed before parsing, so it closes even when
                // dealResponseResult hits an exception.
                ViewHelper.letDialogDismiss(dialog);

                dealResponseResult(result.result);
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                ViewHelper.letDialogDismiss(dialog);
                ToastUtils.showGenericToast(ViewRecorderActivity.this.context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    //处理返回JSON数据
    private void dealResponseResult(String result)
    {
        try
        {
            //使用GSON工具解析并创建数据模型类
            Gson gson = new Gson();
            // Gson yields null for an empty body. The state check then throws, and the catch below
            // shows the server-error toast.
            BasicResultModel<List<ViewRecorderEntry>> resultModel = gson.fromJson(result, new TypeToken<BasicResultModel<List<ViewRecorderEntry>>>() {}.getType());
            // All three conditions must hold to accept the list: state true, code 0 and a non-null
            // list. Otherwise the error message is chosen by code.
            if (resultModel.state && resultModel.code == 0 && resultModel.list!=null)
            {
                // The items are appended, not replaced. This method runs once per screen creation,
                // so the adapter starts empty.
                viewRecorderAdapter.addItems(resultModel.list);
                viewRecorderAdapter.notifyDataSetChanged();
            }
            else
            {
                // The string resource name is built from the server code. For example, code 3
                // gives the name "ViewRecorder.Query.Err.3", which is looked up as a "string"
                // resource.
                ToastUtils.showGenericToast(ViewRecorderActivity.this.context, ViewHelper.getResourceId(context, "ViewRecorder.Query.Err." + resultModel.code, "string"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            ToastUtils.showGenericToast(ViewRecorderActivity.this.context, R.string.System_Err_Server);
        }
    }

    //根据token清空用户的所有浏览记录
    private void clearViewRecorders()
    {
        final ProgressDialog dialog = ProgressDialog.show(ViewRecorderActivity.this, R.string.ViewRecorder_ClearAll_Doing);

        RequestParams params = new RequestParams();
        params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_VIEWRECORDER_CLEAR, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> result)
            {
                ViewHelper.letDialogDismiss(dialog);

                String resultString = result.result;

                try
                {
                    //使用GSON工具解析并创建数据模型类
                    Gson gson = new Gson();
                    // The clear response is parsed with an Integer payload. Its list field must
                    // still be non-null for the clear to count as done.
                    BasicResultModel<Integer> resultModel = gson.fromJson(resultString, new TypeToken<BasicResultModel<Integer>>() {}.getType());
                    if (resultModel.state && resultModel.code == 0 && resultModel.list != null)
                    {
                        // Local items are cleared only after the server reports success. On any
                        // error the list on screen stays as it was.
                        viewRecorderAdapter.clear();
                        viewRecorderAdapter.notifyDataSetChanged();
                        ToastUtils.showGenericToast(ViewRecorderActivity.this.context, R.string.ViewRecorder_ClearAll_Done);
                    }
                    else
                    {
                        ToastUtils.showGenericToast(ViewRecorderActivity.this.context, ViewHelper.getResourceId(context, "ViewRecorder.Clear.Err." + resultModel.code, "string"));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    ToastUtils.showGenericToast(ViewRecorderActivity.this.context, R.string.System_Err_Server);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg)
            {
                ViewHelper.letDialogDismiss(dialog);
                ToastUtils.showGenericToast(ViewRecorderActivity.this.context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }
}
