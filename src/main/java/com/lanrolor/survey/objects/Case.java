/*
 * Maps one case record between an EngineCase object and its database row, and routes every store,
 * load and delete through EntityManager. getValues turns the inherited fields into named columns
 * for insert and update, and fromCursor fills them back from a query row, so the two must name the
 * same columns. The static finders and deleters pair a fixed where clause with argument values
 * whose order matches its placeholders. The id column is read back but never written, so on insert
 * the database picks the id and EntityManager stores it on the object.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrolor.engine.EngineCase;

import java.util.List;

/**
 * This class represents a "case" row in the database.
 */

public class Case extends EngineCase implements Storable {

    /**
     * Reading COL_SURVEY before its declaration works because it is a compile-time constant, so
     * the text "survey = ?" is fixed when the class compiles rather than read as null at class
     * initialisation.
     */
    private static final String BY_SURVEY = Case.COL_SURVEY + " = ?";
    private static final String BY_SERVER_ID = Case.COL_SERVER_ID + " = ?";
    /**
     * Expands to "server_id = ? AND survey = ?", so arguments must come as server id first, then
     * survey id, which is the order getByServerIdAndSurveyId passes them.
     */
    private static final String BY_SERVER_ID_AND_SURVEY = BY_SERVER_ID + " AND " + BY_SURVEY;

    public static final String COL_SURVEY = "survey";
    public static final String COL_SERVER_ID = "server_id";
    public static final String COL_LANROLOR_ID = "lanrolor_id";
    public static final String COL_CALL_DATE = "call_date";
    public static final String COL_CALL_COUNT = "call_count";
    public static final String COL_CALL_PHONE = "call_phone";
    public static final String COL_SAVED_STATE = "saved_state";
    public static final String COL_IS_COMPLETED = "is_completed";
    public static final String COL_SURVEY_FILE = "survey_file";

    public Case(long id, long survey, long serverId, String lanrolorId, long callDate,
                int callCount, String callPhone, byte[] savedState, boolean isCompleted) {
        super(id, survey, serverId, lanrolorId, callDate, callCount, callPhone, savedState, isCompleted);
    }

    public Case() {
        super();
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(COL_SURVEY, mSurvey);
        values.put(COL_SERVER_ID, mServerId);
        values.put(COL_LANROLOR_ID, mLanrolorId);
        values.put(COL_CALL_DATE, mCallDate);
        values.put(COL_CALL_COUNT, mCallCount);
        values.put(COL_CALL_PHONE, mCallPhone);
        values.put(COL_SAVED_STATE, mSavedState);
        // The completed flag goes in as a Boolean; fromCursor reads it back as an int and treats
        // any non-zero value as true.
        values.put(COL_IS_COMPLETED, mIsCompleted);
        values.put(COL_SURVEY_FILE, surveyFile);
        return values;
    }

    /**
     * When a Database instance exists, the row id returned by the insert is also set on this
     * object by EntityManager.insert.
     */
    public long insert(Context context) {
        return EntityManager.insert(context, this);
    }

    public int update(Context context) {
        return EntityManager.update(context, this);
    }

    public int delete(Context context) {
        return EntityManager.delete(context, this);
    }

    /**
     * The int id is turned into its decimal text, for example 7 becomes "7", before it binds to
     * the placeholder.
     */
    public static int deleteBySurvey(Context context, int surveyId) {
        return EntityManager.deleteBy(context, Case.class, BY_SURVEY, surveyId);
    }

    public static int deleteByServerId(Context context, int serverId) {
        return EntityManager.deleteBy(context, Case.class, BY_SERVER_ID, serverId);
    }

    public static int deleteAll(Context context) {
        return EntityManager.deleteAll(context, Case.class);
    }

    /**
     * Columns are looked up by name, so the cursor must come from a query that selects all of
     * them, such as the whole-row queries in EntityManager.
     */
    public void fromCursor(Cursor cursor, Context context) {
        mId = cursor.getLong(cursor.getColumnIndex(COL_ID));
        mSurvey = cursor.getLong(cursor.getColumnIndex(COL_SURVEY));
        mLanrolorId = cursor.getString(cursor.getColumnIndex(COL_LANROLOR_ID));
        mServerId = cursor.getLong(cursor.getColumnIndex(COL_SERVER_ID));
        mCallDate = cursor.getLong(cursor.getColumnIndex(COL_CALL_DATE));
        mCallCount = cursor.getInt(cursor.getColumnIndex(COL_CALL_COUNT));
        mCallPhone = cursor.getString(cursor.getColumnIndex(COL_CALL_PHONE));
        mSavedState = cursor.getBlob(cursor.getColumnIndex(COL_SAVED_STATE));
        mIsCompleted = cursor.getInt(cursor.getColumnIndex(COL_IS_COMPLETED)) != 0;
        surveyFile = cursor.getString(cursor.getColumnIndex(COL_SURVEY_FILE));
    }

    public static Case getById(Context context, long id) {
        return EntityManager.getById(context, Case.class, id);
    }

    public static Case getByServerIdAndSurveyId(Context context, long serverId, long surveyId) {
        return EntityManager.getBy(context, Case.class, BY_SERVER_ID_AND_SURVEY, serverId, surveyId);
    }

    public static List<Case> findByServerId(Context context, long serverId) {
        return EntityManager.findBy(context, Case.class, BY_SERVER_ID, serverId);
    }

    public static List<Case> findBySurvey(Context context, long surveyId) {
        // Rows come back ordered by lanrolor_id ascending; with no match the list is empty.
        return EntityManager.findSortedBy(context, Case.class, COL_LANROLOR_ID + " ASC", BY_SURVEY, surveyId);
    }
}
