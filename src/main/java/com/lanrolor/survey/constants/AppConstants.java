/*
 * Shared string and number constants: the names of intent extras, broadcast actions and fragment
 * arguments, tags for dialogs and views, request codes, and feature names. Preferences implements
 * this interface to use INTENT_EXTRA_UNIQUE_ID without a prefix.
 */
package com.lanrolor.survey.constants;

public interface AppConstants {
	/**
	 * A URI scheme string; it is used as it stands here.
	 */
	String LANROLOR_SCHEME = "voxcomobile";
	
	/**
	 * These are intent extra keys, so the sender and the receiver must use the same constant for a
	 * value to get through.
	 */
	String INTENT_EXTRA_REQUEST_SERVICE = "com.sypiens.extra.REQUEST_SERVICE";
	String INTENT_EXTRA_LOGIN = "com.sypiens.extra.LOGIN";
	String INTENT_EXTRA_PASSWORD = "com.sypiens.extra.PASSWORD";
	String INTENT_EXTRA_CLIENT_ID = "com.sypiens.extra.CLIENT_ID";
	String INTENT_EXTRA_SERVER_ID = "com.sypiens.extra.SERVER_ID";
	String INTENT_EXTRA_INTERVIEW_MEDIA_ID = "com.sypiens.extra.INTERVIEW_MEDIA_ID";
	String INTENT_EXTRA_RESPONSE_STATUS = "com.sypiens.extra.RESPONSE_STATUS";
	String INTENT_EXTRA_QUESTION_ID = "com.sypiens.extra.QUESTION_ID";
	String INTENT_EXTRA_PROGRESS_STATUS = "com.sypiens.extra.PROGRESS_STATUS";
	String INTENT_EXTRA_PROGRESS_LENGTH = "com.sypiens.extra.PROGRESS_LENGTH";
	String INTENT_EXTRA_ENGINE_MEDIA = "com.sypiens.extra.ENGINE_MEDIA";
	String INTENT_EXTRA_SURVEY_MEDIA = "com.sypiens.extra.SURVEY_MEDIA";
	String INTENT_EXTRA_SURVEY_ID = "com.sypiens.extra.SURVEY_ID";
	String INTENT_EXTRA_INTERVIEW_ID = "com.sypiens.extra.INTERVIEW_ID";
	String INTENT_EXTRA_MESSAGES_TO_SEND = "com.sypiens.extra.MESSAGES_TO_SEND";
	String INTENT_EXTRA_MESSAGES_TO_DELETE = "com.sypiens.extra.MESSAGES_TO_DELETE";
	String INTENT_EXTRA_CALL_MESSAGES = "com.sypiens.extra.CALL_MESSAGES";
	String INTENT_EXTRA_TYPE = "com.sypiens.extra.TYPE";
	String INTENT_EXTRA_DATE = "com.sypiens.extra.DATE";
	String INTENT_EXTRA_DIRECTION = "com.sypiens.extra.DIRECTION";
	String INTENT_EXTRA_SOURCE_MENU = "com.sypiens.extra.SOURCE_MENU";
	String INTENT_EXTRA_UPDATE = "com.sypiens.extra.UPDATE";
	/**
	 * Preferences also uses this as a key in the app-data file, and saveUser removes it there.
	 */
	String INTENT_EXTRA_UNIQUE_ID = "com.sypiens.extra.UNIQUE_ID";
	
	/**
	 * Action strings for network broadcasts, covering the start of a request, the response, and
	 * upload and download progress.
	 */
	String INTENT_ACTION_NETWORK_START = "com.sypiens.action.NETWORK_START";
	String INTENT_ACTION_NETWORK_RESPONSE = "com.sypiens.action.NETWORK_RESPONSE";
	String INTENT_ACTION_NETWORK_UPLOAD_PROGRESS = "com.sypiens.action.NETWORK_UPLOAD_PROGRESS";
	String INTENT_ACTION_NETWORK_DOWNLOAD_PROGRESS = "com.sypiens.action.NETWORK_DOWNLOAD_PROGRESS";
	
	/**
	 * Keys for fragment argument bundles.
	 */
	String FRAGMENT_ARG_TITLE = "com.sypiens.arg.TITLE";
	String FRAGMENT_ARG_ID = "com.sypiens.arg.ID";
	String FRAGMENT_ARG_FILE = "com.sypiens.arg.FILE";
	
	// Tags
	String TAG_DIALOG_QUOTA_REACHED = "quotaReached";
	/**
	 * Each tag is a distinct string, so finding a view or dialog by one tag cannot return another.
	 */
	String TAG_DIALOG_LOAD_INTERVIEW = "loadInterview";
	String TAG_DIALOG_CHECK_LOGIN = "checkLogin";
	String TAG_DIALOG_INTERVIEW_FINISHED = "interviewFinished";
	String TAG_DIALOG_INTERVIEW_CANCEL = "interviewCancel";
	String TAG_DIALOG_INTERVIEW_CONFIRM_CANCEL = "interviewConfirmCancel";
	String TAG_DIALOG_LOGIN_ALERT = "loginAlert";
	String TAG_DIALOG_INTERVIEW_ABORDED = "interviewAborded";
	String TAG_DIALOG_INTERVIEW_ERROR = "interviewError";
	String TAG_DIALOG_EXIT_ACCOUNT = "exitAccount";
	String TAG_DIALOG_SEND_IMAGES = "sendImages";
	String TAG_DIALOG_SEND_INTERVIEWS = "sendInterviews";
	String TAG_ACCOUNT = "account";
	String TAG_DIALOG_SETTINGS_LIST = "settingsList";
	String TAG_DIALOG_HELPS_LIST = "helpsList";
	String TAG_DIALOG_DATE_PICKER = "datePicker";
	String TAG_ENGINE_QUESTION = "EngineQuestion";
	String TAG_IN_LIST = "InList";
	String TAG_MESSAGE = "Message";
	
	// Request codes
	int REQUEST_CODE_LOGIN_ALERT = 0;
	/**
	 * All request code values are distinct (0 to 10, plus 998 and 999), which lets a result
	 * handler tell requests apart; any new code must not reuse one of them.
	 */
	int REQUEST_CODE_LOAD_INTERVIEW = 1;
	int REQUEST_CODE_INTERVIEW_CANCEL = 2;
	int REQUEST_CODE_INTERVIEW_FINISHED = 3;
	int REQUEST_CODE_INTERVIEW_ABORDED = 4;
	int REQUEST_CODE_INTERVIEW_ERROR = 5;
	int REQUEST_CODE_QUOTA_REACHED = 6;
	int REQUEST_CODE_DATE_PICKER = 7;
	int REQUEST_CODE_INTERVIEW_CONFIRM_CANCEL = 8;
	int REQUEST_CODE_LIST_PICK = 9;
	int REQUEST_CODE_FILTER = 10;
	int REQUEST_CODE_PHOTO = 999;
	int REQUEST_CODE_MEDIA = 998;
	
	// Lanrolor app features
	String FEATURE_CAN_TAKE_PICTURE = "cantakepicture";
	/**
	 * These feature names are in mixed case, so any code that matches them must use the exact
	 * spelling given here.
	 */
	String FEATURE_CAN_TAKE_AUDIO = "cantakeaudio";
	String FEATURE_CAN_TAKE_VIDEO = "cantakevideo";
	String FEATURE_HAS_GEOLOCATION = "hasgeolocation"; 
	String FEATURE_ISTABLET = "isTablet";
	String FEATURE_ISTABLET_AVAILABLE = "isTabletAvailable";
	String FEATURE_ARRAY_43 = "arrays-4.3";
	
}
