/*
 * Empty event type carrying no data; subscribers act on its type alone.
 */
package com.ralmetix.hwmarket.data.event;

/**
 * 刷新收货地址事件
 */
public class RefreshAddressEvent {
    public RefreshAddressEvent() {
    }
}
