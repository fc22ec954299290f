/*
 * Plain holder for one comment: text, star value, image paths, commenter name and time text.
 */
package com.ralmetix.hwmarket.data.entry;

import java.util.List;

/**
 * 商品评论中,评论的详细信息
 */

public class CommentListInfoEntry {
    public String comment;
    public int id;
    public List<String>img;
    public int star;
    public String time;
    public String uname;
}
