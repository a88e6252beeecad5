/*
 * Stores one participant of a message: a display name, a context id, the owning message's id and
 * whether the participant is on the to or from side. Rows are written and read through
 * EntityManager with the column constants here, and the static queries select participants by
 * message, optionally narrowed by direction. toJson gives a reduced view holding only the id, name
 * and context id.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrolor.survey.constants.JsonConstants;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A MessageParticipant is the container for a message destination.
 */
public class MessageParticipant implements JsonConstants, Storable {
	/**
	 * Direction codes kept in the direction column and matched by findByMessageAndDirection.
	 */
	public static final int DIRECTION_TO = 0;
	public static final int DIRECTION_FROM = 1;

	private long mId;
	private String mName;
	private long mContextId;
	/**
	 * Id of the message row this participant belongs to; deleteByMessage and the finders match on
	 * it.
	 */
	private long mMessage;
	private int mDirection;

	public static final String COL_DISPLAY_NAME = "display_name";
	public static final String COL_CONTEXT_ID = "context_id";
	public static final String COL_MESSAGE = "message";
	public static final String COL_DIRECTION = "direction";

	private static final String BY_MESSAGE = COL_MESSAGE + " = ?";
	/**
	 * Two placeholders, bound in order to the message id and then the direction, so message 7 with
	 * DIRECTION_FROM gives message = 7 AND direction = 1.
	 */
	private static final String BY_MESSAGE_AND_DIRECTION = BY_MESSAGE + " AND " + COL_DIRECTION + " = ?";

	public MessageParticipant(long id, String name, long contextId, long messageId, int direction) {
		mId = id;
		mName = name;
		mContextId = contextId;
		mMessage = messageId;
		mDirection = direction;
	}

	public MessageParticipant() {

	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public void setId(long id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public long getContextId() {
		return mContextId;
	}

	public void setContextId(long contextId) {
		mContextId = contextId;
	}

	public long getMessage() {
		return mMessage;
	}

	public void setMessage(long message) {
		mMessage = message;
	}

	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int direction) {
		mDirection = direction;
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		// The id is written along with the other columns.
		values.put(Storable.COL_ID, mId);
		values.put(COL_DISPLAY_NAME, mName);
		values.put(COL_CONTEXT_ID, mContextId);
		values.put(COL_MESSAGE, mMessage);
		values.put(COL_DIRECTION, mDirection);
		return values;
	}

	public static int deleteAll(Context context) {
		return EntityManager.deleteAll(context, MessageParticipant.class);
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

	public static int deleteByMessage(Context context, long messageId) {
		// Removes every participant row of the given message in one call, in both directions.
		return EntityManager.deleteBy(context, MessageParticipant.class, BY_MESSAGE, messageId);
	}

	@Override
	public void fromCursor(Cursor cursor, Context context) {
		mId = cursor.getLong(cursor.getColumnIndex(COL_ID));
		mName = cursor.getString(cursor.getColumnIndex(COL_DISPLAY_NAME));
		mContextId = cursor.getLong(cursor.getColumnIndex(COL_CONTEXT_ID));
		mMessage = cursor.getLong(cursor.getColumnIndex(COL_MESSAGE));
		mDirection = cursor.getInt(cursor.getColumnIndex(COL_DIRECTION));
	}

	public static List<MessageParticipant> findByMessageAndDirection(Context context, long messageId, int direction) {
		return EntityManager.findBy(context, MessageParticipant.class, BY_MESSAGE_AND_DIRECTION, messageId, direction);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject jsonParticipant = new JSONObject();
		// The row id is sent under the user-id key; the message id and direction are not part of
		// the JSON.
		jsonParticipant.put(JSON_KEY_USER_ID, mId);
		jsonParticipant.put(JSON_KEY_DISPLAY_NAME, mName);
		jsonParticipant.put(JSON_KEY_CONTEXT_ID, mContextId);
		return jsonParticipant;
	}
}
