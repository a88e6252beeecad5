/*
 * Key names and default values for the two SharedPreferences files used by Preferences. Each
 * default is what a getter returns when its key is absent.
 */
package com.lanrolor.survey.constants;

import com.lanrolor.survey.R;

public interface PreferenceConstants{
	String PREFRENCES_SERVICES_URLS = "servicesUrls";
	String PREFRENCES_APP_DATA = "appData";
	
	String THEME = "theme";
	/**
	 * These defaults are style resource ids, so they can change between builds and should not be
	 * persisted elsewhere as fixed numbers.
	 */
	int THEME_DEFAULT = R.style.FontSmall;
	int THEME_DEFAULT_TABLET = R.style.FontMedium;
	
	String ORIENTATION = "orientation";
	
	String CLIENT_ID = "clientId";
	/**
	 * The client id, login and password defaults are what the getters return when nothing is
	 * stored; the matching has* methods tell these apart from stored values.
	 */
	String CLIENT_ID_DEFAULT = "81";
	
	String USER_LOGIN = "userLogin";
	String USER_LOGIN_DEFAULT = "demo";
	
	String USER_PASSWORD = "userPassword";
	String USER_PASSWORD_DEFAULT = "demo";
	
	String LAST_CASES_SYNC = "lastCasesSync";
	long LAST_CASES_SYNC_DEFAULT = 0;
	
	String LAST_QUOTAS_SYNC = "lastQuotasSync";
	long LAST_QUOTAS_SYNC_DEFAULT = 0;

	String LAST_MESSAGES_SYNC = "lastMessagesSync";
	long LAST_MESSAGES_SYNC_DEFAULT = 0;
	
	/**
	 * The stored key string reads "greaterMessageId", which differs from the constant name.
	 */
	String GREATEST_MESSAGE_ID = "greaterMessageId";
	long GREATEST_MESSAGE_ID_DEFAULT = 0;
	
	String RESUME_INTERVIEW = "resumeInterview";
	boolean RESUME_INTERVIEW_DEFAULT = true;

	String SHOW_INTERVIEWS_COUNT = "showInterviewsCount";
	boolean SHOW_INTERVIEWS_COUNT_DEFAULT = true;

	String BROKER_RESPONSE = "brokerResponse";
	String BROKER_RESPONSE_DEFAULT = "";

	String IS_CAMI = "isCAMI";
	boolean IS_CAMI_DEFAULT = true;

	String AUTO_SYNC = "autoSync";
	boolean AUTO_SYNC_DEFAULT = true;

	String ALLOW_LOGOUT = "allowLogout";
	boolean ALLOW_LOGOUT_DEFAULT = true;
}
