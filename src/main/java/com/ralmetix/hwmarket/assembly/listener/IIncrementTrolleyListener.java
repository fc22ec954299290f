/*
 * Callback from NetworkTask.put2trolley, which passes the added count and the unit price
 * multiplied by that count.
 */
package com.ralmetix.hwmarket.assembly.listener;

public interface IIncrementTrolleyListener
{
    /**
     * 当加入到购物车成功时回调
     *
     * @param incrementNum 数量
     * @param price        总价格
     */
    void onIncrementSuccessful(int incrementNum, float price);
}
