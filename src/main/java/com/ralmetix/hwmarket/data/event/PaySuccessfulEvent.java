/*
 * Empty event type with no fields; its class alone tells subscribers what happened.
 */
package com.ralmetix.hwmarket.data.event;

/**
 * 支付成功事件
 */
public class PaySuccessfulEvent {
    public PaySuccessfulEvent() {
    }
}
