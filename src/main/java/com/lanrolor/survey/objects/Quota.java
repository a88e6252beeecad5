/*
 * Adds database storage to a quota from the engine layer: every field used here is inherited from
 * EngineQuota, and this class only maps them to and from table columns and exposes EntityManager
 * queries by survey and by server id with survey. The list of criterion question names has no
 * column type of its own, so getValues writes it as a JSON array string and fromCursor parses that
 * string back into a list. Counts, quotas and statuses for the total and the user are stored side
 * by side as plain numbers.
 */
package com.lanrolor.survey.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrolor.engine.EngineQuota;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Quota extends EngineQuota implements Serializable, Storable {
	public static final String COL_SERVER_ID = "server_id";
	public static final String COL_STRATUM_ID = "stratum_id";
	public static final String COL_SURVEY_ID = "survey_id";
	public static final String COL_CRITERION_QUESTIONS = "criterion_questions";
	public static final String COL_CRITERION_SCRIPT = "criterion_script";
	public static final String COL_TOTAL_FREQUENCY = "total_frequency";
	public static final String COL_TOTAL_QUOTA = "total_quota";
	public static final String COL_TOTAL_QUOTA_STATUS = "total_quota_status";
	public static final String COL_USER_FREQUENCY = "user_frequency";
	public static final String COL_USER_QUOTA = "user_quota";
	public static final String COL_USER_QUOTA_STATUS = "user_quota_status";
	public static final String COL_LABEL = "label";

	private static final String BY_SURVEY = COL_SURVEY_ID + " = ?";
	/**
	 * Two placeholders bound in order to the server id and the survey id, so one quota is picked
	 * per pair.
	 */
	private static final String BY_SERVER_ID_AND_SURVEY = COL_SERVER_ID + " = ? AND " + COL_SURVEY_ID + " = ?";

	public Quota(long id, long serverId, long stratumId, long surveyId, String questionsName, String criterionScript,
			long totalFrequency, long totalQuota, int totalStatus, long userFrequency, long userQuota, int userStatus,
			String label) {
		// All state lives in the superclass; this constructor only forwards the values.
		super(id, serverId, stratumId, surveyId, questionsName, criterionScript, totalFrequency, totalQuota,
				totalStatus, userFrequency, userQuota, userStatus, label);
	}

	public Quota() {

	}

	@Override
	public ContentValues getValues() {
		// mId is not written, so these values carry the data columns only.
		ContentValues values = new ContentValues();
		values.put(COL_SERVER_ID, mServerId);
		values.put(COL_STRATUM_ID, mStratumId);
		values.put(COL_SURVEY_ID, mSurveyId);
		// question names are stored as a JSON array
		JSONArray arr = new JSONArray(mQuestionsName);
		// A list holding q1 and q2 is stored as the text ["q1","q2"].
		values.put(COL_CRITERION_QUESTIONS, arr.toString());
		values.put(COL_CRITERION_SCRIPT, mCriterionScript);
		values.put(COL_TOTAL_FREQUENCY, mTotalFrequency);
		values.put(COL_TOTAL_QUOTA, mTotalQuota);
		values.put(COL_TOTAL_QUOTA_STATUS, mTotalQuotaStatus);
		values.put(COL_USER_FREQUENCY, mUserFrequency);
		values.put(COL_USER_QUOTA, mUserQuota);
		values.put(COL_USER_QUOTA_STATUS, mUserQuotaStatus);
		values.put(COL_LABEL, mLabel);
		return values;
	}

	/**
	 * Clears the whole quota table across all surveys, unlike deleteBySurveyId.
	 */
	public static int deleteAll(Context context) {
		return EntityManager.deleteAll(context, Quota.class);
	}

	public long insert(Context context) {
		return EntityManager.insert(context, this);
	}

	@Override
	public int update(Context context) {
		return EntityManager.update(context, this);
	}

	public int delete(Context context) {
		return EntityManager.delete(context, this);
	}

	public static int deleteBySurveyId(Context context, long surveyId) {
		return EntityManager.deleteBy(context, Quota.class, BY_SURVEY, surveyId);
	}

	@Override
	public void fromCursor(Cursor cursor, Context context) {
		mId = cursor.getLong(cursor.getColumnIndex(COL_ID));
		mSurveyId = cursor.getLong(cursor.getColumnIndex(COL_SURVEY_ID));
		mServerId = cursor.getLong(cursor.getColumnIndex(COL_SERVER_ID));
		mStratumId = cursor.getLong(cursor.getColumnIndex(COL_STRATUM_ID));
		// question names are read back from the stored JSON array
		String questionsName = cursor.getString(cursor.getColumnIndex(COL_CRITERION_QUESTIONS));
		// A fresh list is made first, so a row whose array text fails to parse ends up with an
		// empty list, or with the names read before the failure.
		mQuestionsName = new ArrayList<String>();
		try {
			JSONArray arr = new JSONArray(questionsName);
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				mQuestionsName.add(arr.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mCriterionScript = cursor.getString(cursor.getColumnIndex(COL_CRITERION_SCRIPT));
		mTotalFrequency = cursor.getLong(cursor.getColumnIndex(COL_TOTAL_FREQUENCY));
		mTotalQuota = cursor.getLong(cursor.getColumnIndex(COL_TOTAL_QUOTA));
		mTotalQuotaStatus = cursor.getInt(cursor.getColumnIndex(COL_TOTAL_QUOTA_STATUS));
		mUserFrequency = cursor.getLong(cursor.getColumnIndex(COL_USER_FREQUENCY));
		mUserQuota = cursor.getLong(cursor.getColumnIndex(COL_USER_QUOTA));
		mUserQuotaStatus = cursor.getInt(cursor.getColumnIndex(COL_USER_QUOTA_STATUS));
		mLabel = cursor.getString(cursor.getColumnIndex(COL_LABEL));
	}

	public static Quota getByServerIdAndSurveyId(Context context, long serverId, long surveyId) {
		// Arguments follow the placeholder order of BY_SERVER_ID_AND_SURVEY: server id first,
		// survey id second.
		return EntityManager.getBy(context, Quota.class, BY_SERVER_ID_AND_SURVEY, serverId, surveyId);
	}

	public static List<Quota> findBySurvey(Context context, long surveyId) {
		return EntityManager.findBy(context, Quota.class, BY_SURVEY, surveyId);
	}

}
