/*
 * Empty event with no fields; posting an instance is the whole signal.
 */
package com.ralmetix.hwmarket.data.event;

/**
 * 注册成功的Event
 */
public class RegisteSuccessfulEvent {
    public RegisteSuccessfulEvent() {
    }
}
