/*
 * Gives each server endpoint an int flag and sends HTTP requests to it. getUrlByFlag turns a flag
 * into a full URL by appending an endpoint path to one fixed base address. The four send methods
 * build a fresh HttpUtils for every call, each with the same connect and read timeouts, and pass
 * it that URL. The sendAsync overloads return at once and report through an xUtils callback,
 * usually a RequestCallbackEx, which decrypts the body. The send overloads block until the body
 * has been read into a String. Requests that carry encrypted fields use RequestParamsEx as their
 * params argument.
 */
package com.ralmetix.hwmarket.assembly.network;

import com.ralmetix.hwmarket.assembly.utils.system.StreamUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 *  功能描述： 网络帮助类
 *
 */
public class NetworkUtils {

    /**
     * Milliseconds passed to the HttpUtils constructor on every request, limiting how long opening
     * a connection may take.
     */
    public static final int NET_REQ_TIMEOUT = 5000;		//建立连接的超时时间
	/**
	 * Milliseconds given to configSoTimeout, limiting each wait for data once connected. Every
	 * request builds its own HttpUtils with both values, so a change here affects all endpoints at
	 * once.
	 */
	public static final int NET_READ_TIMEOUT = 6000;	//数据传送过程中的超时时间
	
	//以下是请求地址标记
    public static final int FLAG_USER_REGISTER_VALIDATE = 1; //用户注册-验证手机号码
    public static final int FLAG_USER_FINDBACK_PWD = 4;		//找回密码
    public static final int FLAG_USER_REGISTER = 2;		//用户注册
    public static final int FLAG_USER_FINDBACK_PWD_VALIDATE = 3; //找回密码-验证手机号码
    public static final int FLAG_USER_PWD_RESET = 5;		//找回密码-修改密码
    public static final int FLAG_USER_LOGIN = 6;		//用户登录
    public static final int FLAG_USER_EDIT_INFO = 7;	//用户编辑个人信息
    public static final int FLAG_USER_GET_INFO = 8;	//用户获取个人信息


    /**
     * Home screen data. Each flag here maps to one path in getUrlByFlag.
     */
    public static final int FLAG_HOME_GET_BANNER_WITH_RECOMMEND = 9; //获取首页banner广告和推荐数据
    public static final int FLAG_HOME_GET_PRODUCTION_CATEGORIES = 10; //首页 商品类别

    /**
     * Product list and detail flags. The detail flag keeps its spelling as declared and is
     * referenced by that name.
     */
    public static final int FLAG_PRODUCTION_GET_LIST = 11; //商品列表
    public static final int FLAG_PRODCTION_GET_DETAIL = 12; //商品详情


    /**
     * Cart operations. ADD_NUM and UPDATE_NUM map to separate add and update paths, so the caller
     * picks by flag whether a quantity is increased or set.
     */
    public static final int FLAG_TROLLEY_DELETE = 14;			//购物车 删除
    public static final int FLAG_TROLLEY_CLEAR = 15;			//购物车 清空
    public static final int FLAG_TROLLEY_ADD_NUM = 16;			//购物车 增加商品数量
    public static final int FLAG_TROLLEY_UPDATE_NUM = 17;			//购物车 修改商品数量
    public static final int FLAG_TROLLEY_GET_LIST = 18;			//购物车 列表


    /**
     * Browse history. The seven-day list uses a separate list_by_time path instead of a parameter
     * on the plain list path.
     */
    public static final int FLAG_VIEWRECORDER_ADD = 19;			//最近浏览 增加
    public static final int FLAG_VIEWRECORDER_CLEAR = 20;			//最近浏览 清空
    public static final int FLAG_VIEWRECORDER_GET_LIST = 21;		//最近浏览 列表
    public static final int FLAG_VIEWRECORDER_GET_LIST_7DAYS = 22;		//最近浏览 列表(最近七天)


    public static final int FLAG_VERSION_UPDATE = 23;			//版本更新


    /**
     * ADD_UPDATE maps to the single add path, so adding and editing an address share one endpoint.
     * Whatever tells them apart must travel in the request parameters.
     */
    public static final int FLAG_DISTRIBUTION_ADDR_ADD_UPDATE = 24;			//配送地址 添加/修改
    public static final int FLAG_DISTRIBUTION_ADDR_DEL = 25;			//配送地址 删除
    public static final int FLAG_DISTRIBUTION_ADDR_GET_LSIT = 26;			//配送地址 列表
    public static final int FLAG_DISTRIBUTION_ADDR_GET_DEFAULT_DETAIL = 27;			//配送地址 (默认) 获取详情

    /**
     * Order, comment and collection flags. The comment image upload is a separate request from
     * adding the comment text.
     */
    public static final int FLAG_ORDER_PLACEORDER = 28;					//订单提交
    public static final int FLAG_ORDER_GET_LIST = 29;			//订单列表
    public static final int FLAG_ORDER_CANCEL = 30;				//订单取消
    public static final int FLAG_ORDER_DEL = 31;				//订单删除
    public static final int FLAG_COMMENT_ADD = 32;						//评论 添加
    public static final int FLAG_COMMENT_UPLOAD_IMAGE = 33;	//评论 上传图片
    public static final int FLAG_COMMENT_GET_LIST = 34;				//评论 列表
    public static final int FLAG_COMMENT_ACCOUNT_INFO = 35;				//评论 统计信息

    /**
     * Collecting a product goes to a user path, while the collection list goes to a goods path.
     */
    public static final int FLAG_PRODUCTION_COLLECT = 36;				//收藏
    public static final int FLAG_USER_CHARGE_CAST = 37;				//充值消耗记录
    public static final int FLAG_USER_GET_COLLECT_LIST = 38;			//获取收藏列表

    public static final int FLAG_ORDER_RECEIVED_GOODS = 40;				//订单确认收货

    public static final int FLAG_ORDER_GET_HOME_CATEGORY_PRODUCTION = 41;				//获取首页分类商品 (热门  猜你喜欢)

    public static final int FLAG_ORDER_SHARE_TO_OTHERS = 42;				//主动分享时调用

    public static final int FLAG_GET_ORDER_COUNT_INFO = 43;				//获取订单消费相关信息

    /**
     * Picks the endpoint path with the switch and appends it to the base address. A new
     * StringBuilder per call means calls share no state. Example: FLAG_USER_LOGIN (6) gives the
     * base address followed by api.php?h=api_user/user_login.
     */
    private static String getUrlByFlag(int flag){
        StringBuilder sUrl = new StringBuilder();

        // Every endpoint shares this base, so changing the host here moves all requests.
        sUrl.append("http://www.market.example/");

        // Each case appends one path whose h query value names the handler; the order of the cases
        // does not matter.
        switch(flag){
            case FLAG_HOME_GET_BANNER_WITH_RECOMMEND:			//获取首页banner和推荐
                sUrl.append("api.php?h=api_public/index");
                break;

            case FLAG_USER_REGISTER_VALIDATE:			//用户注册-验证手机号码
                sUrl.append("api.php?h=api_user/get_check_code");
                break;

            case FLAG_USER_FINDBACK_PWD_VALIDATE:			//找回密码-验证手机号码
                sUrl.append("api.php?h=api_user/get_find_code");
                break;

            case FLAG_USER_PWD_RESET:		//找回密码-修改密码
                sUrl.append("api.php?h=api_user/user_change_pwd");
                break;

            case FLAG_USER_REGISTER:			//用户注册
                sUrl.append("api.php?h=api_user/user_reg");
                break;

            case FLAG_USER_FINDBACK_PWD:			//找回密码
                sUrl.append("api.php?h=api_user/find_pwd");
                break;

            case FLAG_USER_LOGIN:		//用户登录
                sUrl.append("api.php?h=api_user/user_login");
                break;

            case FLAG_USER_EDIT_INFO:		//用户编辑个人信息
                sUrl.append("api.php?h=api_user/update");
                break;

            case FLAG_USER_GET_INFO:		//用户获取个人信息
                sUrl.append("api.php?h=api_user/info");
                break;

            case FLAG_USER_CHARGE_CAST:		//充值与消耗记录
                sUrl.append("api.php?h=api_log/list");
                break;

            case FLAG_HOME_GET_PRODUCTION_CATEGORIES:			//首页分类
                sUrl.append("api.php?h=api_goods/cat_list");
                break;

            case FLAG_PRODUCTION_GET_LIST:			//商品列表
                sUrl.append("api.php?h=api_goods/goods_list");
                break;

            case FLAG_PRODCTION_GET_DETAIL:			//商品详情
                sUrl.append("api.php?h=api_goods/goods_info");
                break;

            case FLAG_DISTRIBUTION_ADDR_ADD_UPDATE:			//配送地址 添加
                sUrl.append("api.php?h=api_address/add");
                break;

            case FLAG_DISTRIBUTION_ADDR_DEL:			//配送地址 删除
                sUrl.append("api.php?h=api_address/del");
                break;

            case FLAG_DISTRIBUTION_ADDR_GET_LSIT:			//配送地址 列表
                sUrl.append("api.php?h=api_address/list");
                break;

            case FLAG_TROLLEY_DELETE:						//购物车 删除
                sUrl.append("api.php?h=api_shopping_cart/del");
                break;

            case FLAG_TROLLEY_ADD_NUM:						//购物车 添加某个商品的数量
                sUrl.append("api.php?h=api_shopping_cart/add");
                break;

            case FLAG_TROLLEY_UPDATE_NUM:						//购物车 更新某个商品的数量
                sUrl.append("api.php?h=api_shopping_cart/update");
                break;

            case FLAG_TROLLEY_GET_LIST:						//购物车 列表
                sUrl.append("api.php?h=api_shopping_cart/list");
                break;

            case FLAG_TROLLEY_CLEAR:						//购物车 清空
                sUrl.append("api.php?h=api_shopping_cart/clear");
                break;

            case FLAG_VIEWRECORDER_ADD:					//最近浏览 增加
                sUrl.append("api.php?h=api_browse_history/add");
                break;

            case FLAG_VIEWRECORDER_CLEAR:					//最近浏览 清空
                sUrl.append("api.php?h=api_browse_history/clear");
                break;

            case FLAG_VIEWRECORDER_GET_LIST:				//最近浏览 列表
                sUrl.append("api.php?h=api_browse_history/list");
                break;

            case FLAG_VIEWRECORDER_GET_LIST_7DAYS:				//最近浏览 列表(最近7天)
                sUrl.append("api.php?h=api_browse_history/list_by_time");
                break;

            case FLAG_VERSION_UPDATE:						//版本更新
                sUrl.append("api.php?h=api_version/check");
                break;

            case FLAG_DISTRIBUTION_ADDR_GET_DEFAULT_DETAIL:						//配送地址(默认)
                sUrl.append("api.php?h=api_address/default");
                break;

            case FLAG_ORDER_PLACEORDER:				//提交订单
                sUrl.append("api.php?h=api_order/add");
                break;

            case FLAG_ORDER_GET_LIST:					//获取订单列表
                sUrl.append("api.php?h=api_order/list");
                break;

            case FLAG_ORDER_CANCEL:					//订单取消
                sUrl.append("api.php?h=api_order/cancel");
                break;

            case FLAG_ORDER_DEL:					//订单删除
                sUrl.append("api.php?h=api_order/del");
                break;

            case FLAG_COMMENT_ADD:					//评论 添加
                sUrl.append("api.php?h=api_goods_comment/add_comment");
                break;

            case FLAG_COMMENT_UPLOAD_IMAGE:					//评论 上传图片
                sUrl.append("api.php?h=api_goods_comment/upload_pic");
                break;

            case FLAG_COMMENT_GET_LIST:					//评论 列表
                sUrl.append("api.php?h=api_goods_comment/list");
                break;

            case FLAG_COMMENT_ACCOUNT_INFO:					//评论 统计信息
                sUrl.append("api.php?h=api_goods_comment/statistics");
                break;

            case FLAG_PRODUCTION_COLLECT:					//收藏
                sUrl.append("api.php?h=api_user/collect");
                break;

            case FLAG_USER_GET_COLLECT_LIST:					//我的收藏
                sUrl.append("api.php?h=api_goods/my_list");
                break;

            case FLAG_ORDER_RECEIVED_GOODS:					//确认收货
                sUrl.append("api.php?h=api_order/finish");
                break;

            case FLAG_ORDER_GET_HOME_CATEGORY_PRODUCTION:					//获取首页分类商品(猜你所喜 热门)
                sUrl.append("api.php?h=api_goods/recommand");
                break;

            case FLAG_ORDER_SHARE_TO_OTHERS:					//主动分享调用
                sUrl.append("api.php?h=api_config/share");
                break;

            case FLAG_GET_ORDER_COUNT_INFO:					//获取订单消费相关信息
                sUrl.append("api.php?h=api_order/static");
                break;
            // A flag with no case ends up here, and the method returns just the base address, so
            // the request is still sent rather than failing locally.
            default:
                break;
        }

        return sUrl.toString();
    }

    /**
     * Asynchronous request with no parameters: returns immediately, and the callback receives the
     * response or the failure later.
     */
    public static void sendAsync(HttpRequest.HttpMethod method, int apiFlag, RequestCallBack<String> callback){
        new HttpUtils(NET_REQ_TIMEOUT).configSoTimeout(NET_READ_TIMEOUT).send(method, getUrlByFlag(apiFlag), callback);
    }

    /**
     * Same as above but with params attached. Pass a RequestParamsEx when fields must be sent
     * encrypted through addSecretParameter.
     */
    public static void sendAsync(HttpRequest.HttpMethod method, int apiFlag, RequestParams params, RequestCallBack<String> callback){
        new HttpUtils(NET_REQ_TIMEOUT).configSoTimeout(NET_READ_TIMEOUT).send(method, getUrlByFlag(apiFlag), params, callback);
    }

    /**
     * Blocking variant: sendSync holds the calling thread until the response arrives, and
     * StreamUtils.read turns the body into a String. Network and read failures propagate as
     * Exception, and this method does not decrypt the body.
     */
    public static String send(HttpRequest.HttpMethod method, int flag) throws Exception {
        return StreamUtils.read(new HttpUtils(NET_REQ_TIMEOUT).configSoTimeout(NET_READ_TIMEOUT).sendSync(method, getUrlByFlag(flag)));
    }

    /**
     * Blocking variant with params. It has the same threading and exception behaviour as the
     * method above.
     */
    public static String send(HttpRequest.HttpMethod method, int apiFlag, RequestParams params) throws Exception {
        return StreamUtils.read(new HttpUtils(NET_REQ_TIMEOUT).configSoTimeout(NET_READ_TIMEOUT).sendSync(method, getUrlByFlag(apiFlag), params));
    }



}
