/*
 * Plain holder for one wallet record: amount, user id, order number, type code and time text.
 */
package com.ralmetix.hwmarket.data.entry;

/**
 * 钱包中充值与消费记录显示信息
 */

public class ChargeCastInfoEntry {
    public int id;
    public float money;
    public int uid;
    public String order_number;
    public int type;
    public String time;
}
