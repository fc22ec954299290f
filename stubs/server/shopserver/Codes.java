// Stand-in for the app's shop server (www.market.example): the one place that lists its error codes.
package shopserver;

/**
 * Every code the stand-in answers. All come from the app's strings "<Prefix>.<code>", e.g.
 * DistributionAddr.Del.Err.1001 (R.string.DistributionAddr_Del_Err_1001) in src/main/res/values/strings.xml, which
 * the app looks up by the answer's code. Success is 0, except api_user/find_pwd whose success is 1.
 * A business error is answered with HTTP 200 and {"state":false,"code":<code>,"list":null}.
 */
final class Codes {
    private Codes() {
    }

    static final int OK = 0;
    /** Success of api_user/find_pwd only. */
    static final int FIND_PWD_OK = 1;

    /** loginkey missing, invalid or revoked. */
    static final int LOGINKEY_INVALID = 1001;
    /** Required parameter missing or malformed. */
    static final int BAD_PARAM = 1002;
    /** Record not found or not owned. */
    static final int NOT_FOUND = 1003;
    /** No (more) records (api_log/list). */
    static final int NO_RECORDS = 1017;

    static final int ACCOUNT_EMPTY = 1817;
    static final int PHONE_FORMAT = 1818;
    static final int PHONE_REGISTERED = 1819;
    static final int ACCOUNT_UNKNOWN = 1820;
    static final int CODE_EMPTY = 1821;
    static final int CODE_WRONG = 1822;
    static final int PASSWORD_EMPTY = 1831;
    static final int LOGIN_WRONG = 1832;
    static final int REPWD_DIFFERS = 1833;
    static final int OLD_PASSWORD_WRONG = 1834;
    static final int NICKNAME_LENGTH = 1835;
    static final int IMAGE_INVALID = 1836;

    /** Goods query failed (the app shows this one string for every failure of api_goods/goods_list). */
    static final int GOODS_QUERY_FAILED = 1900;
    static final int GOODS_NOT_FOUND = 1901;
    static final int STOCK_SHORT = 1902;
    static final int QUANTITY_INVALID = 1903;

    static final int ADDRESS_FIELDS_EMPTY = 2001;
    static final int ADDRESS_INVALID = 2002;

    static final int SCORE_INVALID = 2101;
    static final int WALLET_INVALID = 2102;
    static final int DISCOUNT_EXCEEDS_TOTAL = 2103;
    static final int TOTAL_TOO_LOW = 2104;
    static final int ORDER_STATE = 2105;

    static final int ALREADY_COMMENTED = 2201;
    static final int COMMENT_INVALID = 2202;
    static final int TOO_MANY_IMAGES = 2203;

    static final int UNKNOWN_PLATFORM = 2301;
}
