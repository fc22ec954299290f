/*
 * Result model that adds an add payload of type V to the base fields.
 */
package com.ralmetix.hwmarket.data.model;

/**
 * 已收藏的结果数据解析<p>
 */
public class CollectResultModel<T, V> extends BasicResultModel<T> {

    public V add;

}
