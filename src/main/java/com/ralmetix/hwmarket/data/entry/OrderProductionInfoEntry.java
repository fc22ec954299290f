package com.ralmetix.hwmarket.data.entry;

/**
 * 订单列表中,每个订单下包含的商品信息
 */

public class OrderProductionInfoEntry {
    /**未知,默认为 0*/
    public int flag;
    /**商品id*/
    public int gid;
    /**该商品的对应id号*/
    public int id;
    /**商品的缩略图*/
    public String img;
    /**订单数量*/
    public int num;
    /**订单对应的id号*/
    public int oid;
    /**商品单价*/
    public float price;
    /**商品标题*/
    public String title;
}
