/*
 * Holds a message subject, body and status code, stores it as a row through EntityManager, and
 * turns it into JSON. The status constants drive both the status-filtered query and toJson, where
 * a message waiting to be sent is given id -1. getGreatestId reads the largest stored id straight
 * from the database.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrolor.survey.common.Database;
import com.lanrolor.survey.common.DatabaseUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Message is the container for a message
 */
public class Message implements Serializable, Storable {

	/**
	 * Status codes stored in the status column; findByStatus filters on them and toJson checks for
	 * STATUS_WAIT_SEND.
	 */
	public static final int STATUS_RECEIVED = 0;
	public static final int STATUS_WAIT_SEND = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_DELETED = 3;

	private long mId;
	private String mSubject;
	private String mBody;
	private int mStatus;

	public static final String COL_SUBJECT = "subject";
	public static final String COL_BODY = "body";
	public static final String COL_STATUS = "status";

	private static final String BY_STATUS = COL_STATUS + " = ?";

	public Message(long id, String subject, String body, int status) {
		mId = id;
		mSubject = subject;
		mBody = body;
		mStatus = status;
	}

	public Message() {

	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public void setId(long id) {
		mId = id;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		// Unlike some other storables, the id is written along with the data columns.
		values.put(Storable.COL_ID, mId);
		values.put(COL_SUBJECT, mSubject);
		values.put(COL_BODY, mBody);
		values.put(COL_STATUS, mStatus);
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

	@Override
	public void fromCursor(Cursor cursor, Context context) {
		mId = cursor.getLong(cursor.getColumnIndex(COL_ID));
		mSubject = cursor.getString(cursor.getColumnIndex(COL_SUBJECT));
		mBody = cursor.getString(cursor.getColumnIndex(COL_BODY));
		mStatus = cursor.getInt(cursor.getColumnIndex(COL_STATUS));
	}

	public static int deleteAll(Context context) {
		return EntityManager.deleteAll(context, Message.class);
	}

	public static Message getById(Context context, long id) {
		return EntityManager.getById(context, Message.class, id);
	}

	public static List<Message> findByStatus(Context context, int status) {
		// Sorting by id descending returns the highest ids first.
		return EntityManager.findSortedBy(context, Message.class, COL_ID + " DESC", BY_STATUS, status);
	}

	public static long getGreatestId(Context context) {
		// Stays 0 when the query returns no row or throws, since the exception is only printed.
		long id = 0;
		Database db = Database.getInstance(context);
		Cursor cursor = null;

		try {
			// Selects a single column, max(`id`), from the table named for Message, so the result
			// has at most one value, read at index 0.
			cursor = db.query(DatabaseUtils.getTableName(Message.class), new String[] { "max(`" + COL_ID + "`)" },
					null, null, null, null, null, null);

			if (cursor.moveToNext()) {
				id = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both paths so the cursor is closed even after an exception.
			Database.closeCursor(cursor);
		}
		return id;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonMessage = new JSONObject();
		// A message still waiting to be sent goes out with id -1 instead of its local id; every
		// other status sends mId.
		if (mStatus == STATUS_WAIT_SEND) {
			jsonMessage.put("id", -1);
		} else {
			jsonMessage.put("id", mId);
		}
		jsonMessage.put("subject", mSubject);
		jsonMessage.put("body", mBody);

		return jsonMessage;
	}
}
