/*
 * Holds login reply values: user id, login key, score, wallet, count and total price.
 */
package com.ralmetix.hwmarket.data.entry;

/**
 * 登录接口调用后,返回的登录信息
 */

public class LoginInfoEntry {
    public int id;
    public String loginkey;
    public float score;
    public float total_price;
    public int count;
    public float wallet;
}
