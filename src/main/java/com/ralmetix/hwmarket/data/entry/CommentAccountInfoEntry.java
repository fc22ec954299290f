/*
 * Holds comment tallies: a total count plus good, medium and bad counts.
 */
package com.ralmetix.hwmarket.data.entry;

/**
 * 商品评论中,评论的总条数(评论,汇总)
 */

public class CommentAccountInfoEntry {
    public int bad;
    public int count;
    public int good;
    public int medium;
}
