/*
 * Receives paged order results from NetworkTask.getOrderListByStatus. onPrepareResult always fires
 * first when a reply or a network failure arrives. After it comes publishResult on success,
 * onServerErr when parsing throws, or onNetErr on a network failure. A server error code produces
 * only a toast and no further callback.
 */
package com.ralmetix.hwmarket.assembly.listener;

import com.ralmetix.hwmarket.data.entry.OrderListInfoEntry;
import com.ralmetix.hwmarket.data.entry.OrderProductionInfoEntry;

import java.util.List;

public interface OnGetOrdeListener
{
    /**
     * 准备着手获取某个状态下的订单<br/>
     * 比如初始化状态码
     */
    void onPrepareResult();

    /**
     * 当服务器返回数据时<br/>
     * 把新的数据填入到原来的关联实例中
     *
     * @param isClearOrigin 是否同时清空原数据
     * @param isLastPage    是否为最后一页
     * @param requestPage   请求页（服务器返回实际数据的所在页）
     * @param totalRows     总记录行
     * @param target        目标实例
     */
    void publishResult(boolean isClearOrigin, boolean isLastPage, int requestPage, int totalRows,
                       List<OrderListInfoEntry<OrderProductionInfoEntry>> target);

    /**
     * 当从服务器端请求数据访问异常时
     */
    void onServerErr();

    /**
     * 当网络异常时
     */
    void onNetErr();
}
