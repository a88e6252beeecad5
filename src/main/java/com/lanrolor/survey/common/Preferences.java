/*
 * Static helpers that read and write app settings in two private SharedPreferences files (mode 0
 * is Context.MODE_PRIVATE). One file maps service names to URLs. The app-data file holds the
 * credentials, client id, sync timestamps, the last message id, the display theme and several
 * on/off flags. Each setter opens the file, writes one key and calls commit(), which writes to
 * disk before it returns, so a following read sees the new value. saveUser runs on an account
 * change: it wipes the locally stored survey data, then stores the new credentials and resets the
 * sync state.
 */
package com.lanrolor.survey.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrolor.engine.ScriptInterpreter;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.PreferenceConstants;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.CaseValue;
import com.lanrolor.survey.objects.Contact;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.InterviewMedia;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.objects.MessageParticipant;
import com.lanrolor.survey.objects.Quota;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.objects.SurveyMedia;

import java.util.List;

/**
 * Implementing the two constant interfaces brings the file names, keys and defaults into scope
 * without qualification.
 */
public class Preferences implements PreferenceConstants, AppConstants {

	/**
	 * URLs go in their own file, keyed by service name, so they are not touched by anything that
	 * edits the app-data file.
	 */
	public static void setServiceUrl(Context context, String serviceName, String serviceUrl) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_SERVICES_URLS, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(serviceName, serviceUrl);

		editor.commit();
	}

	/**
	 * Returns the caller's defaultUrl, not a shared constant, when this service name has never
	 * been stored.
	 */
	public static String getServiceUrl(Context context, String serviceName, String defaultUrl) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_SERVICES_URLS, 0);
		return settings.getString(serviceName, defaultUrl);
	}

	public static String getClientId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getString(CLIENT_ID, CLIENT_ID_DEFAULT);
	}
	
	/**
	 * Uses contains() rather than a value comparison, because getClientId returns
	 * CLIENT_ID_DEFAULT when the key is absent and so cannot show whether an id was ever stored.
	 */
	public static boolean hasClientId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.contains(CLIENT_ID);
	}

	public static void setClientId(Context context, String clientId) {
		setAppDataPrefByKey(context, CLIENT_ID, clientId);
	}

	public static String getUserLogin(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getString(USER_LOGIN, USER_LOGIN_DEFAULT);
	}
	
	public static boolean hasUserLogin(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.contains(USER_LOGIN);
	}

	public static void setUserLogin(Context context, String login) {
		setAppDataPrefByKey(context, USER_LOGIN, login);
	}

	public static String getUserPassword(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getString(USER_PASSWORD, USER_PASSWORD_DEFAULT);
	}
	
	public static boolean hasUserPassword(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.contains(USER_PASSWORD);
	}

	public static void setUserPassword(Context context, String password) {
		setAppDataPrefByKey(context, USER_PASSWORD, password);
	}

	/**
	 * On Android, passing null to putString removes the key, so saveUser calls this with null to
	 * delete entries.
	 */
	public static void setAppDataPrefByKey(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(key, value);

		editor.commit();
	}

	/**
	 * Unlike the typed getters, this has no default and returns null when the key is absent or has
	 * been removed.
	 */
	public static String getAppDataPrefByKey(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getString(key, null);
	}

	/**
	 * A stored 0 reads back the same as an absent key, because LAST_CASES_SYNC_DEFAULT is also 0.
	 */
	public static void setLastCasesSync(Context context, long lastCasesSync) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(LAST_CASES_SYNC, lastCasesSync);

		editor.commit();
	}

	public static long getLastCasesSync(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getLong(LAST_CASES_SYNC, LAST_CASES_SYNC_DEFAULT);
	}

	public static void setLastQuotasSync(Context context, long lastQuotasSync) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(LAST_QUOTAS_SYNC, lastQuotasSync);

		editor.commit();
	}

	public static long getLastQuotasSync(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getLong(LAST_QUOTAS_SYNC, LAST_QUOTAS_SYNC_DEFAULT);
	}

	/**
	 * Writes the same GREATEST_MESSAGE_ID key that getGreatestMessageId reads, so the two act as a
	 * pair despite the different spelling.
	 */
	public static void setGreaterMessageId(Context context, long messageId) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(GREATEST_MESSAGE_ID, messageId);

		editor.commit();
	}

	public static long getGreatestMessageId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getLong(GREATEST_MESSAGE_ID, GREATEST_MESSAGE_ID_DEFAULT);
	}

	public static void setLastMessagesSync(Context context, long lastMessagesSync) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(LAST_MESSAGES_SYNC, lastMessagesSync);

		editor.commit();
	}

	public static long getLastMessagesSync(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getLong(LAST_MESSAGES_SYNC, LAST_MESSAGES_SYNC_DEFAULT);
	}

	public static void setTheme(Context context, int theme) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(THEME, theme);

		editor.commit();
	}

	/**
	 * A stored theme is used whenever one exists; only the fallback depends on the device, with
	 * FontMedium when ScriptInterpreter.isLarge reports true and FontSmall otherwise.
	 */
	public static int getTheme(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		if (ScriptInterpreter.isLarge(context)) {
			return settings.getInt(THEME, THEME_DEFAULT_TABLET);
		} else {
			return settings.getInt(THEME, THEME_DEFAULT);
		}
	}

	public static void setShowInterviewsCount(Context context, boolean showInterviewsCount) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(SHOW_INTERVIEWS_COUNT, showInterviewsCount);

		editor.commit();
	}

	public static boolean getShowInterviewsCount(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getBoolean(SHOW_INTERVIEWS_COUNT, SHOW_INTERVIEWS_COUNT_DEFAULT);
	}

	/**
	 * The parameter and getter spell the name in capitals, but both use the IS_CAMI key, which
	 * defaults to true.
	 */
	public static void setIsCami(Context context, boolean isCAMI) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_CAMI, isCAMI);
		editor.commit();
	}

	public static boolean isCAMI(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getBoolean(IS_CAMI, IS_CAMI_DEFAULT);
	}

	public static void setAutoSync(Context context, boolean autoSync) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AUTO_SYNC, autoSync);
		editor.commit();
	}

	public static boolean getAutoSync(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getBoolean(AUTO_SYNC, AUTO_SYNC_DEFAULT);
	}

	public static void setAllowLogout(Context context, boolean allowLogout) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ALLOW_LOGOUT, allowLogout);
		editor.commit();
	}

	public static boolean getAllowLogout(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFRENCES_APP_DATA, 0);
		return settings.getBoolean(ALLOW_LOGOUT, ALLOW_LOGOUT_DEFAULT);
	}
	
	// Saves the new user and resets all previously stored data
	public static void saveUser(Context context, String login, String password, String clientId) {
		// Delete previous data
		List<Survey> surveys = Survey.getAllSurveys(context);
		// The survey list is read before anything is removed. Each survey's script file is fetched
		// after the survey itself is deleted, so this order depends on getScriptFile still working
		// on that object.
		for(Survey survey : surveys) {
			survey.delete(context);
			survey.getScriptFile(context).delete();
		}
		
		// Each local store is cleared in full here, not filtered by the old user, so no record
		// from the previous account is left behind.
		Interview.deleteAll(context);
		SurveyMedia.deleteAll(context);
		InterviewMedia.deleteAll(context);
		Case.deleteAll(context);
		CaseValue.deleteAll(context);
		Message.deleteAll(context);
		MessageParticipant.deleteAll(context);
		Quota.deleteAll(context);
		Contact.deleteAll(context);
		
		// Set the new user credential
		setUserLogin(context, login);
		// These overwrite the old values, so hasUserLogin, hasUserPassword and hasClientId all
		// return true afterwards.
		setUserPassword(context, password);
		setClientId(context, clientId);
		
		// Cleanup
		setAppDataPrefByKey(context, "isLoginValid", null);
		// A null value removes these keys, so later reads through getAppDataPrefByKey return null.
		setAppDataPrefByKey(context, INTENT_EXTRA_UNIQUE_ID, null);
		// Storing 0 makes these timestamps match their defaults. The greatest message id, theme,
		// show-count, CAMI and logout flags keep their old values.
		setLastCasesSync(context, 0);
		setLastMessagesSync(context,0);
		setLastQuotasSync(context,0);
		setAutoSync(context, true);
	}
}
