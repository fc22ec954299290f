package com.ralmetix.hwmarket.data.entry;

/**
 * 版本升级信息返回
 */

public class VersionUpgradeEntry {
    /**版本号*/
    public int id;
    /**版本名称*/
    public String name;
    /**版本下载地址*/
    public String url;
    /**发布时间*/
    public String time;
    /**版本升级描述*/
    public String descript;
    /**1 必须更新  0选择更新*/
    public int must;
}
