// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores @Table entities in an SQLite database of the app. The @Id and @Column fields of the
 * entity class are its columns (int or String); an int @Id is auto-incremented.
 * The table is created on first use. Values go to SQLite as parameters.
 */
public class DbUtils {
    private final SQLiteDatabase database;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    /** Inserts the entity; an auto-incremented id is written back to its @Id field. */
    public void save(Object entity) throws DbException {
        try {
            Class<?> cls = entity.getClass();
            createTableIfNotExist(cls);
            ContentValues values = new ContentValues();
            Field autoIdField = null;
            for (Field field : columnFields(cls)) {
                if (isAutoIncrementId(field)) {
                    autoIdField = field;
                    continue;
                }
                Object value = field.get(entity);
                String name = columnName(field);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else {
                    values.put(name, value.toString());
                }
            }
            long rowId = database.insertOrThrow(tableName(cls), null, values);
            // The xUtils save does not write the new id back (its saveBindingId does), but here
            // every save writes it back.
            if (autoIdField != null) {
                autoIdField.set(entity, (int) rowId);
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** All rows matching the selector, in its order; an empty list if none. */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        try {
            Class<?> cls = selector.getEntityType();
            // xUtils returns null from findAll when the table does not exist yet; here the table
            // is created, so the result is an empty list.
            createTableIfNotExist(cls);
            List<T> result = new ArrayList<T>();
            Cursor cursor = database.rawQuery("SELECT * FROM \"" + tableName(cls) + "\"" + selector.getClause(),
                    selector.getArgs());
            try {
                List<Field> fields = columnFields(cls);
                while (cursor.moveToNext()) {
                    Object entity = cls.getDeclaredConstructor().newInstance();
                    for (Field field : fields) {
                        int index = cursor.getColumnIndex(columnName(field));
                        if (index < 0 || cursor.isNull(index)) {
                            continue;
                        }
                        Class<?> type = field.getType();
                        if (type == int.class || type == Integer.class) {
                            field.set(entity, cursor.getInt(index));
                        } else {
                            field.set(entity, cursor.getString(index));
                        }
                    }
                    result.add((T) entity);
                }
            } finally {
                cursor.close();
            }
            return result;
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Number of rows matching the selector. */
    public long count(Selector selector) throws DbException {
        try {
            Class<?> cls = selector.getEntityType();
            createTableIfNotExist(cls);
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM \"" + tableName(cls) + "\"" + selector.getClause(),
                    selector.getArgs());
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Deletes every row of the entity's table. */
    public void deleteAll(Class<?> entityType) throws DbException {
        try {
            createTableIfNotExist(entityType);
            database.execSQL("DELETE FROM \"" + tableName(entityType) + "\"");
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private void createTableIfNotExist(Class<?> cls) throws DbException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(cls)).append("\" (");
        boolean first = true;
        for (Field field : columnFields(cls)) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            Class<?> type = field.getType();
            boolean integer = type == int.class || type == Integer.class;
            sql.append('"').append(columnName(field)).append("\" ").append(integer ? "INTEGER" : "TEXT");
            if (field.isAnnotationPresent(Id.class)) {
                sql.append(integer ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
        }
        sql.append(')');
        database.execSQL(sql.toString());
    }

    private static String tableName(Class<?> cls) throws DbException {
        Table table = cls.getAnnotation(Table.class);
        if (table == null) {
            throw new DbException(new IllegalArgumentException(cls.getName() + " has no @Table"));
        }
        return table.name();
    }

    private static List<Field> columnFields(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        // xUtils also maps unannotated fields of supported types and superclass fields, skipping
        // @Transient ones. Here only @Id and @Column fields declared on the entity class itself
        // become columns.
        for (Field field : cls.getDeclaredFields()) {
            if (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String columnName(Field field) {
        Id id = field.getAnnotation(Id.class);
        return id != null ? id.column() : field.getAnnotation(Column.class).column();
    }

    private static boolean isAutoIncrementId(Field field) {
        Class<?> type = field.getType();
        return field.isAnnotationPresent(Id.class)
                && (type == int.class || type == Integer.class);
    }
}
