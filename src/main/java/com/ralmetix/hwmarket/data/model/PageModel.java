/*
 * Result model that adds the paging counters cur_page, page_count and row_count to the base
 * fields.
 */
package com.ralmetix.hwmarket.data.model;

/**
 * 获取分页数据<p>
 */
public class PageModel<T> extends BasicResultModel<T> {

    public int cur_page;
    public int page_count;
    public int row_count;

}
