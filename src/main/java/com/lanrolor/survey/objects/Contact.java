/*
 * Holds a contact's id, display name and context id in its own fields and maps them to and from a
 * database row through EntityManager. It also implements Serializable, so an instance can be
 * passed whole through Java serialization.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

/**
 * This class represents a contact row in the database.
 */

public class Contact implements Serializable, Storable {

    public static final String COL_DISPLAY_NAME = "display_name";
    public static final String COL_CONTEXT_ID = "context_id";

    private long mId;
    private String mName;
    private long mContextId;


    public Contact(long id, String name, long contextId) {
        this.mId = id;
        this.mName = name;
        this.mContextId = contextId;
    }

    /**
     * Leaves every field at its default (id 0, null name, context id 0); EntityManager needs this
     * public no-arg constructor to create instances before fromCursor fills them.
     */
    public Contact() {
    }


    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public long getContextId() {
        return mContextId;
    }

    public void setContextId(long contextId) {
        this.mContextId = contextId;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        // As in Message, MessageParticipant and Survey, the id is written as a column, so an insert
        // stores the id already set on the object and an update rewrites it with the same value.
        values.put(COL_ID, mId);
        values.put(COL_DISPLAY_NAME, mName);
        values.put(COL_CONTEXT_ID, mContextId);
        return values;
    }

    /**
     * After the insert, the id on this object is replaced by the value EntityManager.insert
     * returns, even though getValues already wrote an id.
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

    public void fromCursor(Cursor cursor, Context context) {
        mId = cursor.getLong(cursor.getColumnIndex(COL_ID));
        mName = cursor.getString(cursor.getColumnIndex(COL_DISPLAY_NAME));
        mContextId = cursor.getLong(cursor.getColumnIndex(COL_CONTEXT_ID));
    }

    public static int deleteAll(Context context) {
        return EntityManager.deleteAll(context, Contact.class);
    }

    public static Contact getById(Context context, long id) {
        return EntityManager.getById(context, Contact.class, id);
    }

    /**
     * Passes no where clause, so every contact row is returned, in no set order.
     */
    public static List<Contact> findAll(Context context) {
        return EntityManager.findAll(context, Contact.class);
    }

}
