/*
 * Plain holder for one product's detail reply: prices, image paths, counts, stock, state flags and
 * the focus boolean; no behaviour.
 */
package com.ralmetix.hwmarket.data.entry;

import java.util.List;

/**
 * 商品信息详细查询接口调用后,返回的商品详细信息
 */

public class ProductionDetailInfoEntry {
    public int comment_count;
    public String content;
    public boolean focus ;
    public int id;
    public List<String> img;
    public String name;
    public float hw_price;
    public int sell_count;
    public int pv;
    public String title;
    public int inventory;
    public int state;
    public float market_price;
    public int recommend;
    public int is_promotion;
}
