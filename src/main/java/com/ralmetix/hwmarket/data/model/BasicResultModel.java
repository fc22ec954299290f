/*
 * Common result shape: state defaults to false, code to 0, and list holds the payload of type T.
 */
package com.ralmetix.hwmarket.data.model;

/**
 * 基本的数据模型
 */
public class BasicResultModel<T> {

    public boolean state = false;
    public int code = 0;
    public T list;

}
