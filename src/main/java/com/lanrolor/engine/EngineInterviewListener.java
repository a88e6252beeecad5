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
	 * @param saveInterview True if the interview state is to be saved
	 * @param deleteInterview True if the interview is to be deleted
	 * @param startedAt Interview start time
	 * @param survey Current survey
	 * @param deviceId Device ID
	 * @param latitude Current latitude
	 * @param longitude Current longitude
	 * @param altitude Altitude
	 * @param accuracy Accuracy
	 * @param answers Current answers
	 * @param currentCase EngineCase object
	 */
	public void interviewCanceled(boolean saveInterview, boolean deleteInterview, long startedAt,
		EngineSurvey survey, String deviceId, double latitude, double longitude, double altitude,
		double accuracy, LinkedHashMap<String, EngineAnswer> answers, EngineCase currentCase);

	/**
	 * Called when the interview is finished
	 *
	 * @param reachedQuota True if the interview ended because a quota was reached
	 * @param startedAt Interview start time
	 * @param survey Current case survey
	 * @param deviceId Device ID
	 * @param latitude Current latitude
	 * @param longitude Current longitude
	 * @param altitude Altitude
	 * @param accuracy Accuracy
	 * @param answers Question answers
	 * @param currentCase Current case object
	 * @param quotas Collection of quotas
	 */
	public void interviewFinished(boolean reachedQuota, long startedAt, EngineSurvey survey,
		String deviceId, double latitude, double longitude, double altitude, double accuracy,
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
