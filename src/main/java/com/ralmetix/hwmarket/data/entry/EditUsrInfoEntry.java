/*
 * Holds a user id and head image path; public fields, no behaviour.
 */
package com.ralmetix.hwmarket.data.entry;

public class EditUsrInfoEntry {
    /**用户的id号*/
    public int id;
    /**用户头像*/
    public String head;
}
