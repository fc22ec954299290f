// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils.db.sqlite;

/** Query of DbUtils: one entity class, an optional where condition and an optional order. */
public class Selector {
    private final Class<?> entityType;
    private String whereColumn;
    private String whereOp;
    private Object whereValue;
    private String orderColumn;
    private boolean orderDesc;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** op is an SQL comparison operator such as "="; the value goes as a parameter. */
    public Selector where(String columnName, String op, Object value) {
        this.whereColumn = columnName;
        this.whereOp = op;
        this.whereValue = value;
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        // A second call replaces the earlier order, whereas the library's Selector keeps each
        // orderBy as a further sort key.
        this.orderColumn = columnName;
        this.orderDesc = desc;
        return this;
    }

    /** Used by DbUtils. */
    public Class<?> getEntityType() {
        return entityType;
    }

    /** Used by DbUtils: the WHERE / ORDER BY part, with a ? for the where value. */
    public String getClause() {
        StringBuilder sb = new StringBuilder();
        if (whereColumn != null) {
            sb.append(" WHERE \"").append(whereColumn).append("\" ").append(whereOp).append(" ?");
        }
        if (orderColumn != null) {
            sb.append(" ORDER BY \"").append(orderColumn).append('"').append(orderDesc ? " DESC" : " ASC");
        }
        return sb.toString();
    }

    /** Used by DbUtils: the parameters of getClause(). */
    public String[] getArgs() {
        return whereColumn != null ? new String[]{String.valueOf(whereValue)} : new String[0];
    }
}
