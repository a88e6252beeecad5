/*
 * Generic data access for the Storable types: each method finds the table from the class with
 * DatabaseUtils.getTableName, gets the shared Database instance, and either writes the object's
 * getValues or maps query rows back through a fresh instance and fromCursor. Where clauses use ?
 * placeholders, and the argument objects are first turned into strings by getArgsAsStrings. Write
 * methods return -1 when no Database instance is available; read methods catch any exception,
 * print it and return null, -1 or the rows read so far.
 */
package com.lanrolor.survey.objects;

import android.content.Context;
import android.database.Cursor;

import com.lanrolor.survey.common.Database;
import com.lanrolor.survey.common.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class EntityManager {

    private static final String BY_ID = "id = ?";


    public static long insert(Context context, Storable object) {
        long res = -1;
        final Database dbInstance = Database.getInstance(context);
        if (dbInstance != null) {
            res = dbInstance.insert(DatabaseUtils.getTableName(object.getClass()), null, object.getValues());
            // The object's id becomes whatever the insert returned, so it matches this method's
            // return value.
            object.setId(res);
        }
        return res;
    }

    public static int update(Context context, Storable object) {
        int res = -1;
        final Database dbInstance = Database.getInstance(context);
        if (dbInstance != null) {
            // The whole column set from getValues is written, and only the row whose id equals the
            // object's id, as decimal text, is touched.
            res = dbInstance.update(DatabaseUtils.getTableName(object.getClass()), object.getValues(), BY_ID,
                    Long.toString(object.getId()));
        }
        return res;
    }

    public static int delete(Context context, Storable object) {
        // object.getClass() gives the runtime class, so the table comes from the actual subclass
        // rather than the declared type.
        return deleteBy(context, object.getClass(), BY_ID, object.getId());
    }

    public static int deleteBy(Context context, Class<? extends Storable> clazz, String where, Object... args) {
        int res = -1;
        String[] stringArgs = getArgsAsStrings(args);
        final Database dbInstance = Database.getInstance(context);
        if (dbInstance != null) {
            res = dbInstance.delete(DatabaseUtils.getTableName(clazz), where, stringArgs);
        }
        return res;
    }

    public static int deleteAll(Context context, Class<? extends Storable> clazz) {
        int res = -1;
        final Database dbInstance = Database.getInstance(context);
        if (dbInstance != null) {
            res = dbInstance.delete(DatabaseUtils.getTableName(clazz), null);
        }
        return res;
    }

    public static <T extends Storable> T getById(Context context, Class<T> clazz, long id) {
        return getBy(context, clazz, BY_ID, id);
    }

    /**
     * Only the first matching row is mapped and any others are ignored; with no match or on any
     * error the result is null.
     */
    public static <T extends Storable> T getBy(Context context, Class<T> clazz, String where, Object... args) {
        String[] stringArgs = getArgsAsStrings(args);
        T res = null;
        final Database dbInstance = Database.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = dbInstance.query(DatabaseUtils.getTableName(clazz), where, stringArgs);
            if (cursor != null && cursor.moveToFirst()) {
                // newInstance needs a public no-arg constructor; a class without one throws here
                // and the catch turns that into a null result.
                res = clazz.newInstance();
                res.fromCursor(cursor, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Database.closeCursor(cursor);
        }
        return res;
    }

    public static int count(Context context, Class<? extends Storable> clazz, String where, Object... args) {
        String[] stringArgs = getArgsAsStrings(args);
        int res = -1;
        final Database dbInstance = Database.getInstance(context);
        Cursor cursor = null;
        try {
            // Selecting count(1) returns one row with one column; -1 remains if the query yields
            // no row or fails.
            cursor = dbInstance.query(DatabaseUtils.getTableName(clazz), new String[]{"count(1)"}, where, stringArgs, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                res = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Database.closeCursor(cursor);
        }
        return res;
    }

    public static <T extends Storable> List<T> findAll(Context context, Class<T> clazz) {
        return findBy(context, clazz, null);
    }

    public static <T extends Storable> List<T> findBy(Context context, Class<T> clazz, String where,
                                                      Object... args) {
        return findSortedBy(context, clazz, null, where, args);
    }

    /**
     * A null order leaves rows in the database's own order and a null where selects all rows;
     * Case.findBySurvey, for example, passes "lanrolor_id ASC".
     */
    public static <T extends Storable> List<T> findSortedBy(Context context, Class<T> clazz, String order,
                                                            String where, Object... args) {
        String[] stringArgs = getArgsAsStrings(args);
        final Database dbInstance = Database.getInstance(context);
        Cursor cursor = null;
        List<T> res = new ArrayList<>();
        try {
            cursor = dbInstance.query(DatabaseUtils.getTableName(clazz), null, where, stringArgs, null, null,
                    order, null);
            // The cursor starts before the first row, so moveToNext visits each row once, and an
            // empty result leaves the list empty.
            while (cursor.moveToNext()) {
                T item = clazz.newInstance();
                item.fromCursor(cursor, context);
                res.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Database.closeCursor(cursor);
        }
        return res;
    }

    /**
     * Booleans become "1" or "0" to match how booleans are stored; any other value uses toString,
     * so a long 42 becomes "42". A null element throws, and since every caller runs this before
     * any try block, that exception reaches the caller.
     */
    private static String[] getArgsAsStrings(Object... args) {
        String[] stringArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Boolean) {
                stringArgs[i] = (Boolean) args[i] ? "1" : "0";
            } else {
                stringArgs[i] = args[i].toString();
            }
        }
        return stringArgs;
    }
}
