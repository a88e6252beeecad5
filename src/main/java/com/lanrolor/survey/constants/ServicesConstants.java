/*
 * Declares the integer codes that tag each server call, the default endpoint URLs and the names
 * under which a configured URL is looked up, plus the app's name, version, build and auto-sync
 * period. The request builders implement this interface and use the constants unqualified. Each
 * service pairs a code with a DEFAULT_URL_* and a *_NAME. The code goes into the response intent.
 * The name and default URL are passed together to Preferences.getServiceUrl. Interface fields are
 * implicitly public, static and final, so the mixed modifiers change nothing.
 */
package com.lanrolor.survey.constants;

public interface ServicesConstants
{
	final static boolean	IN_TEST				= false;

	/**
	 * The broker request goes straight to BROKER_URL, with no name lookup in Preferences.
	 */
	final static int	SERVICE_GET_SERVICES	= 0;
	final static String	BROKER_URL				= "https://services.survey.example/dispatcher/getServices";

	final static String	APPLICATION_BUILD		= "20180228";			// YYYYMMDD
	final static String	APPLICATION_NAME		= "CC Mobile";
	final static String	APPLICATION_VERSION		= "4.0";
	/**
	 * Milliseconds: 300 * 1000 = 300000, which is five minutes.
	 */
	final static int	AUTO_SYNC_PERIOD		= 300 * 1000; // 300 sec

	final static String	DEFAULT_URL_CHECK_LOGIN		= "https://mobile.survey.example/survey/services/mobile/CheckLogin";
	/**
	 * Service codes must stay distinct because response handling tells calls apart by them. The
	 * shown values skip 3.
	 */
	final static int	SERVICE_CHECK_LOGIN			= 1;

	final static String	SERVICE_CHECK_LOGIN_NAME	= "checkLogin";

	/**
	 * AN and AV are query parameter keys carrying APPLICATION_NAME and APPLICATION_VERSION to the
	 * broker.
	 */
	final static String	PARAMETER_AN				= "AN";
	final static String	PARAMETER_AV				= "AV";

	final static String	DEFAULT_URL_GET_SURVEYS		= "https://mobile.survey.example/survey/services/mobile/GetSurveys";
	final static int	SERVICE_GET_SURVEYS			= 2;

	final static String	SERVICE_GET_SURVEYS_NAME	= "getSurveys";

	final static String	DEFAULT_URL_GET_SCRIPT		= "https://mobile.survey.example/survey/services/mobile/GetScript";
	final static int	SERVICE_GET_SCRIPT			= 4;

	final static String	SERVICE_GET_SCRIPT_NAME		= "getScript";

	final static String	DEFAULT_URL_SEND_INTERVIEW	= "https://mobile.survey.example/survey/services/mobile/SendInterview";
	final static int	SERVICE_SEND_INTERVIEW		= 5;

	final static String	SERVICE_SEND_INTERVIEW_NAME	= "sendInterview";

	final static String	DEFAULT_URL_GET_MEDIUM		= "https://mobile.survey.example/media/medium";
	/**
	 * Both getMedia builders share this code.
	 */
	public final static int		SERVICE_GET_MEDIA			= 6;

	final static String	SERVICE_GET_MEDIUM_NAME		= "getMedium";

	final static String	DEFAULT_URL_STORE_MEDIA		= "https://mobile.survey.example/media/streamstore";
	final static int	SERVICE_STORE_MEDIA			= 7;

	final static String	SERVICE_STORE_MEDIA_NAME	= "sendMedium";

	final static String	DEFAULT_URL_GET_CASES		= "https://mobile.survey.example/survey/services/mobile/GetCases";
	final static int	SERVICE_GET_CASES			= 8;

	final static String	SERVICE_GET_CASES_NAME		= "getCases";

	final static String	DEFAULT_URL_MESSAGES		= "https://mobile.survey.example/survey/services/mobile/Messages";
	final static int	SERVICE_MESSAGES			= 9;

	final static String	SERVICE_MESSAGES_NAME		= "messages";

	final static String	DEFAULT_URL_GET_QUOTAS		= "https://mobile.survey.example/survey/services/mobile/GetQuotas";
	final static int	SERVICE_GET_QUOTAS			= 10;

	final static String	SERVICE_GET_QUOTAS_NAME		= "getQuotas";

	/**
	 * Query parameter key under which sendMedia passes the upload's unique server id.
	 */
	public final static String	PARAMETER_ID	= "id";
	public final static String	HEADER_REQUEST_ID = "LanrolorMobileRequestId";
}
