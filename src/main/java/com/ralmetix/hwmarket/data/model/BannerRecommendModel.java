/*
 * Result model that adds a goods payload of type V beside the inherited list.
 */
package com.ralmetix.hwmarket.data.model;

/**
 * Banner、推荐的数据解析<p>
 */
public class BannerRecommendModel<T, V> extends BasicResultModel<T> {

    public V goods;

}
