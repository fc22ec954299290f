/*
 * Holds one order whose goods list is typed by T, so each caller picks the item class. Besides the
 * documented fields it carries cost, wallet, score amounts, a message and a numeric status.
 */
package com.ralmetix.hwmarket.data.entry;

import java.util.List;

/**
 * 订单列表中,根据订单状态,显示的信息
 */

public class OrderListInfoEntry<T>{
    /**订单创建时间*/
    public String create_time;
    /**订单编号*/
    public String order_number;
    /**订单状态*/
    public String state;
    /**订单总金额*/
    public float total_price;
    /**订单中商品详细信息*/
    public List<T>goods;

    public float cost;
    public String comment;
    public int id;
    public String message;
    public float score_to_money;
    public int status;
    public float wallet;


}
