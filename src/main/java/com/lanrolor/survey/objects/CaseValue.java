/*
 * Maps one answer record of a case, holding a question, its answers and a display name, to and
 * from its database row through EntityManager. Rows link to their case through the case column,
 * which deleteByCase and findByCase filter on with the quoted BY_CASE clause.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrolor.engine.EngineCaseValue;

import java.util.List;

/**
 * This class represents a case value row in the database.
 */

public class CaseValue extends EngineCaseValue implements Storable {

    // "case" is an SQL keyword, so the column name is quoted
    private static final String BY_CASE = "\"" + CaseValue.COL_CASE + "\" = ?";

    public final static String COL_CASE = "case";
    public final static String COL_QUESTION = "question";
    public final static String COL_ANSWERS = "answers";
    public final static String COL_DISPLAY_NAME = "display_name";

    public CaseValue(long id, long caseId, String question, String answers, String displayName) {
        super(id, caseId, question, answers, displayName);
    }

    public CaseValue() {
        super();
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        // Every column name is wrapped in backticks so that case, an SQL keyword, can be used as a
        // column name; the other names are wrapped the same way.
        values.put("`" + COL_CASE + "`", mCase);
        values.put("`" + COL_QUESTION + "`", mQuestion);
        values.put("`" + COL_ANSWERS + "`", mAnswers);
        values.put("`" + COL_DISPLAY_NAME + "`", mDisplayName);
        return values;
    }

    public long insert(Context context) {
        return EntityManager.insert(context, this);
    }

    public int update(Context context) {
        return EntityManager.update(context, this);
    }

    public int delete(Context context) {
        return EntityManager.delete(context, this);
    }

    public static int deleteByCase(Context context, long caseId) {
        return EntityManager.deleteBy(context, CaseValue.class, BY_CASE, caseId);
    }

    /**
     * The cursor reports plain column names, so the lookups here need no quoting, unlike getValues
     * and BY_CASE.
     */
    public void fromCursor(Cursor cursor, Context context) {
        mId = cursor.getLong(cursor.getColumnIndex(COL_ID));
        mCase = cursor.getLong(cursor.getColumnIndex(COL_CASE));
        mQuestion = cursor.getString(cursor.getColumnIndex(COL_QUESTION));
        mAnswers = cursor.getString(cursor.getColumnIndex(COL_ANSWERS));
        mDisplayName = cursor.getString(cursor.getColumnIndex(COL_DISPLAY_NAME));
    }

    public static int deleteAll(Context context) {
        return EntityManager.deleteAll(context, CaseValue.class);
    }

    public static CaseValue getById(Context context, long id) {
        return EntityManager.getById(context, CaseValue.class, id);
    }

    /**
     * No sort order is passed, so rows come back in the order the query yields them; with no match
     * the list is empty.
     */
    public static List<CaseValue> findByCase(Context context, long caseId) {
        return EntityManager.findBy(context, CaseValue.class, BY_CASE, caseId);
    }
}
