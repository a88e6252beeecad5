/*
 * Builds a ready-to-run Request for each server call. Each builder makes a response Intent tagged
 * with the service code and with whatever ids the response side needs. Most builders then start a
 * JSON body from getBaseQuery's stored credentials and add call-specific fields. The URL comes
 * from Preferences with a default, and the body bytes and try count are set last. The media
 * builders differ: downloads write to a file and size the image through headers, while uploads
 * stream a local file and keep a per-media upload id in the shared PartiallySentPacket map so
 * repeated calls reuse it.
 */
package com.lanrolor.survey.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gcm.GCMRegistrar;
import com.lanrolor.engine.EngineMedia;
import com.lanrolor.engine.EngineSurvey;
import com.lanrolor.survey.common.PartiallySentPacket;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.JsonConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.InterviewMedia;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.objects.MessageParticipant;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.objects.SurveyMedia;
import com.lanrolor.survey.ui.activities.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to build Request.
 */
public class RequestBuilder implements ServicesConstants, AppConstants, JsonConstants
{
	/**
	 * Downloads survey media into the media's output file with a single try, against three for the
	 * EngineMedia overload.
	 */
	public static Request getMedia(SurveyMedia media, int width, int height)
	{
		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_GET_MEDIA);
		responseIntent.putExtra(INTENT_EXTRA_SURVEY_MEDIA, media);


		Request request = new Request(responseIntent, media.getUrl());
		request.setSavedToFile(true, media.getOutputFile());

		// Size headers are sent only when positive. For example, width 320 and height 0 sends just
		// "width: 320" and no height header.
		if (width > 0) request.getHeaders().put("width", String.valueOf(width));
		if (height > 0) request.getHeaders().put("height", String.valueOf(height));

		request.useHeaderRequestId = false;
		request.getHeaders().put("format", "png");
		request.setTryCount(1);
		return request;
	}

	/**
	 * Sends queued and deleted messages in one call along with the last messages sync date.
	 */
	public static Request messages(Context context) throws JSONException {

		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_MESSAGES);

		JSONObject body = getBaseQuery(context);
		body.put(JSON_KEY_LAST_SYNC_DATE, Preferences.getLastMessagesSync(context));

		// Both lists are read once and used for both the intent and the body, so the response side
		// sees exactly the messages that were sent.
		List<Message> messagesToSend = Message.findByStatus(context, Message.STATUS_WAIT_SEND);
		List<Message> messagesToDelete = Message.findByStatus(context, Message.STATUS_DELETED);

		JSONArray jMessagesToSend = new JSONArray();

		JSONArray jMessagesToDelete = new JSONArray();

		responseIntent.putExtra(INTENT_EXTRA_MESSAGES_TO_SEND, (Serializable) messagesToSend.toArray(new Message[0]));
		responseIntent.putExtra(INTENT_EXTRA_MESSAGES_TO_DELETE, (Serializable) messagesToDelete.toArray(new Message[0]));

		// The from and to arrays are attached to jMsg before the participants are added. That
		// still works because the JSONObject keeps a reference to the same arrays. The from array
		// is always left empty.
		for (Message msg : messagesToSend) {
			JSONObject jMsg = msg.toJson();
			JSONArray from = new JSONArray();
			JSONArray to = new JSONArray();
			jMsg.put(JSON_KEY_FROM, from);
			jMsg.put(JSON_KEY_TO, to);
			jMessagesToSend.put(jMsg);

			List<MessageParticipant> participants = MessageParticipant.findByMessageAndDirection(context, msg.getId(), MessageParticipant.DIRECTION_TO);
			for (MessageParticipant participant : participants) {
				to.put(participant.toJson());
			}

		}

		// Deleted messages are sent as their bare JSON, with no participant arrays.
		for (Message msg : messagesToDelete) {
			JSONObject jMsg = msg.toJson();
			jMessagesToDelete.put(jMsg);
		}

		body.put(JSON_KEY_MESSAGES_TO_DELETE, jMessagesToDelete);
		body.put(JSON_KEY_MESSAGES_TO_SEND, jMessagesToSend);

		// Debug output goes through withoutPassword so the stored password from getBaseQuery is
		// not printed.
		if (MainActivity.DEBUG_MODE)
			System.out.println("RequestBuilder.messages() - " + withoutPassword(body));

		String url = Preferences.getServiceUrl(context, SERVICE_MESSAGES_NAME, DEFAULT_URL_MESSAGES);
		Request request = new Request(responseIntent, url);

		request.setBody(body.toString().getBytes());
		request.setTryCount(2);

		return request;
	}

	/**
	 * Case request: stored credentials plus the last cases sync date, with two tries.
	 */
	public static Request getCases(Context context) throws JSONException
	{

		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_GET_CASES);

		JSONObject body = getBaseQuery(context);
		body.put(JSON_KEY_LAST_SYNC_DATE, Preferences.getLastCasesSync(context));

		String url = Preferences.getServiceUrl(context, SERVICE_GET_CASES_NAME, DEFAULT_URL_GET_CASES);
		Request request = new Request(responseIntent, url);


		request.setBody(body.toString().getBytes());
		request.setTryCount(2);

		return request;
	}

	/**
	 * Quota request: same shape as getCases but with the last quotas sync date.
	 */
	public static Request getQuotas(Context context) throws JSONException {
		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_GET_QUOTAS);

		JSONObject body = getBaseQuery(context);

		body.put(JSON_KEY_LAST_SYNC_DATE, Preferences.getLastQuotasSync(context));

		String url = Preferences.getServiceUrl(context, SERVICE_GET_QUOTAS_NAME, DEFAULT_URL_GET_QUOTAS);
		Request request = new Request(responseIntent, url);
		request.setBody(body.toString().getBytes());
		request.setTryCount(2);
		return request;
	}

	/**
	 * Same as the SurveyMedia overload except for the intent extra and three tries.
	 */
	public static Request getMedia(EngineMedia media,int width,int height)
	{
		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_GET_MEDIA);
		responseIntent.putExtra(INTENT_EXTRA_ENGINE_MEDIA, media);


		Request request = new Request(responseIntent, media.getUrl());
		request.setSavedToFile(true, media.getOutputFile());

		if (width > 0) request.getHeaders().put("width", String.valueOf(width));
		if (height > 0) request.getHeaders().put("height", String.valueOf(height));

		request.useHeaderRequestId = false;
		request.getHeaders().put("format", "png");
		request.setTryCount(3);
		return request;
	}

	/**
	 * Return the request to obtain the service URLs
	 */
	public static Request getServices()
	{
		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_GET_SERVICES);
		// The broker URL is fixed rather than looked up. There is no body, the method stays GET,
		// and the app name and version go as query parameters.
		Request request = new Request(responseIntent, BROKER_URL);
		request.getGetParameters().put(PARAMETER_AN, new String[] { APPLICATION_NAME } );
		request.getGetParameters().put(PARAMETER_AV, new String[] { APPLICATION_VERSION } );
		request.setTryCount(2);
		return request;
	}

	/**
	 *  Return the request to checkLogin with server
	 */
	public static Request getCheckLogin(Context context, String userLogin, String userPassword, String clientId,CharSequence uniqueId) throws JSONException
	{
		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_CHECK_LOGIN);
		responseIntent.putExtra(INTENT_EXTRA_LOGIN, userLogin);
		responseIntent.putExtra(INTENT_EXTRA_PASSWORD, userPassword);
		responseIntent.putExtra(INTENT_EXTRA_CLIENT_ID, clientId);

		// Uses the credentials passed in rather than getBaseQuery's stored ones.
		JSONObject body = new JSONObject();

		body.put(JSON_KEY_LOGIN, userLogin);
		body.put(JSON_KEY_PASSWORD, userPassword);
		// Long.parseLong throws the unchecked NumberFormatException, not JSONException, when
		// clientId is null or not numeric, and nothing is built.
		body.put(JSON_KEY_CLIENT_ID, Long.parseLong(clientId));

		// TextUtils.isEmpty is true for null or zero length, so the unique id goes into neither
		// the intent nor the body in those cases.
		if (!TextUtils.isEmpty(uniqueId))
		{
			responseIntent.putExtra(INTENT_EXTRA_UNIQUE_ID, uniqueId);
			body.put(JSON_KEY_UNIQUE_ID, uniqueId);
		}

		String url = Preferences.getServiceUrl(context, SERVICE_CHECK_LOGIN_NAME, DEFAULT_URL_CHECK_LOGIN);
		Request request = new Request(responseIntent, url);
		request.setBody(body.toString().getBytes());
		request.setTryCount(2);

		return request;
	}

	/**
	 *  Return the request to getSurveys from server
	 * @throws Exception
	 */
	public static Request getSurveys(Context context, boolean userRequest) throws Exception
	{
		Intent responseIntent = new Intent();

		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_GET_SURVEYS);

		// getPackageInfo can throw NameNotFoundException, which is why this method declares
		// Exception.
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

		JSONObject body = getBaseQuery(context);
		// For example, versionName "4.0" gives "CC Mobile 4.0 Android".
		body.put(JSON_KEY_APP_VERSION, APPLICATION_NAME + " " + pInfo.versionName + " Android");
		body.put(JSON_KEY_FAVOURITE_LANGUAGE, Locale.getDefault().getLanguage());
		// Engine version 2 is hard-coded here and in getScript.
		body.put(JSON_KEY_ENGINE_VERSION, 2);
		body.put(JSON_KEY_USER_REQUEST, userRequest);
		body.put(JSON_KEY_TOKEN, GCMRegistrar.getRegistrationId(context));

		if (MainActivity.DEBUG_MODE)
			System.out.println("RequestBuilder.getSurveys() - " + withoutPassword(body));

		String url = Preferences.getServiceUrl(context, SERVICE_GET_SURVEYS_NAME, DEFAULT_URL_GET_SURVEYS);
		Request request = new Request(responseIntent, url);
		request.setBody(body.toString().getBytes());
		request.setTryCount(2);
		return request;
	}

	/** Return the request to obtain script
	 * @param   survey to obtain script from
	 */
	public static Request getScript(Context context, EngineSurvey survey) throws JSONException
	{
		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_GET_SCRIPT);
		// The survey id travels in the intent so the response can be matched to its survey.
		responseIntent.putExtra(INTENT_EXTRA_SURVEY_ID, survey.getId());

		JSONObject body = getBaseQuery(context);
		body.put(JSON_KEY_SURVEY_ID, survey.getId());
		body.put(JSON_KEY_SURVEY_VERSION, survey.getVersion());
		body.put(JSON_KEY_ENGINE_VERSION, 2);

		String url = Preferences.getServiceUrl(context, SERVICE_GET_SCRIPT_NAME, DEFAULT_URL_GET_SCRIPT);
		Request request = new Request(responseIntent, url);

		request.setBody(body.toString().getBytes());
		request.setTryCount(2);
		return request;
	}

	/**
	 *  Return the request to send the interview
	 *  @param   interview to send
	 *  @param  associatedCase associated case
	 */
	public static Request sendInterview(Context context, Interview interview, Case associatedCase) throws JSONException
	{

		// Case choice: if the survey is found and is not CAMI, the passed case is kept, or a
		// placeholder with server id -2 is used when it is null. If the survey is missing or is
		// CAMI, the passed case is always replaced by a placeholder with server id -1. For
		// example, a CAMI survey with a real case sends caseId -1.
		Case itemCase = associatedCase;

		Survey interviewSurvey = Survey.getById(context, interview.getSurveyId());

		if (interviewSurvey != null && !interviewSurvey.isCAMI()) {
			if (itemCase == null)
				itemCase = new Case(-1, interview.getSurveyId(), -2, "-000000002", 0, 0, "", null, false);
		} else {
			itemCase = new Case(-1, interview.getSurveyId(), -1, "-000000001", 0, 0, "", null, false);
		}

		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_SEND_INTERVIEW);
		responseIntent.putExtra(INTENT_EXTRA_INTERVIEW_ID, interview.getId());
		// The chosen case's server id goes into both the intent and the body's caseId, so the two
		// always agree.
		responseIntent.putExtra(INTENT_EXTRA_SERVER_ID, itemCase.getServerId());

		JSONObject body = getBaseQuery(context);
		body.put(JSON_KEY_SURVEY_ID, interview.getSurveyId());
		body.put(JSON_KEY_SURVEY_VERSION, interview.getSurveyVersion());
		body.put("timeZone",interview.getTimeZone());
		body.put("startTime",interview.getStartTime());
		body.put("endTime",interview.getEndTime());
		body.put("answers",interview.getAnswers());
		body.put("caseId",itemCase.getServerId());
		body.put(JSON_KEY_COMPLETED,interview.isCompleted());
		body.put(JSON_KEY_INTERVIEW_ID,interview.getServerId());
		body.put(JSON_KEY_CALL_DATE, itemCase.getCallDate());

		JSONObject properties = new JSONObject();

		if(interview.getDeviceId() != null)
			properties.put("deviceId",interview.getDeviceId());

		// Location is added only when both coordinates are non-zero. A fix with latitude or
		// longitude exactly 0 drops all four location fields, altitude and precision included.
		if (interview.getLatitude()!=0 && interview.getLongitude()!=0)
		{
			properties.put(JSON_KEY_LOCATION_LATITUDE,interview.getLatitude());
			properties.put(JSON_KEY_LOCATION_LONGITUDE,interview.getLongitude());
			properties.put(JSON_KEY_LOCATION_ALTITUDE,interview.getAltitude());
			properties.put(JSON_KEY_LOCATION_PRECISION,interview.getPrecision());
		}

		// properties is always sent, as an empty object when there is no device id and no
		// location.
		body.put("properties",properties);

		if (MainActivity.DEBUG_MODE)
			System.out.println("RequestBuilder.sendInterview() - " + withoutPassword(body));

		String url = Preferences.getServiceUrl(context, SERVICE_SEND_INTERVIEW_NAME, DEFAULT_URL_SEND_INTERVIEW);
		Request request = new Request(responseIntent, url);
		request.setBody(body.toString().getBytes());
		request.setTryCount(2);
		return request;
	}

	/**
	 *  Return the request to send media file step by step
	 * @param   media interview associate
	 */
	public static Request sendMedia(Context context, InterviewMedia media) {
		// The interview, question and media ids go into the intent so the upload's response can be
		// matched to its local media row.
		Intent responseIntent = new Intent();
		responseIntent.putExtra(INTENT_EXTRA_REQUEST_SERVICE, SERVICE_STORE_MEDIA);
		responseIntent.putExtra(INTENT_EXTRA_INTERVIEW_ID, media.getInterview());
		responseIntent.putExtra(INTENT_EXTRA_QUESTION_ID, media.getQuestion());
		responseIntent.putExtra(INTENT_EXTRA_INTERVIEW_MEDIA_ID, media.getId());

		InputStream inputStream = null;

		try {
			if (media.getPath().startsWith("content")) {

				inputStream = context.getContentResolver().openInputStream(Uri.parse(media.getPath()));

			} else if (media.getPath().startsWith("file")) {

				File fileForInputStream = new File(Uri.parse(media.getPath()).getPath());

				inputStream = new FileInputStream(fileForInputStream);
			} else {

				File fileForInputStream = new File(media.getPath());

				inputStream = new FileInputStream(fileForInputStream);
			}

		} catch (Exception e) {
			if (MainActivity.DEBUG_MODE)
				BugSenseHandler.sendException(e);

			// Any failure to open becomes an empty stream, so the request is still returned, with
			// content length 0, instead of throwing.
			inputStream = new ByteArrayInputStream(new byte[0]);
		}

		String format = "JPEG";

		// Audio or video maps to 3GPP and zip to ZIP. Any other type, null included, stays JPEG,
		// because "audio".equals(null) is false.
		if ("audio".equals(media.getType()) || "video".equals(media.getType())) {
			format = "3GPP";
		} else if ("zip".equals(media.getType())) {
			format = "ZIP";
		}

		// The map is keyed by the media id as a string. The first call stores a new entry with 0
		// sent packets and the current time in milliseconds as its server id. Later calls for the
		// same media reuse that id, so repeated uploads carry the same id parameter.
		PartiallySentPacket psp = PartiallySentPacket.getPartiallySentPackets().get(String.valueOf(media.getId()));
		Long uniqueId = -1L;

		if (psp == null) {
			uniqueId = System.currentTimeMillis();
			psp = new PartiallySentPacket();
			psp.sentPackets = 0;
			psp.uniqueServerId = uniqueId;
			PartiallySentPacket.getPartiallySentPackets().put(String.valueOf(media.getId()), psp);
		} else
			uniqueId = psp.uniqueServerId;

		String url = Preferences.getServiceUrl(context, SERVICE_STORE_MEDIA_NAME, DEFAULT_URL_STORE_MEDIA);
		Request request = new Request(responseIntent, url);

		// The method is POST with format and id in the query string. The payload comes from the
		// stream, not from a body array.
		request.setMethod("POST");
		request.putGetParameter("format", new String[] { format });
		request.putGetParameter(PARAMETER_ID, new String[] { String.valueOf(uniqueId) });

		request.setNeedPackets(true);
		// setInputStream also sets the content length from the stream's available() count.
		request.setInputStream(inputStream);
		request.setTryCount(5);
		// The request's unique id is the local media id, separate from the server id sent in the
		// query.
		request.setUniqueId(media.getId());

		return request;
	}

	/**
	 *  Build base request to connect to server
	 * @throws JSONException
	 */
	private static JSONObject getBaseQuery(Context context) throws JSONException
	{
		JSONObject query = new JSONObject();

		// Login, password and client id are read from Preferences. A non-numeric stored client id
		// makes parseLong throw in every builder that calls this.
		query.put(JSON_KEY_LOGIN, Preferences.getUserLogin(context));
		query.put(JSON_KEY_PASSWORD, Preferences.getUserPassword(context));
		query.put(JSON_KEY_CLIENT_ID, Long.parseLong(Preferences.getClientId(context)));

		return query;
	}

	/**
	 *  Copy of the query without the password, for debug output
	 * @throws JSONException
	 */
	private static JSONObject withoutPassword(JSONObject query) throws JSONException
	{
		// The copy is made by reparsing the text, so removing the password leaves the body being
		// sent untouched.
		JSONObject copy = new JSONObject(query.toString());
		copy.remove(JSON_KEY_PASSWORD);
		return copy;
	}
}
