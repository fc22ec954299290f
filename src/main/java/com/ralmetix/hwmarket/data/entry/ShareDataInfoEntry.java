/*
 * Plain holder of three public strings, each null until assigned.
 */
package com.ralmetix.hwmarket.data.entry;

/**
 * 各种分享的内容实体类
 */

public class ShareDataInfoEntry {
    public String title;
    public String img;
    public String content;
}
