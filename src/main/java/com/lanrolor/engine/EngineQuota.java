/*
 * Holds the counts for one quota: total and per-user frequencies, the quota limits and their int
 * statuses, along with the ids that tie the quota to a server, a stratum and a survey. The full
 * constructor takes the criterion question names as a JSON array string and parses them into a
 * list. Subclasses define update, which takes an Android Context and returns an int.
 */
package com.lanrolor.engine;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

public abstract class EngineQuota implements Serializable {

	public static final int STATUS_NOTHING = 0;
	public static final int STATUS_MUST_ALERT = 1;
	public static final int STATUS_MUST_STOP = 2;
	
	protected long mId;
	protected long mServerId;
	protected long mStratumId;
	protected long mSurveyId;

	protected String mCriterionScript;
	protected long mTotalFrequency;
	protected long mTotalQuota;
	protected int mTotalQuotaStatus;
	protected long mUserFrequency;
	protected long mUserQuota;
	protected int mUserQuotaStatus;
	protected String mLabel;

	/**
	 * Stays null when the object is built with the no-argument constructor, so getQuestionsName
	 * then returns null.
	 */
	protected ArrayList<String> mQuestionsName;
	
	/**
	 * False until setMustBeIncremented is called.
	 */
	private boolean mustBeIncremented;

	public EngineQuota() {
	}

	public EngineQuota(long id, long serverId, long stratumId, long surveyId, String criterionQuestions, String criterionScript,
					   long totalFrequency, long totalQuota, int totalQuotaStatus,
					   long userFrequency, long userQuota, int userQuotaStatus, String label) {
		mId = id;
		mServerId = serverId;
		mStratumId = stratumId;
		mSurveyId = surveyId;

		mCriterionScript = criterionScript;
		mTotalFrequency = totalFrequency;
		mTotalQuota = totalQuota;
		mTotalQuotaStatus = totalQuotaStatus;
		mUserFrequency = userFrequency;
		mUserQuota = userQuota;
		mUserQuotaStatus = userQuotaStatus;
		mLabel = label;
		mQuestionsName = new ArrayList<>();
		// criterionQuestions must be JSON array text such as ["Q1","Q2"]. On a parse error the
		// stack trace is printed and the list keeps whatever names were read before the failure,
		// which is none when the text itself is not valid.
		try {
			JSONArray jsonQuestions = new JSONArray(criterionQuestions);
			for(int i=0; i< jsonQuestions.length(); i++)
				mQuestionsName.add(jsonQuestions.getString(i));
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public abstract int update(Context context);

	public ArrayList<String> getQuestionsName() {
		return mQuestionsName;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getServerId() {
		return mServerId;
	}

	public void setServerId(long serverId) {
		mServerId = serverId;
	}

	public long getStratumId() {
		return mStratumId;
	}

	public void setStratumId(long stratumId) {
		mStratumId = stratumId;
	}

	public long getSurveyId() {
		return mSurveyId;
	}

	public void setSurveyId(long surveyId) {
		mSurveyId = surveyId;
	}

	public String getCriterionScript() {
		return mCriterionScript;
	}

	public void setCriterionScript(String criterionScript) {
		mCriterionScript = criterionScript;
	}

	public long getTotalFrequency() {
		return mTotalFrequency;
	}

	public void setTotalFrequency(long totalFrequency) {
		mTotalFrequency = totalFrequency;
	}

	public long getTotalQuota() {
		return mTotalQuota;
	}

	public void setTotalQuota(long totalQuota) {
		mTotalQuota = totalQuota;
	}

	public int getTotalQuotaStatus() {
		return mTotalQuotaStatus;
	}

	public void setTotalQuotaStatus(int totalQuotaStatus) {
		mTotalQuotaStatus = totalQuotaStatus;
	}

	public long getUserFrequency() {
		return mUserFrequency;
	}

	public void setUserFrequency(long userFrequency) {
		mUserFrequency = userFrequency;
	}

	public long getUserQuota() {
		return mUserQuota;
	}

	public void setUserQuota(long userQuota) {
		mUserQuota = userQuota;
	}

	public int getUserQuotaStatus() {
		return mUserQuotaStatus;
	}

	public void setUserQuotaStatus(int userQuotaStatus) {
		mUserQuotaStatus = userQuotaStatus;
	}

	public boolean mustBeIncremented() {
		return mustBeIncremented;
	}

	public void setMustBeIncremented(boolean mustBeIncremented) {
		this.mustBeIncremented = mustBeIncremented;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		this.mLabel = label;
	}
}
