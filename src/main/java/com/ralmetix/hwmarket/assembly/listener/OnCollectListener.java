/*
 * NetworkTask.isCollectProduction passes the server's add flag here after a successful reply.
 */
package com.ralmetix.hwmarket.assembly.listener;

public interface OnCollectListener
{
    /**
     * 当与服务器数据交互后，以此来判断商品是否收藏状态
     *
     * @param isCollected 是否收藏
     */
    void onPublishResult(boolean isCollected);
}
