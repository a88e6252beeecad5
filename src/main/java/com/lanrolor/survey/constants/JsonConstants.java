/*
 * Names of the JSON fields exchanged with the server, followed by the numeric status codes for a
 * service reply and for a unique-id check. Some field names match preference keys in
 * PreferenceConstants ("isCAMI", "autoSync", "allowLogout").
 */
package com.lanrolor.survey.constants;

public interface JsonConstants {
	/**
	 * Match keys against these string values, not against the constant names, because a few names
	 * differ from their values.
	 */
	String JSON_KEY_CLIENT_ID = "clientId";
	String JSON_KEY_USER_ID = "userId";
	String JSON_KEY_SURVEY_ID = "surveyId";
	String JSON_KEY_QUESTION_ID = "questionId";
	String JSON_KEY_INTERVIEW_ID = "interviewId";
	String JSON_KEY_LOGIN = "login";
	String JSON_KEY_PASSWORD = "password"; 
	String JSON_KEY_LAST_SYNC_DATE = "lastSyncDate";
	String JSON_KEY_TOKEN = "androidToken";
	String JSON_KEY_SURVEY_VERSION = "surveyVersion";
	String JSON_KEY_APP_VERSION = "appVersion";
	String JSON_KEY_ENGINE_VERSION = "engineVersion";
	String JSON_KEY_LOCATION_LATITUDE = "locationLatitude";
	String JSON_KEY_LOCATION_LONGITUDE = "locationLongitude";
	String JSON_KEY_PHONE = "phone";
	String JSON_KEY_LOCATION_ALTITUDE = "locationAltitude";
	String JSON_KEY_LOCATION_PRECISION = "locationPrecision";
	String JSON_KEY_COMPLETED = "completed";
	String JSON_KEY_DISPLAY_NAME = "displayName";
	String JSON_KEY_FAVOURITE_LANGUAGE = "favouriteLanguage";
	String JSON_KEY_MESSAGES = "messages";
	String JSON_KEY_FROM = "from";
	String JSON_KEY_TO = "to";
	String JSON_KEY_FORMAT = "format";
	String JSON_KEY_STRATUM_ID = "stratumId";
	String JSON_KEY_TOTAL_FREQUENCY = "totalFrequency";
	String JSON_KEY_USER_FREQUENCY = "userFrequency";
	String JSON_KEY_TOTAL_QUOTA_STATUS = "totalQuotaStatus";
	String JSON_KEY_USER_QUOTA_STATUS = "userQuotaStatus";
	String JSON_KEY_TOTAL_QUOTA = "totalQuota";
	String JSON_KEY_USER_QUOTA = "userQuota";
	String JSON_KEY_CRITERION_SCRIPT = "criterionScript";
	String JSON_KEY_USER_REQUEST = "userRequest";
	String JSON_KEY_QUOTAS = "quotas";
	String JSON_KEY_DELETED_QUOTAS = "deletedQuotas";
	String JSON_KEY_LANROLOR_ID = "lanrolorId";
	/**
	 * The value here is "callbackDate", not "callDate".
	 */
	String JSON_KEY_CALL_DATE = "callbackDate";
	String JSON_KEY_CONTEXT_ID = "contextId";
	String JSON_KEY_CASES = "cases";
	String JSON_KEY_DELETED_CASES = "deletedCases";
	String JSON_KEY_CRC = "crc";
	String JSON_KEY_QUESTIONS = "questions";
	String JSON_KEY_SIZE = "size";
	/**
	 * The value here is "canCreateInterview", even though the constant name says CASE.
	 */
	String JSON_KEY_CAN_CREATE_CASE = "canCreateInterview";
	String JSON_KEY_UNIQUE_ID = "uniqueId";
	String JSON_KEY_UNIQUE_ID_STATUS = "uniqueIdStatus";
	String JSON_KEY_CASE_VALUES = "caseValues";
	String JSON_KEY_MESSAGES_TO_DELETE = "messagesToDelete";
	String JSON_KEY_MESSAGES_TO_SEND = "messagesToSend";
	String JSON_KEY_CALL_COUNT = "callCount";
	String JSON_KEY_IS_CAMI = "isCAMI";
	String JSON_KEY_AUTO_SYNC = "autoSync";
	String JSON_KEY_ALLOW_LOGOUT = "allowLogout";
	String JSON_KEY_CODE = "code";
	String JSON_KEY_SCRIPT = "script";
	String JSON_KEY_LABEL = "label";
	String JSON_KEY_NAME = "name";
	String JSON_KEY_SURVEYS = "surveys";
	
	
	/**
	 * Reply status codes: 1 means success, and no code 4 is defined, so the values run 1 to 3 and
	 * then 5 to 11.
	 */
	public static final int JSON_SERVICE_OK = 1;
	public static final int JSON_INVALID_CREDENTIALS = 2;
	public static final int JSON_NOT_AUTHENTICATED = 3;
	public static final int JSON_INVALID_SESSION = 5;
	public static final int JSON_INVALID_JSON = 6;
	public static final int JSON_UNKNOWN_SURVEY = 7;
	public static final int JSON_UNSUFFICIENT_RIGHTS = 8;
	public static final int JSON_UNKNOWN_OR_INVALID_USER = 9;
	public static final int JSON_UNKNOWN_OR_INVALID_CLIENT = 10;
	public static final int JSON_INVALID_URL_ID = 11;  
	
	/**
	 * Unique-id status codes, where 0 means success and 1 to 3 are the failure reasons.
	 */
	public static final int UNIQUE_ID_SUCCESS = 0;
	public static final int UNIQUE_ID_FAILED_DOES_NOT_EXIST = 1;
	public static final int UNIQUE_ID_FAILED_USED = 2;
	public static final int UNIQUE_ID_FAILED_EXPIRED = 3;
}
