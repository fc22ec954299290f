/*
 * Empty event that MainActivity posts when the cart tab is shown again after its fragment already
 * exists.
 */
package com.ralmetix.hwmarket.data.event;

/**
 * 查看购物车事件
 */
public class ViewTrolleyCartFragmentEvent {

    public ViewTrolleyCartFragmentEvent() {
    }
}
