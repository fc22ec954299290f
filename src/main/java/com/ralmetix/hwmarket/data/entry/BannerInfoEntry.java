package com.ralmetix.hwmarket.data.entry;

/**
 * 首页轮播视图显示信息
 */

public class BannerInfoEntry {
    /**轮播标题*/
    public String title;
    /**轮播图片*/
    public String img;
    /**轮播内容url*/
    public String url;
    /**轮播显示样式*/
    public int type;
}
