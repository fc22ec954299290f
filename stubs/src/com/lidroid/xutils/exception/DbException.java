// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils.exception;

/** A failure of a DbUtils call. */
public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}
