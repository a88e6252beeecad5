/*
 * Owns the app's single SQLite connection: getInstance builds the helper once and keeps the
 * writable database in a static field that every query, insert, update, delete and transaction
 * method goes through. The schema comes from DatabaseUtils, which gives each stored class its
 * table name and column definitions, so creating and upgrading tables is driven by the
 * STORAGE_CLASSES list. On a version change, onUpgrade first creates any missing tables, then adds
 * the columns each existing table lacks, then applies migrations chosen by the old version. Failed
 * statements during creation or upgrade are printed and do not stop the remaining ones.
 */
package com.lanrolor.survey.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.CaseValue;
import com.lanrolor.survey.objects.Contact;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.InterviewMedia;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.objects.MessageParticipant;
import com.lanrolor.survey.objects.Quota;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.objects.SurveyMedia;
import com.lanrolor.survey.ui.activities.MainActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tool for creating, upgrading and managing SQLite database
 */
public class Database extends SQLiteOpenHelper {

    private static final String TAG = Database.class.getSimpleName();

    /**
     * Raising this number is what makes the platform call onUpgrade on devices with an older
     * database.
     */
    private static final int DATABASE_VERSION = 17;
    private static final String DATABASE_NAME = "sypiens";

    private static Database instance;
    private static SQLiteDatabase database;

    /**
     * Every class here gets a table, and each needs an entry in the DatabaseUtils column map.
     */
    private static final Class<?>[] STORAGE_CLASSES = {
        Survey.class,
        Interview.class,
        InterviewMedia.class,
        SurveyMedia.class,
        Case.class,
        CaseValue.class,
        Contact.class,
        Message.class,
        MessageParticipant.class,
        Quota.class
    };

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * getWritableDatabase opens the file and runs onCreate or onUpgrade when needed; the static
     * field is assigned only after it returns, so those callbacks must use their own parameter.
     */
    public static Database getInstance(Context context) {
        if (instance == null) {
            instance = new Database(context);
            database = instance.getWritableDatabase();
        }
        return instance;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Passes null columns, so every column is returned, with no grouping, ordering or limit.
     */
    public Cursor query(String table, String selection, String... selectionArgs) {
        return database.query(table, null, selection, selectionArgs, null, null, null, null);
    }

    public long insert(String table, String nullColumnHack, ContentValues contentValues) {
        return database.insert(table, nullColumnHack, contentValues);
    }

    public int delete(String table, String selection, String... selectionArgs) {
        return database.delete(table, selection, selectionArgs);
    }

    public int update(String table, ContentValues contentValues, String selection, String... selectionArgs) {
        return database.update(table, contentValues, selection, selectionArgs);
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Marks the transaction successful before ending it, so its changes are kept; it has to follow
     * a beginTransaction on the same thread.
     */
    public void commitTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Ends the transaction that an error left open on this thread, if any, without keeping its
     * changes.
     */
    public void rollbackTransaction() {
        // The check lets this run after commitTransaction has already ended the transaction, where
        // it does nothing.
        if (database.inTransaction()) {
            database.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Each table is built with IF NOT EXISTS, which lets onUpgrade call this again without
        // harm to tables that already exist.
        for (Class<?> clazz : STORAGE_CLASSES) {
            createTable(database, clazz);
        }
        if (MainActivity.DEBUG_MODE) {
            Log.d(TAG, "Tables created");
            DatabaseUtils.displayTables(database);
        }
    }

    /**
     * For Contact this builds, for example, CREATE TABLE IF NOT EXISTS "contact" (id INTEGER
     * PRIMARY KEY AUTOINCREMENT, "display_name" TEXT, "context_id" INTEGER), with the columns
     * after id in HashMap order.
     */
    private void createTable(SQLiteDatabase database, Class<?> clazz) {
        Map<String, String> columns = DatabaseUtils.getColumns(clazz);
        String tableName = DatabaseUtils.getTableName(clazz);

        StringBuilder createTableQuery = new StringBuilder();
        createTableQuery.append("CREATE TABLE IF NOT EXISTS ").append(tableName);
        createTableQuery.append(" (");

        createTableQuery.append("id").append(" INTEGER");
        if (DatabaseUtils.isIDPK(clazz)) {
            createTableQuery.append(" PRIMARY KEY AUTOINCREMENT");
        }

        for (Map.Entry<String, String> item : columns.entrySet()) {
            // Column names are quoted, so SQL keywords such as case can be used as names.
            createTableQuery.append(", \"").append(item.getKey()).append("\" ").append(item.getValue());
        }

        createTableQuery.append(")");

        try {
            if (MainActivity.DEBUG_MODE) {
                Log.d(TAG, createTableQuery.toString());
            }
            database.execSQL(createTableQuery.toString());
        } catch (Exception e) {
            if (MainActivity.DEBUG_MODE) {
                BugSenseHandler.sendException(e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Creates missing tables and adds missing columns to existing ones,
     * then migrates the survey table depending on the old version
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        onCreate(database);

        for (Class<?> clazz : STORAGE_CLASSES) {
            String tableName = DatabaseUtils.getTableName(clazz);

            // A limit of "0" returns no rows but still reports the table's column names, which is
            // all the check below needs.
            Cursor cursor = database.query(tableName, null, null, null, null, null, null, "0");
            List<String> columnNames = Arrays.asList(cursor.getColumnNames());

            // copy so the shared column definitions are left untouched
            Map<String, String> columns = new HashMap<>(DatabaseUtils.getColumns(clazz));
            // Removing the names already present leaves only the columns this table lacks; for a
            // table without any new column, nothing remains and no ALTER runs.
            for (String columnName : columnNames) {
                columns.remove(columnName);
            }

            for (Map.Entry<String, String> item : columns.entrySet()) {
                StringBuilder alterTableQuery = new StringBuilder();
                alterTableQuery.append("ALTER TABLE ");
                alterTableQuery.append(tableName);
                alterTableQuery.append(" ADD COLUMN \"");
                alterTableQuery.append(item.getKey()).append("\" ").append(item.getValue());

                try {
                    if (MainActivity.DEBUG_MODE) {
                        Log.d(TAG, alterTableQuery.toString());
                    }
                    database.execSQL(alterTableQuery.toString());
                } catch (Exception e) {
                    if (MainActivity.DEBUG_MODE) {
                        BugSenseHandler.sendException(e);
                    }
                    e.printStackTrace();
                }
            }

            closeCursor(cursor);
        }

        // There is no break after the first group, so versions 1 to 6 drop and rebuild the survey
        // table and then also run the 7 and 8 step, which then finds no rows to update. Old
        // versions from 9 up skip this switch.
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Declared outside the try but used only inside it.
                String surveyTableName = null;
                try {
                    surveyTableName = DatabaseUtils.getTableName(Survey.class);
                    String query = String.format("DROP TABLE %s;", surveyTableName);
                    database.execSQL(query);
                } catch (Exception e) {
                    if (MainActivity.DEBUG_MODE) {
                        BugSenseHandler.sendException(e);
                    }
                    e.printStackTrace();
                }

                // Runs even if the drop failed, and in that case IF NOT EXISTS keeps the old
                // table.
                createTable(database, Survey.class);

            case 7:
            case 8:
                try {
                    String tableName = DatabaseUtils.getTableName(Survey.class);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("script", new byte[0]);
                    contentValues.put("toDownload", true);
                    database.update(tableName, contentValues, null, null);
                } catch (Exception e) {
                    if (MainActivity.DEBUG_MODE) {
                        BugSenseHandler.sendException(e);
                    }
                    e.printStackTrace();
                }
        }

        if (MainActivity.DEBUG_MODE) {
            Log.d(TAG, "Tables upgraded");
            DatabaseUtils.displayTables(database);
        }
    }

}
