/*
 * Static login state shared across the app; isLogin reports a logged-in user only when both
 * loginInfo and usrinfo are non-null.
 */
package com.ralmetix.hwmarket.data.sysdata;

import com.ralmetix.hwmarket.data.entry.LoginInfoEntry;
import com.ralmetix.hwmarket.data.entry.UsrInfoEntry;

/**
 * 用户登录令牌
 */
public class UserToken {

    public static LoginInfoEntry loginInfo = null;
    public static UsrInfoEntry usrinfo = null;


    /**
     * 是否已经登录,令牌或用户信息为空的情况下为未登录
     */
    public static boolean isLogin() {
        return !(loginInfo == null || usrinfo == null);
    }

}
