/*
 * Empty event that MainActivity posts from its exit dialog and handles by calling
 * ActivityUtils.abortExit.
 */
package com.ralmetix.hwmarket.data.event;

/**
 * 应用程序终止事件
 */
public class ApplicationExitEvent {

    public ApplicationExitEvent() {
    }
}
