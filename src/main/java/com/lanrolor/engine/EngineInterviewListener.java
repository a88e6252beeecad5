package com.lanrolor.engine;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Interview state watcher
 */
public interface EngineInterviewListener
{
	/**
	 * Show question page
	 *
	 * @param question Next question to show
	 */
	public void showQuestion(EngineQuestion question);

	/**
	 * Show message screen
	 */
	public void showMessage();

	/**
	 * Requests a quota increment
	 *
	 * @param quota The quota to increase
	 * @return True if could increase
	 */
	public boolean quotaIncrementRequested(EngineQuota quota);

	/**
	 * Called when the interview is canceled
	 *
	 * @param isAnswered Answered state
	 * @param isSaved Saved state
	 * @param caseId Current case ID
	 * @param survey Current survey
	 * @param currentPage Current page
	 * @param latitude Current latitude
	 * @param longitude Current longitude
	 * @param accuracy Accuracy
	 * @param altitude Altitude
	 * @param answers Current answers
	 * @param currentCase EngineCase object
	 */
	public void interviewCanceled(boolean isAnswered, boolean isSaved, long caseId,
		EngineSurvey survey, String currentPage, double latitude, double longitude, double accuracy,
		double altitude, LinkedHashMap<String, EngineAnswer> answers, EngineCase currentCase);

	/**
	 * Called when the interview is finished
	 *
	 * @param isCompleted True if interview has been completed
	 * @param caseId Current case ID
	 * @param survey Current case survey
	 * @param currentPage Current page
	 * @param latitude Current latitude
	 * @param longitude Current longitude
	 * @param accuracy Accuracy
	 * @param altitude Altitude
	 * @param answers Question answers
	 * @param currentCase Current case object
	 * @param quotas Collection of quotas
	 */
	public void interviewFinished(boolean isCompleted, long caseId, EngineSurvey survey,
		String currentPage, double latitude, double longitude, double accuracy, double altitude,
		LinkedHashMap<String, EngineAnswer> answers, EngineCase currentCase,
		Collection<EngineQuota> quotas);

	/**
	 * Called when the interview is aborted
	 */
	public void interviewAborded();

	/**
	 * Called when an appointment must be created
	 */
	public void createAppointment();
}
