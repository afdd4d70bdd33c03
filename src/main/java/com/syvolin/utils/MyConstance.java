/*
 * Holds the app's shared configuration as public static fields: server endpoint URLs, WeChat API
 * URLs, payment tags and payment method strings. Each server URL is built once, during class
 * initialisation in declaration order, by joining HTTP_HOST, the fixed prefix
 * /sywapp/public/index.php/, API_VERSION and an endpoint path. Because the fields are not final,
 * reassigning HTTP_HOST or API_VERSION later leaves every already-built URL unchanged. Callers
 * read the fields directly and append their own query or path parts to suit how each constant
 * ends.
 */
package com.syvolin.utils;

public class MyConstance {

    // must be initialised before the URLs below that use it
    public static String API_VERSION = "v11";

    //终端信息
    public static String DEVICE = "android";
    /**
     * Taken from the syw.http.host system property when it is set, otherwise the default; the
     * property is read only once, so it must be set before anything first touches this class.
     */
    public static String HTTP_HOST = System.getProperty("syw.http.host", "https://www.app-server.example");

    /**
     * Ends in a question mark, so callers append query parameters straight after it with no
     * separator of their own.
     */
    public static String WEB_ACCESS_URL = HTTP_HOST+"/sywapp/public/index.php/"+API_VERSION+"/http/?";

    /**
     * With the default host and version v11, the part after the host becomes
     * /sywapp/public/index.php/v11/system_user_login/login.
     */
    public static String SYSTEMUSER_LOGIN_URL = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/system_user_login/login";
    public static String SYSTEMUSER_CHECK_TOKEN_URL = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/system_user_login/check_token";
    public static String SYSTEMUSER_REGISTER_URL = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/system_user_register/add";
    public static String SYSTEMUSER_LOGOUT_URL = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/system_user_login/logout?";
    public static String SYSTEMUSER_UPDATE_INFO_URL = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/system_user_login/update_info";
    /**
     * Ends in a slash followed by a question mark, unlike the logout URL above, which ends in a
     * question mark alone.
     */
    public static String UPDATE_WEIXIN_USER_TO_SERVER_URL = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/weixinuser_register/index"+"/?";
    /**
     * This and several following order, coin and promote endpoints end in a slash, so any appended
     * text lands directly after that slash.
     */
    public static String POST_PRE_ORDER_TO_SERVER = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/orders_factory/post_pre_order/";
    public static String PAY_CUSTOMER_ORDER = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/coin_factory/pay_customer_order/";
    /**
     * Has no trailing slash or question mark, unlike the customer payment URL above, so anything
     * appended must bring its own separator.
     */
    public static String PAY_AGENT_ORDER_PRE = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/coin_factory/pay_agent_order";
    public static String CANCEL_PAY_ORDER = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/orders_factory/cancel_pay_order/";
    public static String GET_PROMOTE_CODE = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/promote_factory/get_promote_content/";
    public static String GET_PROMOTE_USER = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/promote_factory/get_promote_user/";
    public static String GET_USER_PROMOTE_LIST = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/promote_factory/get_user_promote_list/";
    public static String GET_USER_PROMOTE_ORDER_LIST = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/promote_factory/get_user_promote_order_list/";
    public static String UPDATE_CODE_TO_SERVER = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/promote_factory/post_invited_code/";
    public static String GET_USER_COIN = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/coin_factory/get_user_coin/";
    public static String GET_PREPAY_FUNCTION = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/coin_factory/get_prepay_goods_function/";
    public static String GET_COIN_DRAW_PRE_ADJUST = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/coin_factory/get_coin_draw_pre_adjust/";
    public static String GET_USER_MAKE_MONEY_ORDERS = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/coin_factory/get_user_make_money_orders/";
    public static String GET_USER_DRAW_MONEY_ORDERS = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/coin_factory/get_user_draw_money_orders/";
    public static String GET_USER_MAKE_MONEY_ORDERS_AGENT = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/agent_factory/generate_agent_coin_order";

    //agent Init
    public static String GET_AGENT_INFO = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/agent_factory/get_agent_info";
    /**
     * PAY_TAG_ALIPAY is 2 and PAY_TAG_WEIXIN is 1, so the two tags always differ and can be
     * compared by value.
     */
    public static int PAY_TAG_ALIPAY = 2;
    public static int PAY_TAG_WEIXIN = 1;

    public static String GET_DRAW_ORDERS_AGENT = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/agent_factory/get_agent_draw_coin_order";
    public static String GET_PRE_REDPACKET_ORDER = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/redpacket_factory/get_pre_redpacket_order";
    public static String OPEN_PRE_REDPACKET = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/redpacket_factory/open_pre_redpacket";
    public static String GET_AGENT_APP_INFO = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/agent_factory/is_exit_agent_app/";
    /**
     * Ends with the apk_name query key and its equals sign, so the caller appends only the name
     * value.
     */
    public static String GET_AGENT_PROMOTE_URL = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/agent_factory/agent_app_view/?apk_name=";
    public static String GENERATE_AGENT_APP = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/agent_factory/generate_agent_app";
    public static String GET_AGENT_USERS_LIST = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/agent_factory/get_agent_users_list";
    public static String GET_CLASS_ALL_CHILD_CLASS = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/goods_class_factory/get_all_stick_class/";
    /**
     * Ends in a slash and question mark like the WeChat user upload URL, so query parameters are
     * appended directly.
     */
    public static String GET_CLASS_DETAIL_GOODS = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/goods_factory/get_class_goods/?";
    public static String GET_STICKS_FROM_CLASS_ID = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/goods_stick_factory/get_stick_from_class_id/";
    public static String GET_STATIC_TEMPLATE_FROM_CLASS_ID = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/goods_static_template_factory/get_static_template_from_class_id/";
    public static String GET_STICKS_BEFORE = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/goods_stick_factory/get_common_all_stick_before/";
    public static String GET_STATIC_TEMPLATE_BEFORE = HTTP_HOST+"/sywapp/public/index.php/"
            +API_VERSION+"/goods_static_template_factory/get_common_all_static_template_before/";

    /**
     * Starts at 1, the same value as PAY_TAG_WEIXIN; being static and non-final, any reassignment
     * is seen by every reader of this class in the process.
     */
    public static int PAY_TAG = 1;

    /**
     * These three WeChat URLs each read the syw.weixin.api property separately at class
     * initialisation, fall back to the public WeChat API host, and end in a question mark for
     * query parameters.
     */
    public static String GET_USER_INFO = System.getProperty("syw.weixin.api", "https://api.weixin.qq.com") + "/sns/userinfo?";
    public static String REFRESH_TOKEN = System.getProperty("syw.weixin.api", "https://api.weixin.qq.com") + "/sns/oauth2/refresh_token?";
    public static String CHECK_ACCESSTOKEN_VALID = System.getProperty("syw.weixin.api", "https://api.weixin.qq.com") + "/sns/auth?";

    /**
     * Built the same way as the other server URLs, so it reflects only the host and version
     * present at initialisation.
     */
    public static String GET_BEFORE_100_VIP = HTTP_HOST +"/sywapp/public/index.php/"
            +API_VERSION+"/system_user_login/get_before_100_vip";

    public static String MT_ID = "YOUR_MT_ID";

    //buy
    public static String PAY_METHOD = "shuiyinwang_and_wx";
    public static String PAY_METHOD_ALIPAY = "shuiyinwang_and_alipay";
}
