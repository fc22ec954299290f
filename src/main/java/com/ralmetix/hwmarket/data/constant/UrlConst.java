package com.ralmetix.hwmarket.data.constant;

/**
 * url地址常量定义
 */

public class UrlConst {
    /**联系我们*/
    public static final String URL_CONTACT_US            = "http://www.market-shop.example//api/sysinfo?t=connect";
    /**公司介绍*/
    public static final String URL_COMPANY_INTRODUCE     = "http://www.market-shop.example//api/sysinfo?t=introduction";
    /**帮助 FAQ*/
    public static final String URL_HELPER_FAQ            = "http://www.market-shop.example//api/sysinfo?t=faq";
    /**发货指南*/
    public static final String URL_PROVIDER_GUDIE        = "http://www.market-shop.example//api/sysinfo?t=guide";

}
