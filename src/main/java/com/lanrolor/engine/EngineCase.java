package com.lanrolor.engine;

import android.content.Context;

/**
 * Holds one case's stored fields. Subclasses decide how update and delete persist it through an
 * Android context, and what their int result means.
 */
public abstract class EngineCase
{
	protected long    mId;
	protected long    mSurvey;
	protected long    mServerId;
	protected String  mLanrolorId;
	protected long    mCallDate;
	protected int     mCallCount;
	protected String  mCallPhone;
	protected byte[]  mSavedState;
	protected boolean mIsCompleted;

	public String surveyFile;

	/**
	 * Constructor
	 */
	public EngineCase()
	{
		// Empty constructor
	}

	/**
	 * Constructor
	 *
	 * @param id Case ID
	 * @param survey Case survey ID
	 * @param serverId Case server ID
	 * @param lanrolorId Case Lanrolor ID
	 * @param callDate Case call date
	 * @param callCount Case call count
	 * @param callPhone Case call phone number
	 * @param savedState Case serialized state
	 * @param isCompleted True if case has been completed
	 */
	public EngineCase(long id, long survey, long serverId, String lanrolorId, long callDate,
			int callCount, String callPhone, byte[] savedState, boolean isCompleted)
	{
		mId = id;
		mSurvey = survey;
		mServerId = serverId;
		mLanrolorId = lanrolorId;
		mCallDate = callDate;
		mCallCount = callCount;
		mCallPhone = callPhone;
		// The array is kept as passed, not copied, so later changes by the caller show through
		// here.
		mSavedState = savedState;
		mIsCompleted = isCompleted;
	}

	public long getId()
	{
		return mId;
	}

	public void setId(long id)
	{
		mId = id;
	}

	public long getSurvey()
	{
		return mSurvey;
	}

	public void setSurvey(long survey)
	{
		mSurvey = survey;
	}

	public long getServerId()
	{
		return mServerId;
	}

	public void setServerId(long serverId)
	{
		mServerId = serverId;
	}

	public String getLanrolorId()
	{
		return mLanrolorId;
	}

	public void setLanrolorId(String lanrolorId)
	{
		mLanrolorId = lanrolorId;
	}

	public long getCallDate()
	{
		return mCallDate;
	}

	public void setCallDate(long callDate)
	{
		mCallDate = callDate;
	}

	public int getCallCount()
	{
		return mCallCount;
	}

	public void setCallCount(int callCount)
	{
		mCallCount = callCount;
	}

	public String getCallPhone()
	{
		return mCallPhone;
	}

	public void setCallPhone(String callPhone)
	{
		mCallPhone = callPhone;
	}

	public byte[] getSavedState()
	{
		// Returns the stored array itself, so edits to it change this case's state.
		return mSavedState;
	}

	public void setSavedState(byte[] savedState)
	{
		mSavedState = savedState;
	}

	public boolean isCompleted()
	{
		return mIsCompleted;
	}

	public void setIsCompleted(boolean isCompleted)
	{
		mIsCompleted = isCompleted;
	}

	/**
	 * Updates the case
	 *
	 * @param context Android context
	 */
	public abstract int update(Context context);

	/**
	 * Deletes the case
	 *
	 * @param context Android context
	 */
	public abstract int delete(Context context);
}
