package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public interface Storable {

    /**
     * Shared id column name. Every fromCursor reads it, but only Contact, Message,
     * MessageParticipant and Survey write it in getValues.
     */
    public static final String COL_ID = "id";

    /**
     * Gets the unique identifier of this object.
     */
    public long getId();

    /**
     * Sets the unique identifier of this object.
     */
    public void setId(long id);

    /**
     * Gets the values of this object as a ContentValues object.
     */
    public ContentValues getValues();

    /**
     * Fills this object with values from the specified database cursor.
     */
    public void fromCursor(Cursor cursor, Context context);
}
