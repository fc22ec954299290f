/*
 * Names the settings files and the keys stored in them. Callers share these exact strings, so
 * changing one leaves values saved under the old text unreachable.
 */
package com.ralmetix.hwmarket.data.constant;

/**
 * 配置参数KEY定义
 */

public class ConfigConst {
    //  ----------------------------------------------------------------------
    //  配置文件名
    public static final String CONFIG_COMMON = "Common.ini";
    public static final String CONFIG_USER   = "User.ini";
    public static final String CONIFIG_REFRESH_TIME="RefreshTime.ini";
    //  ----------------------------------------------------------------------
    //  用于管理的标签Key
    public static final String TAG_IS_AUTOLOGIN                  = "is_autologin";
    public static final String TAG_PERMISSION_SHOW_FLOAT_VIEW    = "floatViewPermission";
    public static final String TAG_VERSION                       = "version";
    public static final String TAG_USER_NAME                     = "usr_name";
    public static final String TAG_USER_PWD                      = "usr_pwd";
    /**
     * The stored key text differs from the constant's name; keep the string itself unchanged so
     * saved values are still found.
     */
    public static final String TAG_BUYWHAT_REFRESH_TIME                 = "home_refresh_time";

}
