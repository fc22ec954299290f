package com.ralmetix.hwmarket.data.entry;

/**
 * 商品浏览记录列表
 */

public class ViewRecorderEntry {
    /**商品id号*/
    public int gid;
    /**记录产生的时间*/
    public String time_str;
    /**记录产生的时间*/
    public String time;
    /**缩略图*/
    public String img;
    /**商品价格 商城售价*/
    public float hw_price;
    /**商品标题*/
    public String title;
}
