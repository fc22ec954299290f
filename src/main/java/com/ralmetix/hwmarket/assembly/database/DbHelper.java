/*
 * Keeps one DbUtils database handle for the whole process, opened lazily by the first getInstance
 * call and shared by every later caller, whose context is then ignored.
 */
package com.ralmetix.hwmarket.assembly.database;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * 本地数据库(单例)
 */
public class DbHelper {
    private static final String DB_NAME = "hwmarket.db";
    private static DbHelper instance;

    private final DbUtils dbUtils;

    private DbHelper(Context context) {
        // The application context is passed rather than the caller's, so the singleton is not tied
        // to the Activity or Service that created it.
        dbUtils = DbUtils.create(context.getApplicationContext(), DB_NAME);
    }

    /** 也在后台线程中调用, 所以同步 */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    public DbUtils getDbUtils() {
        return dbUtils;
    }
}
