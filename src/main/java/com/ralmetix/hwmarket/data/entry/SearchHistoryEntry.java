package com.ralmetix.hwmarket.data.entry;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 搜索历史记录的实例化类
 */

@Table(name = "tb_searchHistory")
public class SearchHistoryEntry {
	/**唯一标识*/
    @Id(column = "id")
    public int id;
    /**搜索关键字*/
    @Column(column = "text")
    public String text;
    /**保存当前日期*/
    @Column(column = "createTime")
    public String createTime;

    /**保存类型*/
    @Column(column = "dataType",defaultValue = "0")
    public int dataType = 0;
}
