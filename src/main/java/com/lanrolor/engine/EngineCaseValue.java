package com.lanrolor.engine;

/**
 * One row linking a case ID to a question name, its answers string and a display name.
 */
public class EngineCaseValue
{
	protected long   mId;
	protected long   mCase;
	protected String mQuestion;
	protected String mAnswers;
	protected String mDisplayName;

	/**
	 * Constructor
	 */
	public EngineCaseValue()
	{
		// Empty constructor
	}

	/**
	 * Constructor
	 *
	 * @param id			Row ID
	 * @param caseId		Case ID
	 * @param question		Question name
	 * @param answers		Question answers
	 * @param displayName	Display name
	 */
	public EngineCaseValue(long id, long caseId, String question, String answers, String displayName)
	{
		mId = id;
		// caseId is kept as the owning case's ID.
		mCase = caseId;
		mQuestion = question;
		mAnswers = answers;
		mDisplayName = displayName;
	}

	public long getId()
	{
		return mId;
	}

	public void setId(long id)
	{
		mId = id;
	}

	public long getCase()
	{
		return mCase;
	}

	public void setCase(long caseId)
	{
		mCase = caseId;
	}

	public String getQuestion()
	{
		return mQuestion;
	}

	public void setQuestion(String question)
	{
		mQuestion = question;
	}

	public String getAnswers()
	{
		return mAnswers;
	}

	public void setAnswers(String answers)
	{
		mAnswers = answers;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	public void setDisplayName(String displayName)
	{
		mDisplayName = displayName;
	}
}
