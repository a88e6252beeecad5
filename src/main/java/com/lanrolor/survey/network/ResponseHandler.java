/*
 * Turns the body of a finished HTTP request into local state. parseResponse reads which service
 * the request intent was for and hands the body to one process method. Each of these parses the
 * server's JSON, or for the service list a pipe-separated string, and writes surveys, scripts,
 * media, cases, quotas, messages, login data or service URLs into the database and preferences.
 * Each maps the server's own result code onto an HTTP status (OK kept, invalid credentials to 401,
 * other codes to 204, exceptions to 500) and wraps it in a Result.
 */
package com.lanrolor.survey.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.lanrolor.engine.EngineMedia;
import com.lanrolor.engine.ScriptInterpreter;
import com.lanrolor.survey.common.Database;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.JsonConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.network.RequestManager.Result;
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
import com.lanrolor.survey.ui.activities.MainActivity;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the constants interfaces so service ids, JSON keys and intent extra names are usable
 * here without qualification.
 */
public class ResponseHandler implements ServicesConstants, AppConstants, JsonConstants {

	private static final String TAG = ResponseHandler.class.getSimpleName();

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ResponseHandler instance;

	private Context context;

	private ResponseHandler(Context context) {
		this.context = context;
	}

	/**
	 * Returns the shared handler after replacing its context with the one passed in, so every
	 * later database and preference call uses the most recent caller's context.
	 */
	public static ResponseHandler getInstance(Context context) {
		if (instance == null)
			instance = new ResponseHandler(context);

		instance.context = context;

		return instance;
	}

	/**
	 * Determine which response to parse
	 * 
	 * @param response
	 * @return success
	 */
	public Result parseResponse(int responseCode, byte[] response, Intent intent) {

		// check if the login is still valid
		if (intent.getIntExtra(INTENT_EXTRA_REQUEST_SERVICE, -1) != SERVICE_CHECK_LOGIN
				&& intent.getIntExtra(INTENT_EXTRA_REQUEST_SERVICE, -1) != SERVICE_GET_SERVICES) {
			// Every service except the login check and the service-list fetch requires a non-empty
			// "isLoginValid" app preference; when it is missing or empty the method throws instead
			// of returning a Result, so callers must handle that RuntimeException.
			String isLoginValid = Preferences.getAppDataPrefByKey(context, "isLoginValid");
			if (TextUtils.isEmpty(isLoginValid))
				throw new RuntimeException("Login changed");
		}

		// Only HTTP 200 bodies are parsed; any other code, and any service id with no case below,
		// comes back as a Result carrying the original code unchanged.
		if (responseCode == HttpsURLConnection.HTTP_OK) {
			
			if(MainActivity.DEBUG_MODE)
				System.out.println("ResponseHandler.parseResponse() - "+response.length);
			
			// The default of -1 matches no case, so a request without a service extra falls
			// through to the plain Result at the end.
			int service = intent.getIntExtra(INTENT_EXTRA_REQUEST_SERVICE, -1);
			switch (service) {
			case SERVICE_GET_SERVICES:
				return processGetServices(responseCode, response, intent);
			case SERVICE_CHECK_LOGIN:
				return processCheckLogin(responseCode, response, intent);
			case SERVICE_GET_SURVEYS:
				return processGetSurveys(responseCode, response, intent);
			case SERVICE_GET_SCRIPT:
				return processGetScript(responseCode, response, intent);
			case SERVICE_SEND_INTERVIEW:
				return processSendInterview(responseCode, response, intent);
			case SERVICE_GET_MEDIA:
				return processGetMedia(responseCode, response, intent);
			case SERVICE_STORE_MEDIA:
				return processStoreMedia(responseCode, response, intent);
			case SERVICE_GET_CASES:
				return processGetCases(responseCode, response, intent);
			case SERVICE_MESSAGES:
				return processMessages(responseCode, response, intent);
			case SERVICE_GET_QUOTAS:
				return processGetQuotas(responseCode, response, intent);
			}
		}
		return new Result(responseCode);
	}

	/**
	 * Applies a quota sync: removes quotas the server reports deleted, then inserts or updates
	 * every listed quota inside one database transaction.
	 */
	private Result processGetQuotas(int responseCode, byte[] response, Intent intent) {
		try {
			JSONObject jsonResponse = new JSONObject(new String(response));

			if(MainActivity.DEBUG_MODE)
				System.out.println("ResponseHandler.processGetQuotas() - "+jsonResponse);
			
			int code = jsonResponse.getInt(JSON_KEY_CODE);

			switch (code) {
			case JSON_SERVICE_OK:
				// The server's sync timestamp is saved as soon as the code is OK, before any quota
				// is deleted or written.
				long lastSyncDate = jsonResponse.getLong(JSON_KEY_LAST_SYNC_DATE);
				Preferences.setLastQuotasSync(context, lastSyncDate);

				// clean deleted quotas
				JSONArray jsonDeletedQuotas = jsonResponse.getJSONArray(JSON_KEY_DELETED_QUOTAS);
				// Deletions are matched on the pair of server id and survey id; entries with no
				// local row are ignored.
				for (int i = 0; i < jsonDeletedQuotas.length(); i++) {
					JSONObject jsonQuota = jsonDeletedQuotas.getJSONObject(i);
					long serverId = jsonQuota.getLong("id");
					long surveyId = jsonQuota.getLong(JSON_KEY_SURVEY_ID);

					Quota quota = Quota.getByServerIdAndSurveyId(context, serverId, surveyId);
					if (quota != null)
						quota.delete(context);
				}

				// insert/update quotas
				Database.getInstance(context).beginTransaction();
				JSONArray jsonQuotas = jsonResponse.getJSONArray(JSON_KEY_QUOTAS);
				for (int i = 0; i < jsonQuotas.length(); i++) {
					JSONObject jsonQuota = jsonQuotas.getJSONObject(i);
					long serverId = jsonQuota.getLong("id");
					long surveyId = jsonQuota.getLong(JSON_KEY_SURVEY_ID);
					long stratumId = jsonQuota.getLong(JSON_KEY_STRATUM_ID);
					// The criterion question array is stored as its JSON text, not as separate
					// rows.
					JSONArray criterionQuestions = jsonQuota.getJSONArray(JSON_KEY_QUESTIONS);
					String criterionScript = jsonQuota.getString(JSON_KEY_CRITERION_SCRIPT);
					// The opt getters give 0 or an empty string for a missing key, while the get
					// calls above throw and send the whole batch to the catch block.
					long totalFrequency = jsonQuota.optLong(JSON_KEY_TOTAL_FREQUENCY);
					long totalQuota = jsonQuota.optLong(JSON_KEY_TOTAL_QUOTA);
					int totalQuotaStatus = jsonQuota.optInt(JSON_KEY_TOTAL_QUOTA_STATUS);
					long userFrequency = jsonQuota.optLong(JSON_KEY_USER_FREQUENCY);
					long userQuota = jsonQuota.optLong(JSON_KEY_USER_QUOTA);
					int userQuotaStatus = jsonQuota.optInt(JSON_KEY_USER_QUOTA_STATUS);
					String label = jsonQuota.optString(JSON_KEY_LABEL);
					Quota quota = new Quota(-1, serverId, stratumId, surveyId, criterionQuestions.toString(),
							criterionScript, totalFrequency, totalQuota, totalQuotaStatus, userFrequency, userQuota,
							userQuotaStatus, label);
					
					// An existing quota keeps its local id so update rewrites that row; an unknown
					// one keeps the -1 id it was built with and is inserted.
					Quota dbQuota = Quota.getByServerIdAndSurveyId(context, serverId, surveyId);
					if (dbQuota != null) {
						quota.setId(dbQuota.getId());
						quota.update(context);
					} else {
						quota.insert(context);
					}
				}
				Database.getInstance(context).commitTransaction();
				break;
			case JSON_INVALID_CREDENTIALS:
				// The server's invalid-credentials code is reported to the caller as 401.
				responseCode = HttpsURLConnection.HTTP_UNAUTHORIZED;
				break;
			default:
				// Any other server code is reported as 204.
				responseCode = HttpsURLConnection.HTTP_NO_CONTENT;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A parse or database error rolls back the open transaction and the request is
			// reported as 500.
			Database.getInstance(context).rollbackTransaction();
			responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}

		return new Result(responseCode);
	}

	/**
	 * Stores newly received messages with their sender, receivers and any unknown contacts, then
	 * marks the messages this request carried as sent.
	 */
	private Result processMessages(int responseCode, byte[] response, Intent intent) {
		try {
			JSONObject jsonResponse = new JSONObject(new String(response));
			
			if(MainActivity.DEBUG_MODE)
				System.out.println("ResponseHandler.processMessages() - "+jsonResponse);

			int code = jsonResponse.getInt(JSON_KEY_CODE);
			switch (code) {

			case JSON_SERVICE_OK: {

				long lastSyncDate = jsonResponse.getLong(JSON_KEY_LAST_SYNC_DATE);
				// The sync timestamp is saved before the messages are parsed.
				Preferences.setLastMessagesSync(context, lastSyncDate);

				Database.getInstance(context).beginTransaction();

				JSONArray jsonMessages = jsonResponse.getJSONArray(JSON_KEY_MESSAGES);
				for (int i = 0; i < jsonMessages.length(); i++) {
					JSONObject jsonMessage = jsonMessages.getJSONObject(i);
					long id = jsonMessage.getLong("id");
					String subject = jsonMessage.getString("subject");
					String body = jsonMessage.getString("body");

					// A message id already stored locally is skipped together with its
					// participants, so a repeated sync adds no duplicates.
					if (Message.getById(context, id) == null) {
						Message message = new Message(id, subject, body, Message.STATUS_RECEIVED);
						message.insert(context);

						// insert the sender
						{
							JSONObject jsonFrom = jsonMessage.getJSONObject(JSON_KEY_FROM);
							long userId = jsonFrom.getLong(JSON_KEY_USER_ID);
							long contextId = jsonFrom.getLong(JSON_KEY_CONTEXT_ID);
							String displayName = jsonFrom.getString(JSON_KEY_DISPLAY_NAME);
							// The sender is linked to the message by its id with DIRECTION_FROM.
							MessageParticipant sender = new MessageParticipant(userId, displayName, contextId, id, MessageParticipant.DIRECTION_FROM);
							sender.insert(context);
							
							// A contact is created only when its user id is unseen; an existing
							// contact keeps its stored display name.
							if(Contact.getById(context, userId) == null) {
								Contact contact = new Contact(userId, displayName, contextId);
								contact.insert(context);
							}
						}

						// insert receivers
						{
							// Each receiver is stored with DIRECTION_TO and gets the same contact
							// check as the sender.
							JSONArray jsonReceivers = jsonMessage.getJSONArray(JSON_KEY_TO);
							for (int j = 0; j < jsonReceivers.length(); j++) {
								JSONObject jsonReceiver = jsonReceivers.getJSONObject(j);
								long userId = jsonReceiver.getLong(JSON_KEY_USER_ID);
								long contextId = jsonReceiver.getLong(JSON_KEY_CONTEXT_ID);
								String displayName = jsonReceiver.getString(JSON_KEY_DISPLAY_NAME);
								MessageParticipant receiver = new MessageParticipant(userId, displayName, contextId, id, MessageParticipant.DIRECTION_TO);
								receiver.insert(context);
								
								if(Contact.getById(context, userId) == null) {
									Contact contact = new Contact(userId, displayName, contextId);
									contact.insert(context);
								}
							}
						}
					}
				}

				// Received messages are committed before any sent message is touched.
				Database.getInstance(context).commitTransaction();

				// update sent messages
				Message[] messagesToSend = (Message[]) intent.getSerializableExtra(INTENT_EXTRA_MESSAGES_TO_SEND);
				// The messages attached to the request intent are marked sent only after the
				// server answered OK; these updates run outside the transaction.
				for (Message messageToSend : messagesToSend) {
					messageToSend.setStatus(Message.STATUS_SENT);
					messageToSend.update(context);
				}
			}
				break;
			case JSON_INVALID_CREDENTIALS:
				responseCode = HttpsURLConnection.HTTP_UNAUTHORIZED;
				break;
			default:
				responseCode = HttpsURLConnection.HTTP_NO_CONTENT;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Database.getInstance(context).rollbackTransaction();
			responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}

		return new Result(responseCode);
	}

	/**
	 * Applies a case sync: inserts or updates each listed case and replaces its values, then
	 * deletes cases the server reports removed.
	 */
	private Result processGetCases(int responseCode, byte[] response, Intent intent) {
		try {
			JSONObject jsonResponse = new JSONObject(new String(response));
			if(MainActivity.DEBUG_MODE)
				System.out.println("ResponseHandler.processGetCases() - "+jsonResponse);
				
			int code = jsonResponse.getInt(JSON_KEY_CODE);

			switch (code) {
			case JSON_SERVICE_OK: {
				long lastSyncDate = jsonResponse.getLong(JSON_KEY_LAST_SYNC_DATE);
				Preferences.setLastCasesSync(context, lastSyncDate);

				JSONArray jsonCases = jsonResponse.getJSONArray(JSON_KEY_CASES);
				for (int i = 0; i < jsonCases.length(); i++) {
					JSONObject jsonCase = jsonCases.getJSONObject(i);
					int surveyId = jsonCase.getInt(JSON_KEY_SURVEY_ID);
					String phone = jsonCase.getString(JSON_KEY_PHONE);
					int callCount = jsonCase.getInt(JSON_KEY_CALL_COUNT);
					long callDate = jsonCase.getLong(JSON_KEY_CALL_DATE);
					// Cases are matched on server id and survey id, both read as ints.
					int serverId = jsonCase.getInt("id");
					String lanrolorId = jsonCase.getString(JSON_KEY_LANROLOR_ID);

					Case dbCase = Case.getByServerIdAndSurveyId(context, serverId, surveyId);
					
					// insert/update case
					if (dbCase != null) {
						// A known case is updated in place, keeping its local id and values row
						// link.
						dbCase.setCallCount(callCount);
						dbCase.setCallDate(callDate);
						dbCase.setCallPhone(phone);
						dbCase.setLanrolorId(lanrolorId);
						dbCase.update(context);
					} else {
						// A new case starts with local id -1, and null and false for the last two
						// constructor arguments, before insert.
						dbCase = new Case(-1, surveyId, serverId, lanrolorId, callDate, callCount, phone, null, false);
						dbCase.insert(context);
					}

					// replace case values
					if (dbCase.getId() > -1) {
						// Old values are deleted before the transaction starts; only the insertion
						// of the new values runs inside it.
						CaseValue.deleteByCase(context, dbCase.getId());
						Database.getInstance(context).beginTransaction();
						JSONArray jsonCaseValues = jsonCase.getJSONArray(JSON_KEY_CASE_VALUES);
						for (int j = 0; j < jsonCaseValues.length(); j++) {
							JSONObject jsonCaseValue = jsonCaseValues.getJSONObject(j);
							String questionId = jsonCaseValue.getString(JSON_KEY_QUESTION_ID);
							// The answers array is stored as its JSON text; a missing display name
							// becomes an empty string.
							JSONArray jsonAnswers = jsonCaseValue.getJSONArray("answers");
							String displayName = jsonCaseValue.optString(JSON_KEY_DISPLAY_NAME);
							// insert
							CaseValue caseValue = new CaseValue(-1, dbCase.getId(), questionId, jsonAnswers
									.toString(), displayName);
							caseValue.insert(context);
						}
						Database.getInstance(context).commitTransaction();
					}
				}
				
				//clean deleted cases
				JSONArray jsonDeletedCases = jsonResponse.getJSONArray(JSON_KEY_DELETED_CASES);
				for (int i = 0; i < jsonDeletedCases.length(); i++) {
					JSONObject jsonCase = jsonDeletedCases.getJSONObject(i);
					int surveyId = jsonCase.getInt(JSON_KEY_SURVEY_ID);
					int serverId = jsonCase.getInt("id");
					
					Case dbCase = Case.getByServerIdAndSurveyId(context, serverId, surveyId);
					if(dbCase != null) {
						// A deleted case's values are removed before the case row itself.
						CaseValue.deleteByCase(context, dbCase.getId());
						dbCase.delete(context);
					}
				}
			}
				break;
			case JSON_INVALID_CREDENTIALS:
				responseCode = HttpsURLConnection.HTTP_UNAUTHORIZED;
				break;
			default:
				responseCode = HttpsURLConnection.HTTP_NO_CONTENT;
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			Database.getInstance(context).rollbackTransaction();
			responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}

		return new Result(responseCode);
	}

	/**
	 * Reads no body: marks the survey media carried in the intent as downloaded and returns the
	 * code it was given.
	 */
	private Result processGetMedia(int responseCode, byte[] response, Intent intent) {
		SurveyMedia surveyMedia = (SurveyMedia) intent.getSerializableExtra(INTENT_EXTRA_SURVEY_MEDIA);
		if (surveyMedia != null) {
			surveyMedia.setDownloaded(true);
			surveyMedia.update(context);
		}

		return new Result(responseCode);
	}

	/**
	 * Linear search returning the first answer whose question id equals the one given, or null; an
	 * entry without a question id key throws JSONException.
	 */
	private JSONObject getJsonAnswer(JSONArray jsonAnswers, String questionId) throws JSONException {
		for (int i = 0; i < jsonAnswers.length(); i++) {
			JSONObject jsonObject = jsonAnswers.getJSONObject(i);
			String tmpQuestionId = jsonObject.getString(JSON_KEY_QUESTION_ID);
			if (tmpQuestionId.equals(questionId)) {
				return jsonObject;
			}
		}
		return null;
	}

	/**
	 * After a media upload, points the matching interview answer at the stored medium on the
	 * server and drops the local media record.
	 */
	private Result processStoreMedia(int responseCode, byte[] response, Intent intent) {
		try {
			JSONObject jsonResponse = new JSONObject(new String(response));

			int code = jsonResponse.getInt(JSON_KEY_CODE);
			// Missing extras default to id 0 and a null question id; a null id matches no answer,
			// giving 500.
			long interviewId = intent.getLongExtra(INTENT_EXTRA_INTERVIEW_ID, 0);
			long interviewMediaId = intent.getLongExtra(INTENT_EXTRA_INTERVIEW_MEDIA_ID, 0);
			String questionId = intent.getStringExtra(INTENT_EXTRA_QUESTION_ID);

			Interview interview = Interview.getById(context, interviewId);
			InterviewMedia interviewMedia = InterviewMedia.getInterviewMediaById(context, interviewMediaId);
			// Both the interview and the media row must still exist; otherwise the result is 500
			// whatever the server said.
			if (interview != null && interviewMedia != null) {
				JSONArray jsonAnswers = interview.getAnswers();
				JSONObject jsonAnswer = getJsonAnswer(jsonAnswers, questionId);
				if (jsonAnswer != null) {
					// The server code is examined only once the answer is found.
					switch (code) {
					case JSON_SERVICE_OK:
						long imageId = jsonResponse.getLong("id");

						// point the answer to the stored medium on the server
						Uri.Builder uriBuilder = Uri.parse(Preferences.getServiceUrl(context, SERVICE_GET_MEDIUM_NAME, "http://mobile.example/media/medium") + String.valueOf(imageId))
								.buildUpon();

						// The answer's "values" is replaced by a one-element array holding the
						// medium URL: the configured or default medium service address followed by
						// the returned id, e.g. id 42 appends "42".
						JSONArray values = new JSONArray();
						values.put(uriBuilder.build().toString());
						jsonAnswer.put("values", values);
						interview.update(context);
						// The local media record is removed only after the interview has been
						// updated.
						interviewMedia.delete(context);
						break;

					// Any other server code, including invalid credentials, is reported as 500
					// here, not 401.
					default: // error uploading interviewMedia
						responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
						break;
					}
				} else {
					responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
				}
			} else {
				responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}

		return new Result(responseCode);
	}

	/**
	 * Stores each service name and URL from the broker reply as a preference.
	 */
	private Result processGetServices(int responseCode, byte[] response, Intent intent) {
		try {
			// the broker answers with "|"-separated name/url pairs after a leading field
			String brokerResponse = new String(response, "ISO-8859-1");
			if (brokerResponse.length() > 0) {
				String[] splittedResponse = brokerResponse.split("\\|");
				// Field 0 is skipped and pairs start at index 1, e.g. "x|a|u1|b|u2" stores a as u1
				// and b as u2; a final name with no URL after it is ignored. An empty body stores
				// nothing.
				for (int i = 1; i < splittedResponse.length - 1; i = i + 2) {
					String name = splittedResponse[i];
					String url = splittedResponse[i + 1];
					Preferences.setServiceUrl(context, name, url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}
		return new Result(responseCode);
	}

	/**
	 * After an interview upload, deletes a completed interview with its case and values, or
	 * records the server ids for an incomplete one.
	 */
	private Result processSendInterview(int responseCode, byte[] response, Intent intent) {

		try {
			// parse response values
			JSONObject jsonResponse = new JSONObject(new String(response));
			
			if(MainActivity.DEBUG_MODE)
				System.out.println("ResponseHandler.processSendInterview() - "+jsonResponse);
			
			int code = jsonResponse.getInt(JSON_KEY_CODE);

			switch (code) {
			case JSON_SERVICE_OK:

				long localInterviewId = intent.getLongExtra(INTENT_EXTRA_INTERVIEW_ID, 0);
				Interview localInterview = Interview.getById(context, localInterviewId);
				if (localInterview != null) {

					// A completed interview is removed locally; an incomplete one is kept and
					// marked synced.
					if (localInterview.isCompleted()) {
						// delete completed interview
						
						localInterview.delete(context);

						//delete associated case
						Case surveyCase = Case.getById(context, localInterview.getCase());
						if(surveyCase!=null) {
							surveyCase.delete(context);
							
							//delete case values
							List<CaseValue> caseValues = CaseValue.findByCase(context, surveyCase.getId());
							for(CaseValue caseValue : caseValues) {
								caseValue.delete(context);
							}
						}
					} else {
						// When the server sends no caseId, -1 is written as the case's server id.
						long caseId = jsonResponse.optLong("caseId", -1);
						
						// The interview id is required; a missing key throws and the request is
						// reported as 500.
						long interviewId = jsonResponse.getLong(JSON_KEY_INTERVIEW_ID);
						localInterview.setServerId(interviewId);
						localInterview.setIsSynced(true);
						localInterview.update(context);
						
						Case itemCase = Case.getById(context, localInterview.getCase());
						itemCase.setServerId(caseId);
						itemCase.update(context);
					}
				} else {
					// An OK reply for an interview no longer stored locally is reported as 500.
					responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
				}
				
				break;
			case JSON_INVALID_CREDENTIALS:
				responseCode = HttpsURLConnection.HTTP_UNAUTHORIZED;
				break;
			default:
				responseCode = HttpsURLConnection.HTTP_NO_CONTENT;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}

		return new Result(responseCode);
	}

	/**
	 * Streams the script reply with Jackson, saves the decoded script to the survey's file when
	 * its size matches, and rebuilds the survey's media list from it.
	 */
	private Result processGetScript(int responseCode, byte[] response, Intent intent) {
		try {
			JsonFactory jsonFactory = new JsonFactory();
			JsonParser jsonParser = jsonFactory.createParser(response);
			// Stays -1 if no code field is seen, which falls to the default case and gives 204.
			int code = -1;
			byte[] byteScript = null;
			// Scanning stops at the first END_OBJECT token, so code and script are read only when
			// they appear before any nested object closes.
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jsonParser.getCurrentName();
				if (JSON_KEY_CODE.equals(fieldName)) {
					jsonParser.nextToken();
					code = jsonParser.getIntValue();
				} else if (JSON_KEY_SCRIPT.equals(fieldName)) {
					jsonParser.nextToken();
					// getBinaryValue decodes the base64 script text into raw bytes.
					byteScript = jsonParser.getBinaryValue();
				}
			}

			switch (code) {
			case JSON_SERVICE_OK:
				long surveyId = intent.getLongExtra(INTENT_EXTRA_SURVEY_ID, 0);
				Survey survey = Survey.getById(context, surveyId);
				if (survey != null) {
					// The script is accepted only when its decoded length equals the size from the
					// survey list, e.g. size 2048 needs exactly 2048 bytes; otherwise the script
					// is cleared and the survey flagged for another download.
					if (byteScript.length == survey.getSize()) {
						System.out.println("ResponseHandler.processGetScript() - saving script file to disk");
						try (FileOutputStream fos = new FileOutputStream(survey.getScriptFile(context, false))) {
							fos.write(byteScript);
							// The file descriptor is synced so the bytes reach storage before the
							// survey is marked as downloaded.
							fos.getFD().sync();
						}
						survey.setToDownload(false);

						// clean the old media in case we are downloading updated copy of the survey
						SurveyMedia.deleteBySurvey(context, surveyId);

						// parse the new media
						HashSet<EngineMedia> medias = ScriptInterpreter.getMedias(context, survey);
						for (EngineMedia media : medias) {
							SurveyMedia sMedia = new SurveyMedia(-1, surveyId, media.getUrl(), media.getFilename(),
									media.getOutputFile().exists());
							sMedia.insert(context);
						}
					} else {
						survey.setScript(null);
						survey.setToDownload(true);
					}
					survey.update(context);
				} else {
					// A survey no longer stored locally still counts as success.
					responseCode = HttpsURLConnection.HTTP_OK;
				}

				break;
			case JSON_INVALID_CREDENTIALS:
				responseCode = HttpsURLConnection.HTTP_UNAUTHORIZED;
				break;
			default:
				responseCode = HttpsURLConnection.HTTP_NO_CONTENT;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}

		if (MainActivity.DEBUG_MODE)
			System.out.println("ResponseHandler.processGetScript() done");

		return new Result(responseCode);
	}

	/**
	 * Syncs the survey list: stores account flags, inserts new surveys, updates ones whose version
	 * changed and deletes local ones the server no longer lists.
	 */
	private Result processGetSurveys(int responseCode, byte[] response, Intent intent) {

		try {
			JSONObject jsonResponse = new JSONObject(new String(response));

			int code = jsonResponse.getInt(JSON_KEY_CODE);
			// Read before the code check, so a reply without this flag is reported as 500 even for
			// an error code.
			boolean isCAMI = jsonResponse.getBoolean(JSON_KEY_IS_CAMI);

			switch (code) {
			case JSON_SERVICE_OK:
				JSONArray jsonSurveys = jsonResponse.getJSONArray(JSON_KEY_SURVEYS);
				
				Preferences.setIsCami(context, isCAMI);
				
				boolean autoSync = true;
				// Auto sync and logout permission default to true only when the key is absent; a
				// present non-boolean value reads as false.
				if(jsonResponse.opt(JSON_KEY_AUTO_SYNC) != null) {
					autoSync = jsonResponse.optBoolean(JSON_KEY_AUTO_SYNC);
				}
				Preferences.setAutoSync(context, autoSync);
				
				boolean allowLogout = true;
				if(jsonResponse.opt(JSON_KEY_ALLOW_LOGOUT) != null) {
					allowLogout = jsonResponse.optBoolean(JSON_KEY_ALLOW_LOGOUT);
				}
				Preferences.setAllowLogout(context, allowLogout);
				
				// Both tables are keyed by survey id; the local one also gains newly inserted
				// surveys.
				Hashtable<Long, Survey> remoteSurveyVersions = new Hashtable<Long, Survey>();
				Hashtable<Long, Survey> localSurveyVersions = new Hashtable<Long, Survey>();
				
				//put the local surveys in the hashtable
				List<Survey> localSurveys = Survey.getAllSurveys(context);
				for (int j = 0; j < localSurveys.size(); j++) {
					Survey localSurvey = localSurveys.get(j);
					localSurveyVersions.put(localSurvey.getId(), localSurvey);
				}

				for (int i = 0; i < jsonSurveys.length(); i++) {
					JSONObject jsonSurvey = jsonSurveys.getJSONObject(i);
					Long id = jsonSurvey.getLong("id");
					String version = jsonSurvey.getString("version");
					String title = jsonSurvey.getString(JSON_KEY_NAME);
					
					int size = jsonSurvey.getInt(JSON_KEY_SIZE);
					// Surveys may create cases unless the server says otherwise.
					boolean canCreateCase = jsonSurvey.optBoolean(JSON_KEY_CAN_CREATE_CASE, true);
					
					boolean hasAutoNext = false;
					boolean hasBackButton = true;
					boolean allowManualAppointments = true;
					boolean sendLocation = false;
					boolean sendDeviceId = false;
					boolean isCamiSurvey = isCAMI;
					int maxNumberOfInterviews = -1;
					String interruptLabel = null;
					boolean hideGlobalQuota = false;
					
					// Without a properties object the defaults above are kept; with one, each
					// missing property takes the same default, except that interruptLabel becomes
					// an empty string instead of null.
					JSONObject jsonProperties = jsonSurvey.optJSONObject("properties");
					if(jsonProperties != null) {
						hasAutoNext = jsonProperties.optBoolean("hasAutoNext", false);
						hasBackButton = jsonProperties.optBoolean("hasBackButton", true);
						allowManualAppointments = jsonProperties.optBoolean("allowManualAppointments", true);
						sendLocation = jsonProperties.optBoolean("sendLocation", false);
						sendDeviceId = jsonProperties.optBoolean("sendDeviceId", false);
						// A per-survey flag overrides the account-wide one read above.
						isCamiSurvey = jsonProperties.optBoolean(JSON_KEY_IS_CAMI, isCAMI);
						maxNumberOfInterviews = jsonProperties.optInt("maxNumberOfInterviews", -1);
						interruptLabel = jsonProperties.optString("interruptLabel");
						hideGlobalQuota = jsonProperties.optBoolean("hideGlobalQuota", hideGlobalQuota);
						
					}
					
					Survey remoteSurvey = new Survey(id, title, version, true, null, 0, size, hasAutoNext, hasBackButton, allowManualAppointments, sendDeviceId, sendLocation, canCreateCase, isCamiSurvey, maxNumberOfInterviews, 0);
					remoteSurvey.interruptLabel = interruptLabel;
					remoteSurvey.hideGlobalQuota = hideGlobalQuota;
					remoteSurvey.properties = jsonProperties;
					remoteSurveyVersions.put(id, remoteSurvey);
							
					//find new surveys available
					if (localSurveyVersions.containsKey(id) == false) {
						localSurveyVersions.put(id, remoteSurvey);
						remoteSurvey.insert(context);
					}
				}

				//verify which surveys are updates, deleted, or unchanged
				for (int j = 0; j < localSurveys.size(); j++) {
					Survey localSurvey = localSurveys.get(j);
					if(remoteSurveyVersions.containsKey(localSurvey.getId())) {
						//check for updates
						Survey remoteSurvey = remoteSurveyVersions.get(localSurvey.getId());
						if(remoteSurvey.getVersion().equals(localSurvey.getVersion()) == false) {
							remoteSurvey.update(context);
						}
					}
					else {
						//survey was deleted
						localSurvey.delete(context);
						
						//delete associated quotas
						Quota.deleteBySurveyId(context, localSurvey.getId());
					}
				}

				break;
			case JSON_INVALID_CREDENTIALS:
				responseCode = HttpsURLConnection.HTTP_UNAUTHORIZED;
				break;
			default:
				responseCode = HttpsURLConnection.HTTP_NO_CONTENT;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}

		return new Result(responseCode);
	}

	/**
	 * Checks the login reply and, on unique-id success, stores the returned credentials and the
	 * requested unique id.
	 */
	private Result processCheckLogin(int responseCode, byte[] response, Intent intent) {
		// Returned as -1 when the reply has no status or cannot be parsed.
		int uniqueIdStatus = -1;
		try {
			JSONObject jsonResponse = new JSONObject(new String(response));
			int code = jsonResponse.getInt(JSON_KEY_CODE);
			uniqueIdStatus = jsonResponse.optInt(JSON_KEY_UNIQUE_ID_STATUS, -1);
			
			switch (code) {
			case JSON_SERVICE_OK:				
				if (uniqueIdStatus != -1) {
					// Only UNIQUE_ID_SUCCESS saves the login, password and client id from the
					// reply, plus the unique id from the intent stored under the extra's own key
					// name.
					if (uniqueIdStatus == UNIQUE_ID_SUCCESS) { 
						// login success
						Preferences.saveUser(context, jsonResponse.getString(JSON_KEY_LOGIN),
								jsonResponse.getString(JSON_KEY_PASSWORD), jsonResponse.getString(JSON_KEY_CLIENT_ID));
						String uniqueId = intent.getStringExtra(INTENT_EXTRA_UNIQUE_ID);
						Preferences.setAppDataPrefByKey(context, INTENT_EXTRA_UNIQUE_ID, uniqueId);
					} else {
						// A rejected unique id is only logged; the code stays 200 and the caller
						// sees the rejection through the status returned in the Result.
						Log.e(TAG, "UniqueId authentication rejected " + uniqueIdStatus);
					}
				}
				break;
			case JSON_INVALID_CREDENTIALS:
				responseCode = HttpsURLConnection.HTTP_UNAUTHORIZED;
				break;
			default:
				responseCode = HttpsURLConnection.HTTP_NO_CONTENT;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseCode = HttpsURLConnection.HTTP_INTERNAL_ERROR;
		}

		return new Result(responseCode, uniqueIdStatus);
	}

}
