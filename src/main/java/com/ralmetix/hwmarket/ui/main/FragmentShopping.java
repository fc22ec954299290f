/*
 * Shows the product categories in a pull-to-refresh list and opens a category screen when a row is
 * tapped. initArguments builds the adapter and makes the fragment the refresh listener.
 * onActivityCreated then starts a first refresh that shows a progress dialog, while a manual pull
 * refreshes without one. Both paths go through getProdcutionCategories, which posts the request
 * and passes a successful body to dealReponseResult. dealReponseResult replaces the contents of
 * categoryAdapter, so it relies on initProductionCategoryAdapter having already run.
 */
package com.ralmetix.hwmarket.ui.main;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.FragmentInject;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.entry.ProductionCategoryInfoEntry;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.ui.basic.BasicFragment;
import com.ralmetix.hwmarket.ui.shopping.ShoppingCategoryActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.List;

@FragmentInject(R.layout.fragment_shopping)
public class FragmentShopping extends BasicFragment implements PullToRefreshBase.OnRefreshListener<ListView>{

    public static final String TAG = FragmentShopping.class.getSimpleName();

    // View
    @ViewInject(R.id.fShopping_lvProductionCategory)
    private PullToRefreshListView lvProductionCategory;

    // Var
    private BasicAdapter<ProductionCategoryInfoEntry> categoryAdapter;

    /** 函数部分 */
    @Override
    public void initArguments(View view) {
        super.initArguments(view);

        // The adapter is built and attached here, so the list has somewhere to put rows before any
        // load result arrives.
        initProductionCategoryAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 进入时自动进入刷新状态并显示加载框
        lvProductionCategory.setRefreshing(true, new PullToRefreshBase.OnPullRefreshListener() {
            @Override
            public void onRefreshing() {
                getProdcutionCategories(true);
            }
        });
    }

    @OnItemClick(R.id.fShopping_lvProductionCategory)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // The pull-to-refresh list counts its header row in position, so one is subtracted to get
        // the adapter index; tapping the first category gives position 1 and getItem(0).
        ProductionCategoryInfoEntry category = (ProductionCategoryInfoEntry) categoryAdapter.getItem(position - 1);

        Bundle args = new Bundle();
        args.putInt("catid", category.id);
        args.putString("title", category.name);
        ActivityUtils.goForward(context, ShoppingCategoryActivity.class, args, false);
    }

    // 初始化品类列表适配器
    private void initProductionCategoryAdapter(){
        // PULL_FROM_START enables only the pull gesture at the top, so there is no load-more from
        // the bottom and every refresh reloads the whole list.
        lvProductionCategory.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        categoryAdapter = new BasicAdapter<ProductionCategoryInfoEntry>(context,R.layout.listitem_production_category) {
            
            // These child ids are registered with the holder once in initItemView and looked up
            // through it again each time setValue fills a row.
            private int imgId = R.id.listitem_productionCategory_imgPic;
            private int txtCatId = R.id.listitem_productionCategory_txtName;
            private int txtDesId = R.id.listitem_productionCategory_txtDescription;
            
            @Override
            public void initItemView(ViewHolder holder) {
                holder.addChildView(imgId, txtCatId, txtDesId);
            }

            @Override
            public void setValue(ViewHolder holder, int position,final ProductionCategoryInfoEntry item) {
                
                // 顯示圖片
                Picasso.with(context).load("http://www.yabld.com/" + item.icon)
                .placeholder(R.drawable.ic_default_nopic)
                .error(R.drawable.ic_default_nopic)
                .fit()
                .into((RoundedImageView)holder.getChildView(imgId));
                
                ((TextView)holder.getChildView(txtCatId)).setText(item.name);
                ((TextView)holder.getChildView(txtDesId)).setText(item.comment);
                
            }
        };
        lvProductionCategory.setAdapter(categoryAdapter);
        lvProductionCategory.setOnRefreshListener(this);
    }

    /** 网络连接部分 */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        getProdcutionCategories(false);
    }
    /**
     * 获取商品品类信息
     */
    private void getProdcutionCategories(final boolean isShowProgress){
        // On a pull refresh the dialog stays null, and both callbacks still hand that null to
        // letDialogDismiss.
        final ProgressDialog dialog = isShowProgress ? ProgressDialog.show(context, R.string.LoadInfo_Loading) : null;
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_HOME_GET_PRODUCTION_CATEGORIES, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The pull animation is ended on both outcomes so the list is not left spinning,
                // but only while it is actually refreshing.
                if(lvProductionCategory.isRefreshing())lvProductionCategory.onRefreshComplete();

                ViewHelper.letDialogDismiss(dialog);
                dealReponseResult(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if(lvProductionCategory.isRefreshing())lvProductionCategory.onRefreshComplete();

                ViewHelper.letDialogDismiss(dialog);
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }
    private void dealReponseResult(String result){
        try {
            // 需要转换成具体的返回包
            Type type = new TypeToken<BasicResultModel<List<ProductionCategoryInfoEntry>>>(){}.getType();
            BasicResultModel<List<ProductionCategoryInfoEntry>> resultModel = new Gson().fromJson(result, type);

            // Success needs both state true and code 0; the list is then cleared before adding, so
            // repeated refreshes replace rows instead of duplicating them.
            if(resultModel.state && resultModel.code == 0){
                categoryAdapter.clear();
                categoryAdapter.addItems(resultModel.list);
                categoryAdapter.notifyDataSetChanged();
            }else{
                // Any other reply picks a string resource by a name built from the code, e.g. code
                // 2 looks up "Usr.Register.Err.2".
                ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Usr.Register.Err." + resultModel.code, "string"));
            }
        } catch (Exception e) {
            // A malformed body, or one that Gson turns into null, throws here and is reported as a
            // server error toast.
            e.printStackTrace();
            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
        }
    }

}
