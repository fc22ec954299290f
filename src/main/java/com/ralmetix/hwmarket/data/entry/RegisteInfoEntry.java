/*
 * Plain holder with two public fields and no logic; unset id stays 0.
 */
package com.ralmetix.hwmarket.data.entry;

/**
 * 注册接口调用后,返回的用户注册的信息
 */

public class RegisteInfoEntry {
    public int id;
    public String loginkey;
}
