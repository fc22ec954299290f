/*
 * Static helpers that each build form parameters, send one asynchronous POST through
 * NetworkUtils.sendAsync, parse the JSON reply with Gson, and report the outcome through a
 * listener, a toast or both. login stores its result in the shared UserToken fields. The cart,
 * order and favourite calls read UserToken.loginInfo.loginkey from there, so they expect a
 * successful login first, and the view-record call returns early without one. A reply counts as
 * success only when its state flag is true and its code is 0. Other codes are turned into a string
 * resource name that ends in that code and shown as a toast.
 */
package com.ralmetix.hwmarket.assembly.network;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.listener.IIncrementTrolleyListener;
import com.ralmetix.hwmarket.assembly.listener.IOnLoginLIstener;
import com.ralmetix.hwmarket.assembly.listener.OnCollectListener;
import com.ralmetix.hwmarket.assembly.listener.OnGetOrdeListener;
import com.ralmetix.hwmarket.assembly.utils.generic.DialogUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.FormatUtils;
import com.ralmetix.hwmarket.assembly.utils.generic.MD5Utils;
import com.ralmetix.hwmarket.assembly.utils.generic.TrolleyNofity;
import com.ralmetix.hwmarket.assembly.utils.system.ApkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.entry.LoginInfoEntry;
import com.ralmetix.hwmarket.data.entry.OrderListInfoEntry;
import com.ralmetix.hwmarket.data.entry.OrderProductionInfoEntry;
import com.ralmetix.hwmarket.data.entry.UsrInfoEntry;
import com.ralmetix.hwmarket.data.entry.VersionUpgradeEntry;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.model.CollectResultModel;
import com.ralmetix.hwmarket.data.model.PageModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

/**
 * 网络通信
 */
public class NetworkTask
{
    /**
     * 根据用户提交的信息进行服务器端登录<br/>
     *
     * @param context        上下文
     * @param showProgress   请求时是否同时需要加载进度对话框
     * @param name           用户名
     * @param pwd            密码
     * @param onLoginLIstener 登录事件回调监听器
     */
    public static void login(final Activity context, final boolean showProgress,final String name,
                             final String pwd, final IOnLoginLIstener onLoginLIstener)
    {

        // When showProgress is false, dialog is null, and both callbacks still pass it to
        // ViewHelper.letDialogDismiss. The same flag also gates every toast, so a silent login
        // reports only through the listener.
        final ProgressDialog dialog = showProgress ? ProgressDialog.show(context,
                R.string.Usr_Login_Loading) : null;
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("account", name);
        // The password is sent as the digest from MD5Utils.getMD5Code, not as the typed text.
        requestParams.addBodyParameter("password", MD5Utils.getMD5Code(pwd));
        // The flag constant selects the login endpoint inside NetworkUtils. The reply arrives
        // later in one of the two callbacks below.
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_USER_LOGIN, requestParams, new
                RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        // Dismissed before parsing, so the dialog closes even when the reply
                        // cannot be parsed.
                        ViewHelper.letDialogDismiss(dialog);
                        try
                        {
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic argument at
                            // runtime, so Gson builds a LoginInfoEntry for the list field.
                            BasicResultModel<LoginInfoEntry> result = gson.fromJson(responseInfo.result, new TypeToken<BasicResultModel<LoginInfoEntry>>(){}.getType());
                            // Both conditions must hold. For example, state true with code 3 takes
                            // the failure branch.
                            if (result.state && result.code == 0)
                            {
                                // This is the shared session: put2trolley, getOrderListByStatus
                                // and the other calls read loginkey from this object afterwards.
                                UserToken.loginInfo = result.list;
                                // Updates the cart indicator with the item count and total price
                                // returned in the login reply.
                                TrolleyNofity.notify(context,UserToken.loginInfo.count,UserToken.loginInfo.total_price);

                                // A new UsrInfoEntry replaces any earlier one. It is built from
                                // the login reply plus the account name the caller passed, with
                                // score cast to int.
                                UserToken.usrinfo = new UsrInfoEntry();
                                UserToken.usrinfo.score=(int)result.list.score;
                                UserToken.usrinfo.wallet =result.list.wallet;
                                UserToken.usrinfo.account = name;
                                UserToken.usrinfo.id = UserToken.loginInfo.id;
                                if (onLoginLIstener != null)
                                {
                                    onLoginLIstener.loginOk();
                                }
                                if (showProgress)
                                {
                                    // The success toast appears only on the visible path. The
                                    // listener has already been told by this point.
                                    ToastUtils.showGenericToast(context, R.string.Usr_Login_Successful);
                                }
                            } else
                            {
                                if (onLoginLIstener != null)
                                {
                                    onLoginLIstener.loginFailed();
                                }
                                if (showProgress)
                                {
                                    // Builds the name "Usr.Login.Err." plus the code, for example
                                    // Usr.Login.Err.2, and ViewHelper.getResourceId resolves it to
                                    // a string id.
                                    ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context,
                                            "Usr.Login.Err." + result.code, "string"));
                                }
                            }
                        } catch (Exception e)
                        {
                            // This catches any exception raised while parsing or in the success
                            // branch, for example when Gson returns null for an empty body. It
                            // reports a login failure, even if loginOk had already been called
                            // before the exception.
                            e.printStackTrace();
                            if (onLoginLIstener != null)
                            {
                                onLoginLIstener.loginFailed();
                            }
                            if (showProgress)
                            {
                                ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s)
                    {
                        // A network-level failure dismisses the dialog and reports a plain login
                        // failure. UserToken is left as it was.
                        ViewHelper.letDialogDismiss(dialog);
                        if (onLoginLIstener != null)
                        {
                            onLoginLIstener.loginFailed();
                        }
                        if (showProgress)
                        {
                            ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
                        }
                    }
                });
    }



    /**
     * 商城-加入商品到购物车中
     * @param context 上下文
     * @param pid 商品ID
     * @param num 要加入的数量
     * @param price 商品价格
     * @param incrementTrolleyListener 更新购物车信息的回调接口
     */
    public static void put2trolley(final Context context,final int pid,final int num,final float price,
                                   final IIncrementTrolleyListener incrementTrolleyListener)
    {
        RequestParams params = new RequestParams();
        // Reads the session key set by login, so UserToken.loginInfo must already be populated
        // when this is called.
        params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        params.addBodyParameter("number",String.valueOf(num));
        params.addBodyParameter("gid",String.valueOf(pid));
        // No progress dialog is shown for this request. All feedback comes from the listener or
        // from toasts.
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_TROLLEY_ADD_NUM, params, new
                RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        try
                        {
                            Gson gson = new Gson();
                            // Only state and code are checked here. The Integer payload is never
                            // read.
                            BasicResultModel<Integer> result = gson.fromJson(responseInfo.result, new TypeToken<BasicResultModel<Integer>>(){}.getType());
                            if (result.state && result.code == 0)
                            {
                                if (incrementTrolleyListener != null)
                                {
                                    // The listener receives a total computed on the client. For
                                    // example, num 3 at price 19.5 gives 58.5.
                                    incrementTrolleyListener.onIncrementSuccessful(num, price * num);
                                }
                            } else
                            {
                                // Error codes map to resources named "Trolley.Add.Err." plus the
                                // code. The listener is not called on any failure path.
                                ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context,
                                        "Trolley.Add.Err." + result.code, "string"));
                            }
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                            // A parse failure gives the generic server-error toast, and the
                            // listener is still not called.
                            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s)
                    {
                        ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
                    }
                });

    }

    /**
     * 输入当前用户浏览过的记录在服务器<br/>
     */
    public static void putViewRecorder2server(Context context, final int pid)
    {

        // With no session or an empty key, this call quietly does nothing and sends no request.
        if (UserToken.loginInfo == null || TextUtils.isEmpty(UserToken.loginInfo.loginkey))
        {
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("loginkey", String.valueOf(UserToken.loginInfo.loginkey));
        requestParams.addBodyParameter("gid", String.valueOf(pid));
        // Only the calendar day is sent, formatted by FormatUtils with the pattern yyyy-MM-dd.
        // Repeated views on the same day therefore carry the same time value.
        String curStrDate = FormatUtils.date2String(System.currentTimeMillis(),"yyyy-MM-dd");
        requestParams.addBodyParameter("time", curStrDate);
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_VIEWRECORDER_ADD, requestParams, new
                RequestCallBack<String>()
                {
                    // Both outcomes are ignored, so the caller never learns whether the record was
                    // stored.
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                    }

                    @Override
                    public void onFailure(HttpException e, String s)
                    {
                    }
                });
    }

    /**
     * 检查是否有最新的版本<br/>
     *
     * @param context       上下文
     * @param showErrorInfo 对于无网络，获取失败或已经是最新版本情况下是否弹出提示气泡
     */
    public static void checkVersion(final Context context, final boolean showErrorInfo)
    {
        // showErrorInfo gates every toast in this method, including this checking notice. A
        // background check is silent unless an upgrade is offered.
        if (showErrorInfo)
        {
            ToastUtils.showGenericToast(context, R.string.VersionUpgrade_Checking);
        }
        // The installed version code from ApkUtils is sent as the version parameter, with type
        // fixed to "0".
        final int clientCode = ApkUtils.getVersionCode(context);
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("type", "0");
        requestParams.addBodyParameter("version", String.valueOf(clientCode));
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_VERSION_UPDATE, requestParams, new
                RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        try
                        {
                            Gson gson = new Gson();
                            BasicResultModel<VersionUpgradeEntry> result = gson.fromJson(responseInfo.result,new TypeToken<BasicResultModel<VersionUpgradeEntry>>(){}.getType());
                            if (result.state && result.code == 0)
                            {
                                // A successful reply with a null list shows the up-to-date toast
                                // when toasts are enabled. A non-null list opens the upgrade
                                // dialog whether or not showErrorInfo is set.
                                if (result.list == null)
                                {
                                    if (showErrorInfo)
                                    {
                                        ToastUtils.showGenericToast(context, R.string.UpdateVersion_IsNew);
                                    }
                                } else
                                {
                                    DialogUtils.showVersionUpgradeDialog(context, result.list);
                                }
                            } else
                            {
                                if (showErrorInfo)
                                {
                                    // Uses the same naming scheme as login: "Version.Update.Err."
                                    // plus the code, resolved through ViewHelper.getResourceId.
                                    ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context,
                                            "Version.Update.Err." + result.code, "string"));
                                }
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            if (showErrorInfo)
                            {
                                // Parse errors, including a null result from an empty body, are
                                // shown only when showErrorInfo is set.
                                ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s)
                    {
                        if (showErrorInfo)
                        {
                            // Network failures use their own message, separate from the
                            // server-error toast.
                            ToastUtils.showGenericToast(context, R.string.VersionUpgrade_Err);
                        }
                    }
                });
    }

    /**
     * 根据订单状态提取订单数据
     *
     * @param context           上下文
     * @param isShowProgres     是否显示加载动画
     * @param isClearOrigin     当服务器返回数据时是否清除原数据，它主要用于数据来源但被清除时或变化时
     * @param status            订单状态
     * @param requestPage       请求页码
     * @param onGetOrdeListener 订单数据回调接口
     */
    public static void getOrderListByStatus(final Context context, boolean isShowProgres,
                                            final boolean isClearOrigin, final int status,
                                            final int requestPage,
                                            final OnGetOrdeListener onGetOrdeListener)
    {

        // isShowProgres controls only this dialog. The toasts in the callbacks appear regardless
        // of it. The dialog variable is effectively final, so the anonymous callback can capture
        // it.
        ProgressDialog dialog = isShowProgres ? ProgressDialog.show(context, R.string.LoadInfo_Loading) : null;
        RequestParams requestParams = new RequestParams();
        // Requires UserToken.loginInfo from an earlier successful login.
        requestParams.addBodyParameter("loginkey", String.valueOf(UserToken.loginInfo.loginkey));
        requestParams.addBodyParameter("state", String.valueOf(status));
        requestParams.addBodyParameter("page", String.valueOf(requestPage));
        // The page size always comes from SystemConst.PAGE_SIZE, and requestPage is passed through
        // unchanged.
        requestParams.addBodyParameter("pagesize", String.valueOf(SystemConst.PAGE_SIZE));

        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_ORDER_GET_LIST, requestParams, new
                RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        if (onGetOrdeListener != null)
                        {
                            // onPrepareResult is signalled first on both the success and failure
                            // paths, before the dialog is dismissed, so the listener can reset its
                            // state before results or errors arrive.
                            onGetOrdeListener.onPrepareResult();
                        }
                        ViewHelper.letDialogDismiss(dialog);
                        try
                        {
                            Gson gson = new Gson();
                            // The nested TypeToken lets Gson build a list of OrderListInfoEntry
                            // objects whose type argument is OrderProductionInfoEntry.
                            PageModel<List<OrderListInfoEntry<OrderProductionInfoEntry>>> result = gson.fromJson(responseInfo.result, new TypeToken<PageModel<List<OrderListInfoEntry<OrderProductionInfoEntry>>>>
                                    (){}.getType());
                            if (result.state&&result.code==0)
                            {
                                // The last page is detected by comparing the server's page count
                                // with its current page. For example, page_count 4 and cur_page 4
                                // give true, while page_count 0 and cur_page 1 give false.
                                boolean isLastPage = (result.page_count == result.cur_page);
                                if (onGetOrdeListener != null)
                                {
                                    // requestPage repeats the caller's value rather than
                                    // result.cur_page, and row_count is passed as totalRows.
                                    onGetOrdeListener.publishResult(isClearOrigin, isLastPage, requestPage, result
                                            .row_count, result.list);
                                }
                            } else
                            {
                                // A non-zero code or a false state shows a toast only. Neither
                                // publishResult nor onServerErr fires, so the listener sees
                                // onPrepareResult alone.
                                ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context,
                                        "Order.GetList.Err." + result.code, "string"));
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            if (onGetOrdeListener != null)
                            {
                                // The listener is told about parse failures, in addition to the
                                // generic server-error toast that follows.
                                onGetOrdeListener.onServerErr();
                            }
                            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s)
                    {
                        if (onGetOrdeListener != null)
                        {
                            onGetOrdeListener.onPrepareResult();
                        }
                        // Uses the same order as the success path: prepare, dismiss the dialog,
                        // then the network-error callback and the toast.
                        ViewHelper.letDialogDismiss(dialog);
                        if (onGetOrdeListener != null)
                        {
                            onGetOrdeListener.onNetErr();
                        }
                        ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
                    }
                });
    }

    /**
     * 判断商品是否已经收藏了<br/>
     *
     * @param context 上下文
     * @param pid 商品ID
     * @param onCollectListener 收藏回调接口监听器
     */
    public static void isCollectProduction(final Context context, int pid, final OnCollectListener onCollectListener)
    {
        RequestParams requestParams = new RequestParams();
        // Reads the session key from UserToken.loginInfo, which must be set by a prior login.
        requestParams.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
        requestParams.addBodyParameter("gid", String.valueOf(pid));
        NetworkUtils.sendAsync(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_PRODUCTION_COLLECT, requestParams, new
                RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        try
                        {
                            Gson gson = new Gson();
                            // CollectResultModel is parameterised with Integer and Boolean. Only
                            // state, code and add are read here.
                            CollectResultModel<Integer,Boolean> result = gson.fromJson(responseInfo.result,new TypeToken<CollectResultModel<Integer,Boolean>>(){}.getType());
                            if (result.state && result.code == 0)
                            {
                                if (onCollectListener != null)
                                {
                                    // The reply's add flag goes to the listener and also picks the
                                    // toast: true shows Production_Collect_OK, and false shows
                                    // Production_NoCollect_OK.
                                    onCollectListener.onPublishResult(result.add);
                                }
                                ToastUtils.showGenericToast(context, result.add ? R.string
                                        .Production_Collect_OK : R.string.Production_NoCollect_OK);
                            } else
                            {
                                ToastUtils.showGenericToast(context, ViewHelper.getResourceId(context,
                                        "Trolley.Add.Err." + result.code, "string"));
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            // A parse failure shows the server-error toast and does not call the
                            // listener.
                            ToastUtils.showGenericToast(context, R.string.System_Err_Server);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s)
                    {
                        // A network failure shows a toast but does not call the listener.
                        ToastUtils.showGenericToast(context, R.string.System_Err_NetNotAvaliable);
                    }
                });
    }
}
