/*
 * Provides a product search screen with two lists: saved search terms read from a local database,
 * and paged server results for the typed keyword. Submitting a keyword from the keyboard or the
 * search icon saves it to history, then posts a page request whose callback swaps the history list
 * for the result list. Every request and every edit increments searchSeq, and only a success
 * response carrying the newest number is applied to the adapter. pageIndex holds the last loaded
 * page, so pulling up requests the next one. A small bar under three sort labels slides to the
 * tapped label's third of the screen.
 */
package com.ralmetix.hwmarket.ui.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.database.DbHelper;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.CommonUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.RoundedImageView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.entry.ProductionInfoEntry;
import com.ralmetix.hwmarket.data.entry.SearchHistoryEntry;
import com.ralmetix.hwmarket.data.model.PageModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.login.LoginActivity;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Declares the search activity and implements the two-way refresh callbacks used by the result
 * list's pull gestures.
 */
@BackAction(isControlBack = true)
@ContentView(R.layout.activity_home_search)
public class HomeSearchActivity extends BasicActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {
    //region Propertys
    @ViewInject(R.id.pHomeSearch_vIndictor)
    private View vIndictor;

    /**
     * Shows saved terms from the database, plus a trailing clear row; it is swapped with the
     * result list based on the keyword and request state.
     */
    @ViewInject(R.id.pHomeSearch_lvHistory)
    private ListView lvHistory;

    @ViewInject(R.id.pHomeSearch_lvResult)
    private PullToRefreshListView lvResult;//搜索结果

    @ViewInject(R.id.widget_search_header_etSearch)
    private AutoCompleteTextView etSearch;

    /**
     * Database handle used to count, save and delete history rows.
     */
    private DbUtils dbUtils;
    private int blockWidth = 0;//每个指示线段区域的宽度
    private int lastPosIndex = 0;//记录上一次点击位置

    /**
     * Page number from the last successful response; reset to 0 when results are cleared, and used
     * to request page pageIndex + 1 on pull-up.
     */
    private int pageIndex = 0;
    private int searchSeq = 0;//最近一次搜索请求的序号, 较早请求的结果不再显示
    private BasicAdapter<ProductionInfoEntry> productionAdapter;
    private View searchEmptyView;//搜索为空时显示的界面
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The history load is started before the views are set up; its result is only applied in
        // onPostExecute on the UI thread.
        dbUtils = DbHelper.getInstance(this).getDbUtils();
        new GetSearchHistoryTask().execute();

        initActivity();
        initProductionAdapter();
    }

    /**
     * 初始化界面
     */
    public void initActivity() {
        //在拉动刷新控件的父容器中添加一个数据为空时显示的View，并设为其空View
        searchEmptyView = View.inflate(this, R.layout.empty_view_for_search, null);
        ((ViewGroup) lvResult.getParent()).addView(searchEmptyView);
        // The empty view only covers the result list, so it shows when that list has no rows.
        lvResult.setEmptyView(searchEmptyView);

        //为了实现占一整行且3列平分，在java代码中动态设置宽度
        int width = DeviceUtils.getScreenInfo(this).widthPixels;
        // For example, a 1080 px wide screen gives blockWidth 360, so the bar spans one of the
        // three sort labels.
        blockWidth = width / 3;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vIndictor.getLayoutParams();
        lp.width = blockWidth;
        vIndictor.setLayoutParams(lp);

        //设置刷新模式
        lvResult.setMode(PullToRefreshBase.Mode.DISABLED);
        //设置监听器
        lvResult.setOnRefreshListener(this);

        // Any edit drops the shown results and invalidates in-flight requests, so a late reply for
        // an older keyword is ignored.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isClearOrigin(true);
                searchSeq++;
                // getKeyword returns null and shows the "input keyword" toast when the box is
                // empty, so clearing the text also raises that toast before history is reloaded.
                if (TextUtils.isEmpty(getKeyword())) {
                    lvResult.setVisibility(View.GONE);
                    lvHistory.setVisibility(View.VISIBLE);
                    new GetSearchHistoryTask().execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //使回车键变为搜索
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etSearch.setImeActionLabel("搜索", EditorInfo.IME_ACTION_SEARCH);
        // Returning true for the search action consumes the key, so the keyboard search button
        // only runs execSearch.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    execSearch();
                    return true;
                }
                return false;
            }
        });
    }

    //region 数据显示容器
    /**
     * 生产数据适配器
     */
    private void initProductionAdapter() {
        // Builds the row binder for result items: image, name, price and a cart button per
        // product.
        productionAdapter = new BasicAdapter<ProductionInfoEntry>(context, R.layout.listitem_production) {
            private final int imgId = R.id.listitem_production_imgPic;
            private final int nameId = R.id.listitem_production_txtName;
            private final int stockId = R.id.listitem_production_txtStock;
            private final int priceId = R.id.listitem_production_txtPrice;
            private final int trolleyId = R.id.listitem_production_txtShoppingCart;

            @Override
            public void initItemView(ViewHolder holder) {
                // Registers the child views once per holder so setValue can fetch them by id
                // without searching again.
                holder.addChildView(imgId, nameId, stockId, priceId, trolleyId);
            }

            @Override
            public void setValue(ViewHolder holder, int position, final ProductionInfoEntry item) {
                Picasso.with(context)
                        .load("http://www.market.example/" + item.img)
                        .error(R.drawable.ic_default_nopic)
                        .placeholder(R.drawable.ic_default_nopic)
                        .into((RoundedImageView) holder.getChildView(imgId));

                ((TextView) holder.getChildView(nameId)).setText(item.title);

                ((TextView) holder.getChildView(stockId)).setVisibility(View.INVISIBLE);

                ((TextView) holder.getChildView(priceId)).setText("￥" + FormatUtils.formatPrice(item.hw_price));

                // The listener is set on every bind, so a reused row's button always acts on the
                // item currently shown in it.
                holder.getChildView(trolleyId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null login info is treated as logged out and opens the login screen
                        // instead of adding to the cart; otherwise one unit of the item is added.
                        if (UserToken.loginInfo == null) {
                            ActivityUtils.goForward(HomeSearchActivity.this, LoginActivity.class, false);
                        } else {
                            CommonUtils.put2trolley(HomeSearchActivity.this, view, item, 1);
                        }
                    }
                });
            }
        };
        lvResult.setAdapter(productionAdapter);
    }

    /**
     * Binds history rows: dataType 0 is a saved term with a search icon; any other value, such as
     * the -1 clear row, gets a delete icon and wrap-content text width.
     */
    class HistoryAdapter extends BasicAdapter<SearchHistoryEntry> {
        private final int textId = R.id.listitem_searchHistory_txtItem;
        private final int imgId = R.id.listitem_searchHistory_imgIcon;

        public HistoryAdapter(Context context) {
            super(context, R.layout.listitem_search_history);
        }

        @Override
        public void initItemView(ViewHolder holder) {
            holder.addChildView(textId, imgId);
        }

        @Override
        public void setValue(ViewHolder holder, int position, SearchHistoryEntry item) {
            TextView text = (TextView) holder.getChildView(textId);
            text.setText(item.text);
            ImageView img = (ImageView) holder.getChildView(imgId);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The text width decides the row shape: MATCH_PARENT for saved terms, WRAP_CONTENT for
            // the clear row.
            if (item.dataType == 0) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                img.setImageResource(R.mipmap.ic_search_black);
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                img.setImageResource(R.mipmap.ic_del);
            }
            text.setLayoutParams(lp);
        }
    }
    //endregion

    //region 界面事件UI
    @OnClick({R.id.pHomeSearch_txtAirSort, R.id.pHomeSearch_txtPrice, R.id.pHomeSearch_txtSale, R.id.widget_search_header_imgBack, R.id.widget_search_header_imgSearch})
    public void onViewClick(View view) {
        // Index of the sort label for the indicator: 0, 1 or 2 for the three labels. Back and
        // search clicks also leave it at 0, so the indicator slides to the first block after them
        // too.
        int curPosIndex = 0;
        switch (view.getId()) {
            case R.id.pHomeSearch_txtAirSort:
                break;
            case R.id.pHomeSearch_txtPrice:
                curPosIndex = 1;
                break;
            case R.id.pHomeSearch_txtSale:
                curPosIndex = 2;
                break;

            //返回图标
            case R.id.widget_search_header_imgBack:
                ActivityUtils.goBack(this);
                break;
            //搜索
            case R.id.widget_search_header_imgSearch:
                execSearch();
                break;
        }

        // Runs after every click, so lastPosIndex always records the last index passed here.
        vIndictor.startAnimation(getCurrentIndictorAnimation(curPosIndex));
    }

    @OnItemClick(R.id.pHomeSearch_lvResult)
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // One is subtracted because this handler treats click positions as one higher than adapter
        // indexes; the product id is passed to the detail screen.
        ProductionInfoEntry item = (ProductionInfoEntry) productionAdapter.getItem(position - 1);
        Bundle data = new Bundle();
        data.putInt("id", item.id);
        ActivityUtils.goForward(this, ProductionDetailActivity.class, data, false);
    }

    @OnItemClick(R.id.pHomeSearch_lvHistory)
    public void onHistoryItemClick(AdapterView<?> adpterView, View view, int position, long id) {
        // Reads the row through the ListView because the adapter is replaced on every history
        // reload.
        SearchHistoryEntry item = (SearchHistoryEntry) lvHistory.getItemAtPosition(position);
        if (item.dataType == 0) {
            // Setting the text fires onTextChanged, which clears results and bumps searchSeq
            // before this request takes the next number; the term is not saved again since it came
            // from history.
            etSearch.setText(item.text);
            getProductionList(true, true, 1, getKeyword());
        } else {
            try {
                // Any other row is the clear row: every history record is deleted and the list is
                // detached. If the delete throws, the stack trace is printed and the list stays as
                // it was.
                dbUtils.deleteAll(SearchHistoryEntry.class);
                lvHistory.setAdapter(null);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * 执行搜索
     */
    private void execSearch() {
        // Empty input returns null; TextUtils.isEmpty is true for null too, so nothing is saved or
        // requested.
        String keyword = getKeyword();
        if (!TextUtils.isEmpty(keyword)) {
            recorderHistory(keyword);
            getProductionList(true, true, 1, keyword);
        }
    }
    //endregion

    //region 刷新获取下一页数据
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Reloads page 1 without a progress dialog and clears the current rows when the request
        // starts.
        String keyword = getKeyword();
        if (!TextUtils.isEmpty(keyword)) {
            getProductionList(false, true, 1, keyword);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String keyword = getKeyword();
        if (!TextUtils.isEmpty(keyword)) {
            // Asks for the page after the last loaded one, keeping existing rows; for example,
            // after page 2 it requests page 3 and appends to it.
            getProductionList(false, false, pageIndex + 1, keyword);
        }
    }
    //endregion

    //region Generic Methods
    /**
     * 获取keyword，为空时提示输入并返回null
     */
    private String getKeyword() {
        // Shows a toast as a side effect whenever the box is empty, for every caller including
        // onTextChanged.
        String keyword = etSearch.getText().toString();
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.showGenericToast(context, R.string.homeSearch_inputKeyword);
            keyword = null;
        }
        return keyword;
    }

    /**
     * 记录搜索历史
     */
    private void recorderHistory(String searchWords) {
        try {
            // Saves a term only if no row has the same text, so repeated searches leave one entry;
            // a database error is printed and the search still proceeds.
            long cnt = dbUtils.count(Selector.from(SearchHistoryEntry.class).where("text", "=", searchWords));
            if (cnt <= 0) {
                SearchHistoryEntry item = new SearchHistoryEntry();
                item.dataType = 0;
                item.text = searchWords;
                item.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                dbUtils.save(item);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * 获取生产名称列表
     *
     * @param isShowProgress true为显示等待提示，false为不显示等待提示
     * @param isClearOrigin  true为清空，false为不清空
     * @param pageIndex      分页索引，从1开始
     * @param keyword        关键字
     */
    private void getProductionList(boolean isShowProgress, final boolean isClearOrigin, int pageIndex, String keyword) {
        // A dialog only exists for user-started searches; pull refreshes pass false and rely on
        // the list's own loading header.
        final ProgressDialog dialog = isShowProgress ? ProgressDialog.show(this, R.string.LoadInfo_Loading) : null;
        // Takes a fresh sequence number; any later edit or request raises searchSeq, so this
        // response is dropped if it is no longer the newest.
        final int seq = ++searchSeq;
        RequestParams params = new RequestParams();
        params.addBodyParameter("title", keyword);
        params.addBodyParameter("page", String.valueOf(pageIndex));
        params.addBodyParameter("pagesize", String.valueOf(SystemConst.PAGE_SIZE));

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_PRODUCTION_GET_LIST, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
                // Clearing happens when the request starts, not when it returns, so the old rows
                // vanish at once for a new search and stay for a next-page load.
                isClearOrigin(isClearOrigin);
                lvHistory.setVisibility(View.GONE);
                lvResult.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The refresh header and dialog are closed for every reply, including outdated
                // ones, so no spinner is left running.
                if (lvResult.isRefreshing()) {
                    lvResult.onRefreshComplete();
                }
                ViewHelper.letDialogDismiss(dialog);
                // Only the newest request's body is parsed, so results for an older keyword cannot
                // be mixed into the list.
                if (seq == searchSeq) {
                    dealReponseResult(responseInfo.result);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (lvResult.isRefreshing()) {
                    lvResult.onRefreshComplete();
                }
                ViewHelper.letDialogDismiss(dialog);
                // Unlike onSuccess, the failure path does not check seq, so the empty view and
                // network toast appear for any failed request.
                searchEmptyView.setVisibility(View.VISIBLE);
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    /**
     * 处理服务器返回结果
     */
    private void dealReponseResult(String result) {
        try {
            Gson gson = new Gson();
            // Parses the body into a page wrapper holding the product list plus cur_page and
            // page_count.
            PageModel<List<ProductionInfoEntry>> model = gson.fromJson(result, new TypeToken<PageModel<List<ProductionInfoEntry>>>() {
            }.getType());
            // Success needs both state true and code 0; anything else shows the empty view and a
            // list-error toast.
            if (model.state && model.code == 0) {//操作成功
                pageIndex = model.cur_page;

                //设置刷新模式
                boolean isLastPage = model.cur_page == model.page_count;
                if (isLastPage) {//如果是最后一页,则禁止刷新
                    lvResult.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {//否则就可以向上拉动刷新
                    lvResult.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    lvResult.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.PullToRefresh_LoadMore));
                }

                // Rows are appended; clearing, if wanted, already happened in onStart, so
                // next-page loads grow the list.
                productionAdapter.addItems(model.list);
                productionAdapter.notifyDataSetChanged();
            } else {//操作失败
                searchEmptyView.setVisibility(View.VISIBLE);
                ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Home.Production.List.Err.1900", "string"));
            }
        } catch (Exception exp) {
            // Malformed JSON or a missing field ends here, showing the empty view and a
            // server-error toast.
            exp.printStackTrace();
            searchEmptyView.setVisibility(View.VISIBLE);

            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
        }
    }

    /**
     * 根据参数来决定是否清空原数据
     */
    private void isClearOrigin(boolean isClearOrigin) {
        // Resets pageIndex to 0, empties the adapter and hides the empty view so it does not flash
        // before the new reply arrives.
        if (isClearOrigin) {
            this.pageIndex = 0;
            productionAdapter.clear();
            productionAdapter.notifyDataSetChanged();
            searchEmptyView.setVisibility(View.GONE);//清空后先把空提示隐藏
        }
    }

    /**
     * 获取当前的指示线段动画对象
     *
     * @param curPosIndex 当前点击按钮的位置索引
     */
    private Animation getCurrentIndictorAnimation(int curPosIndex) {
        // The set is created with shared interpolator true; fill-after keeps the bar at its end
        // point after the 500 ms move.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        animationSet.setDuration(500);

        // Moves in absolute pixels from the last block to the new one. With blockWidth 360 and a
        // move from index 0 to 2, it slides from 0 to 720 px; the next tap on index 1 slides from
        // 720 to 360.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, lastPosIndex * blockWidth, Animation.ABSOLUTE, blockWidth * curPosIndex, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animationSet.addAnimation(translateAnimation);
        // Must be updated after building the animation so the next call starts where this one
        // ends.
        lastPosIndex = curPosIndex;
        return animationSet;
    }
    //endregion

    class GetSearchHistoryTask extends AsyncTask<Void, Void, List<SearchHistoryEntry>> {
        @Override
        protected List<SearchHistoryEntry> doInBackground(Void... params) {
            List<SearchHistoryEntry> result = new ArrayList<SearchHistoryEntry>();
            try {
                // Reads every history row ordered by id with the descending flag set, so the
                // newest terms come first.
                List<SearchHistoryEntry> list = DbHelper.getInstance(context).getDbUtils().findAll(
                        Selector.from(SearchHistoryEntry.class).orderBy("id", true));

                if (list != null && list.size() > 0) {
                    result.addAll(list);
                }

                // A clear row with dataType -1 is appended only when at least one saved term
                // exists, so an empty history shows no clear option.
                if (list.size() > 0) {
                    SearchHistoryEntry item = new SearchHistoryEntry();
                    item.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    item.dataType = -1;
                    item.text = getString(R.string.homeSearch_clearHistory);
                    result.add(item);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<SearchHistoryEntry> searchHistories) {
            super.onPostExecute(searchHistories);
            // A new adapter is built on each run and replaces the old one, so repeated loads never
            // duplicate rows.
            HistoryAdapter historyAdapter = new HistoryAdapter(context);
            historyAdapter.addItems(searchHistories);
            lvHistory.setAdapter(historyAdapter);
        }
    }
}
