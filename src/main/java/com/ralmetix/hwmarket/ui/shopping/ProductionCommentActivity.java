/*
 * Shows a product's comments: the goods id from the launching intent drives two POST requests, one
 * for summary counts and one for pages of individual comments. The summary fills three count
 * labels, three progress bars and a good-comment percentage. The comment pages fill a
 * pull-to-refresh list. Pulling down reloads page 1 and replaces the rows, and pulling up appends
 * the next page. The fields goodsid, pageIndex and commentAdapter are shared between the pull
 * callbacks and the network callbacks, and whether pull-up is offered depends on whether the
 * server reports that the last page was reached.
 */
package com.ralmetix.hwmarket.ui.shopping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.DeviceUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.InnerGridView;
import com.ralmetix.hwmarket.data.adapter.BasicAdapter;
import com.ralmetix.hwmarket.data.adapter.ImageCommentAdapter;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.entry.CommentAccountInfoEntry;
import com.ralmetix.hwmarket.data.entry.CommentListInfoEntry;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.model.PageModel;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.ralmetix.hwmarket.ui.func.ImageViewerActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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

import java.util.ArrayList;
import java.util.List;

/**
 * 商品评论界面
 */
@ContentView(R.layout.activity_production_comment)
@BackAction(isControlBack = true)
public class ProductionCommentActivity extends BasicActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    @ViewInject(R.id.pProductionComment_lvComment)
    private PullToRefreshListView lvComment;

    @ViewInject(R.id.pProductionComment_vIndictor)
    private View vIndictor;

    @ViewInject(R.id.pProductionComment_txtGenericCommentCount)
    private TextView txtGennericCommentCount;

    @ViewInject(R.id.pProductionComment_txtBadCommentCount)
    private TextView txtBadCommentCount;

    @ViewInject(R.id.pProductionComment_txtGoodCommentCount)
    private TextView txtGoodCommentCount;

    @ViewInject(R.id.pProductionComment_vGenericComment)
    private ProgressBar vGenericComment;

    @ViewInject(R.id.pProductionComment_vBadComment)
    private ProgressBar vBadComment;

    @ViewInject(R.id.pProductionComment_vGoodComment)
    private ProgressBar vGoodComment;

    @ViewInject(R.id.pProductionComment_txtCommentPercent)
    private TextView txtCommentPercent;

    private BasicAdapter<CommentListInfoEntry> commentAdapter;
    /**
     * Width of the tab indicator, one quarter of the screen width; it is set once in initActivity
     * and not read anywhere else.
     */
    private int blockWidth = 0;
    /**
     * Stays 0 when the intent has no extras, in which case no request is ever sent.
     */
    private int goodsid = 0;
    /**
     * Last page number the server answered successfully; isClearOrigin resets it to 0, and pull-up
     * asks for this plus one.
     */
    private int pageIndex=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any request is sent, because the response callbacks use commentAdapter and
        // the list listener, both created here.
        initActivity();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Without extras the screen stays empty: no summary and no list request.
            if (bundle != null) {
                goodsid = bundle.getInt("goodsid", 0);
                getCommentAccountInfo(goodsid);
                // The first load shows a progress dialog, clears existing rows and asks for page
                // 1, unlike a manual pull-down, which skips the dialog.
                lvComment.setRefreshing(true, new PullToRefreshBase.OnPullRefreshListener() {
                    @Override
                    public void onRefreshing() {
                        getCommentInfoList(true,true,0,1);
                    }
                });
            }
        }
    }

    public void initActivity() {
        // For example, a 1080-pixel-wide screen gives a 270-pixel indicator.
        blockWidth = DeviceUtils.getScreenInfo(this).widthPixels / 4;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vIndictor.getLayoutParams();
        lp.width = blockWidth;
        vIndictor.setLayoutParams(lp);
        // Only pull-down is allowed at first; a successful page response switches to BOTH when
        // more pages remain.
        lvComment.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lvComment.setOnRefreshListener(this);

        initCommentAdapter();
    }

    private void initCommentAdapter() {
        commentAdapter = new BasicAdapter<CommentListInfoEntry>(this, R.layout.listitem_production_comment) {
            private final static int commenterId = R.id.listitem_productionComment_txtCommenter;
            private final static int timeId = R.id.listitem_productionComment_txtTime;
            private final static int scoreId = R.id.listitem_productionComment_ratingScore;
            private final static int contentId = R.id.listitem_productionComment_txtContent;
            private final static int imagesId = R.id.listitem_productionComment_gvPicture;

            @Override
            public void initItemView(ViewHolder holder) {
                holder.addChildView(commenterId, timeId, scoreId, contentId, imagesId);
            }

            @Override
            public void setValue(ViewHolder holder, int position, final CommentListInfoEntry item) {
                ((TextView) holder.getChildView(commenterId)).setText(item.uname);
                ((TextView) holder.getChildView(timeId)).setText(item.time);
                RatingBar ratingBar = ((RatingBar) holder.getChildView(scoreId));
                ratingBar.setRating(item.star);
                ratingBar.setMax(5);
                ratingBar.setNumStars(5);
                ((TextView) holder.getChildView(contentId)).setText(item.comment);
                InnerGridView gvPicture = (InnerGridView) holder.getChildView(imagesId);
                // The image grid gets an adapter only when the comment has pictures, and a recycled
                // row loses the one it had. Tapping one opens the viewer at that index.
                if (item.img != null && item.img.size() > 0) {
                    // A new adapter is built on each bind, so recycled rows never show another
                    // comment's pictures.
                    gvPicture.setAdapter(new ImageCommentAdapter(context, item.img));
                    gvPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Bundle bundle = new Bundle();
                            // The cast needs img to be an ArrayList at runtime, since the bundle
                            // accepts only that type.
                            bundle.putStringArrayList("images", (ArrayList<String>) item.img);
                            bundle.putInt("currentPosition", position);
                            ActivityUtils.goForward(ProductionCommentActivity.this, ImageViewerActivity.class, bundle, false);
                        }
                    });
                } else {
                    // Clearing both the adapter and the listener keeps a recycled row from showing
                    // or opening a previous comment's pictures.
                    gvPicture.setAdapter(null);
                    gvPicture.setOnItemClickListener(null);
                }
            }
        };
        lvComment.setAdapter(commentAdapter);
    }


    @OnClick(value = R.id.pProductionComment_imgBack)
    public void onViewClick(View view) {
        switch (view.getId()) {
            // The back image is the only view handled; other ids fall through and do nothing.
            case R.id.pProductionComment_imgBack:
                ActivityUtils.goBack(this);
                break;
        }
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Manual pull-down has no dialog, but it still clears and reloads from page 1.
        getCommentInfoList(false,true,0,1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up keeps the current rows and requests the page after the last successful one.
        getCommentInfoList(false,false,0,pageIndex+1);
    }


    /*********************数据访问业务逻辑****************************************/
    private void getCommentAccountInfo(int gid) {
        RequestParams params = new RequestParams();
        // The summary request sends only the goods id; it is independent of paging and is not
        // repeated on refresh.
        params.addBodyParameter("gid", String.valueOf(gid));

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_COMMENT_ACCOUNT_INFO, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    Gson gson = new Gson();
                    BasicResultModel<CommentAccountInfoEntry> model = gson.fromJson(responseInfo.result, new TypeToken<BasicResultModel<CommentAccountInfoEntry>>() {
                    }.getType());
                    // The summary is applied only when state is true, code is 0 and the entry is
                    // present; otherwise the views keep their layout defaults.
                    if (model.state && model.code == 0 && model.list != null) {
                        txtBadCommentCount.setText(String.valueOf(model.list.bad));
                        txtGoodCommentCount.setText(String.valueOf(model.list.good));
                        txtGennericCommentCount.setText(String.valueOf(model.list.medium));
                        // Integer division truncates the percentage: with good 7 and count 9, 700
                        // / 9 gives 77%. A count of 0 shows 0% instead of dividing by zero.
                        txtCommentPercent.setText((model.list.count == 0 ? 0 : model.list.good * 100 / model.list.count) + "%");
                        // All three bars share count as their maximum, so their filled lengths
                        // compare directly; for example, bad 2 of 9 fills about 22%.
                        vBadComment.setMax(model.list.count);
                        vBadComment.setProgress(model.list.bad);
                        vGenericComment.setMax(model.list.count);
                        vGenericComment.setProgress(model.list.medium);
                        vGoodComment.setMax(model.list.count);
                        vGoodComment.setProgress(model.list.good);
                    }
                } catch (Exception e) {
                    // A parse error is only printed, so the summary stays blank and no message is
                    // shown to the user.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    private void getCommentInfoList(boolean isShowProgress, final boolean isClearOrigin, int flag,final int pageIndex) {
        // The dialog is null when no progress was requested, and the same variable is passed to
        // the dismiss helper on either outcome.
        final ProgressDialog dialog = isShowProgress?ProgressDialog.show(context, R.string.LoadInfo_Loading):null;

        RequestParams params = new RequestParams();
        params.addBodyParameter("gid", String.valueOf(goodsid));
        // Page numbers start at 1, as both refresh paths pass 1 for the first page.
        params.addBodyParameter("page",String.valueOf(pageIndex));
        params.addBodyParameter("pagesize",String.valueOf(SystemConst.PAGE_SIZE));

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_COMMENT_GET_LIST, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Clearing happens when the response arrives, not when the request is sent, so old
                // rows stay visible during loading. Because it also runs on failure, a failed
                // pull-down leaves the list empty.
                isClearOrigin(isClearOrigin);
                ViewHelper.letDialogDismiss(dialog);
                // The pull header is closed only if it is showing, since a dialog-only load has
                // nothing to complete.
                if(lvComment.isRefreshing())
                {
                    lvComment.onRefreshComplete();
                }

                try {
                    Gson  gson=new Gson();
                    PageModel<List<CommentListInfoEntry>> pageModel=gson.fromJson(responseInfo.result, new TypeToken<PageModel<List<CommentListInfoEntry>>>() {}.getType());
                    if(pageModel.state && pageModel.code==0)
                    {
                        // The end is reached when the current page equals the page count; for
                        // example, cur_page 3 of page_count 3 disables pull-up.
                        boolean isEnd = pageModel.cur_page == pageModel.page_count;
                        // The page number is stored only on a successful response, so after a
                        // failed pull-up the same page is asked for again.
                        ProductionCommentActivity.this.pageIndex=pageIndex;
                        // An empty page adds nothing but still updates the paging mode below.
                        if(pageModel.list!=null && pageModel.list.size()>0)
                        {
                            commentAdapter.addItems(pageModel.list);
                            commentAdapter.notifyDataSetChanged();
                        }
                        if(isEnd)
                        {
                            lvComment.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        else
                        {
                            lvComment.setMode(PullToRefreshBase.Mode.BOTH);
                            // Only the pull-up (end) loading layout gets the load-more label; the
                            // pull-down label is left as it was.
                            lvComment.getLoadingLayoutProxy(false,true).setPullLabel(getString(R.string.PullToRefresh_LoadMore));
                        }
                    }
                    else
                    {
                        // The error text is looked up by a resource name built from the server
                        // code; for example, code 3 looks up "Comment.GetList.Err.3".
                        ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context, "Comment.GetList.Err." + pageModel.code, "string"));
                    }
                } catch (Exception e) {
                    // Bad JSON or a null model lands here and shows a generic server-error toast
                    // after the list was already cleared and the refresh closed.
                    e.printStackTrace();
                    ToastUtils.showGenericToast(context,R.string.System_Err_Server);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // The failure path repeats the success cleanup: clear if requested, dismiss the
                // dialog, close the pull header.
                isClearOrigin(isClearOrigin);
                ViewHelper.letDialogDismiss(dialog);
                if(lvComment.isRefreshing())
                {
                    lvComment.onRefreshComplete();
                }
                // The user sees a network-unavailable toast, and pageIndex stays unchanged unless
                // a clear reset it to 0.
                ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
            }
        });
    }

    /**
     * Resets paging state and removes all rows, but only when the request was a reload from page
     * 1.
     */
    private void isClearOrigin(boolean isClearOrigin) {
        if(isClearOrigin)
        {
            pageIndex=0;
            commentAdapter.clear();
            commentAdapter.notifyDataSetChanged();
        }
    }
}
