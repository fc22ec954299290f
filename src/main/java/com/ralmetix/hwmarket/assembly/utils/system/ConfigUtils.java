/*
 * Typed wrapper over one named private SharedPreferences file; getInstance makes a new wrapper on
 * each call, but wrappers for the same name read and write the same stored values.
 */
package com.ralmetix.hwmarket.assembly.utils.system;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置文件读写(如 "Common.ini", "User.ini"), 基于SharedPreferences
 */
public class ConfigUtils {
    private SharedPreferences preferences;

    private ConfigUtils(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static ConfigUtils getInstance(Context context, String fileName) {
        return new ConfigUtils(context.getSharedPreferences(fileName, Context.MODE_PRIVATE));
    }

    /**
     * 读取配置, 返回值类型与默认值类型相同(Integer, Boolean, String)
     */
    public Object get(String key, Object defaultValue) {
        // The default's runtime type picks the getter: 5 reads an int, false a boolean, and
        // anything else, null included, a String; a Long default fails the String cast.
        if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else {
            return preferences.getString(key, (String) defaultValue);
        }
    }

    /**
     * 写入配置(立即保存)
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Same dispatch as get, so a Long or other unsupported value fails the String cast before
        // anything is written.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously and returns after saving, unlike apply.
        editor.commit();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
