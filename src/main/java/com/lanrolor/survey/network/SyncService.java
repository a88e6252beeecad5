/*
 * An IntentService that runs one sync pass per intent on its worker thread and, while auto sync is
 * on, reschedules itself three minutes later. A pass first fetches the services until one fetch
 * succeeds. It then either checks the login, or, once logged in, sends messages, media and
 * interviews and fetches surveys, scripts, missing survey media, cases and quotas. Every request
 * runs synchronously through RequestManager, and toasts are posted to a Handler built with the
 * service, so they show on the main thread. The static flags loginOK and updateServices carry
 * state between passes only while the process lives.
 */
package com.lanrolor.survey.network;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.lanrolor.survey.R;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.JsonConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.InterviewMedia;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.objects.SurveyMedia;
import com.lanrolor.survey.ui.activities.MainActivity;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

public class SyncService extends IntentService implements ServicesConstants, AppConstants, JsonConstants {

	private static final String TAG = SyncService.class.getSimpleName();
	/**
	 * Delay in milliseconds between the end of one alarm setup and the next pass.
	 */
	private static final long AUTO_SYNC_PERIOD = 180000; // 3 MINUTES
	/**
	 * Static, so they survive between intents but reset on process restart; after a restart
	 * loginOK is false and the first pass checks the login again.
	 */
	private static boolean loginOK = false;
	private static boolean updateServices = true;
	private Handler handler = new Handler();

	public SyncService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Exceptions are swallowed here; the next alarm is already set by then, so a failing
			// pass does not stop later ones.
			safeHandle(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void safeHandle(Intent intent) {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Built with the same request code and intent every time, so it matches the alarm set
		// earlier; cancel followed by set keeps at most one pending alarm.
		PendingIntent serviceIntent = PendingIntent.getService(getApplicationContext(), 0, new Intent(this, SyncService.class), 0);
		am.cancel(serviceIntent);

		// Restart the Service again
		if (Preferences.getAutoSync(getApplicationContext())) {
			// ELAPSED_REALTIME does not wake the device, so a pass due while the device sleeps
			// runs when it next wakes.
			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AUTO_SYNC_PERIOD, serviceIntent);
		}

		RequestManager requestManager = RequestManager.getInstance(this.getApplicationContext());

		if (updateServices) {
			final int getServicesStatus = requestManager.doRequest(RequestBuilder.getServices()).status;

			// updateServices is cleared only when this runnable runs on the main thread, so a pass
			// that starts before then fetches the services again.
			handler.post(new Runnable() {
				public void run() {
					int message;
					switch (getServicesStatus) {
					case HttpURLConnection.HTTP_OK:
						updateServices = false;
						break;
					default:
						message = R.string.toast_get_services_failed;
						toastIfInternetConnectionAvailable(message);
						break;
					}
				}
			});

		}

		// A link's unique id comes with REQUEST_SERVICE 1: it is checked even when a login is valid.
		if (!loginOK || TextUtils.isEmpty(Preferences.getAppDataPrefByKey(this, "isLoginValid")) || intent.getIntExtra(INTENT_EXTRA_REQUEST_SERVICE, 0) == SERVICE_CHECK_LOGIN) {
			// A pass that checks the login does no data sync; the sync starts on the next intent
			// after loginOK has become true.
			loginOK = false;
			Request request;
			try {
				request = RequestBuilder.getCheckLogin(getApplicationContext(), Preferences.getUserLogin(this), Preferences.getUserPassword(this), Preferences.getClientId(this), intent.getCharSequenceExtra(INTENT_EXTRA_UNIQUE_ID));
				int loginStatus = doRequestAndToast(requestManager, request);

				if (loginStatus != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "Stopping for cause of server error");
					loginOK = false;
				} else {
					loginOK = true;
					// The stored flag outlives the process, but because loginOK does not, it only
					// matters while loginOK is true.
					Preferences.setAppDataPrefByKey(this, "isLoginValid", "true");
				}

			} catch (JSONException e) {
				if (MainActivity.DEBUG_MODE) {
					BugSenseHandler.sendException(e);
				}
				e.printStackTrace();
			}
		} else {
			try {
				Request request = RequestBuilder.messages(this);
				doRequestAndToast(requestManager, request);
			} catch (JSONException e) {
				if (MainActivity.DEBUG_MODE) {
					BugSenseHandler.sendException(e);
				}
				e.printStackTrace();
			}

			try {
				List<Interview> interviews = Interview.findAllNotSynced(this);

				Log.d(TAG, "Interviews not synced " + interviews.size());

				// An interview is sent only after each of its media returned 200; the first failed
				// media stops the rest, and an interview with no media is sent directly.
				for (Interview interview : interviews) {
					Collection<InterviewMedia> interviewsMedias;
					interviewsMedias = InterviewMedia.getInterviewMediasByInterview(this, interview.getId());
					boolean mediaSent = true;

					for (InterviewMedia interviewMedia : interviewsMedias) {
						Request request = RequestBuilder.sendMedia(this, interviewMedia);
						int status = doRequestAndToast(requestManager, request);
						if (status != HttpURLConnection.HTTP_OK) {
							mediaSent = false;
							break;
						}
					}

					if (!mediaSent) {
						Log.w(TAG, "Some media not sent, not sending the interview " + interview.getId());
					} else {
						// Reload the interview before sending it
						interview = Interview.getById(this, interview.getId());
						Case itemCase = Case.getById(this, interview.getCase());
						Request request = RequestBuilder.sendInterview(this, interview, itemCase);
						doRequestAndToast(requestManager, request);
					}
				}
			} catch (JSONException e) {
				if (MainActivity.DEBUG_MODE) {
					BugSenseHandler.sendException(e);
				}
				e.printStackTrace();
			}

			try {
				Request request = RequestBuilder.getSurveys(this, false);
				doRequestAndToast(requestManager, request);
			} catch (Exception e) {
				if (MainActivity.DEBUG_MODE) {
					BugSenseHandler.sendException(e);
				}
				e.printStackTrace();
			}

			Collection<Survey> surveysToDownload = Survey.getSurveysToDownload(getApplicationContext());

			Request request;
			for (Survey survey : surveysToDownload) {
				try {
					request = RequestBuilder.getScript(getApplicationContext(), survey);
					// Tags the request with the survey id so whoever handles the response can tell
					// which survey the script belongs to.
					request.setId(survey.getId());
					doRequestAndToast(requestManager, request);
				} catch (JSONException e) {
					if (MainActivity.DEBUG_MODE) {
						BugSenseHandler.sendException(e);
					}
					e.printStackTrace();
				}
			}

			Collection<Survey> surveysWithMedia = Survey.getDownloadedSurveysWMTD(getApplicationContext());

			for (Survey surveyWithMedia : surveysWithMedia) {
				List<SurveyMedia> surveyMedias = SurveyMedia.findBySurvey(getApplicationContext(), surveyWithMedia.getId());

				for (SurveyMedia media : surveyMedias) {
					// Media whose file is gone is marked not downloaded and fetched again at three
					// quarters of the screen width, for example 810 pixels on a 1080-pixel screen,
					// with no generic error toast.
					if (!media.getOutputFile().exists()) {
						media.setDownloaded(false);
						media.update(getApplicationContext());

						request = RequestBuilder.getMedia(media, getResources().getDisplayMetrics().widthPixels * 3 / 4, 0);
						doRequestAndToast(requestManager, request, false);
					}

				}
			}

			try {
				request = RequestBuilder.getCases(this);
				doRequestAndToast(requestManager, request);
			} catch (JSONException e) {
				if (MainActivity.DEBUG_MODE) {
					BugSenseHandler.sendException(e);
				}
				e.printStackTrace();
			}

			try {
				request = RequestBuilder.getQuotas(this);
				doRequestAndToast(requestManager, request);
			} catch (JSONException e) {
				if (MainActivity.DEBUG_MODE) {
					BugSenseHandler.sendException(e);
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Display a toast message for a non ok status
	 * 
	 * @param requestManager
	 * @param request
	 * @return the request status
	 */
	private int doRequestAndToast(RequestManager requestManager, Request request) {
		return doRequestAndToast(requestManager, request, true);
	}

	/**
	 * Display a toast message for a non ok status
	 * 
	 * @param requestManager
	 * @param request
	 * @param showToastIfGenericError
	 * @return the request status
	 */
	private int doRequestAndToast(RequestManager requestManager, Request request, final boolean showToastIfGenericError) {

		// Runs the request on the calling worker thread; the status is returned at once while the
		// toasts appear later on the main thread.
		final RequestManager.Result result = requestManager.doRequest(request);
		handler.post(new Runnable() {

			@Override
			public void run() {

				// Print wrong unique Id toast
				int toastIdMessage = 0;

				// Unique-id failures get their own toast, shown before any status toast below.
				switch (result.uniqueIdStatus) {
				
				case UNIQUE_ID_FAILED_DOES_NOT_EXIST:
					toastIdMessage = R.string.toast_service_status_wrong_unique_id_does_not_exist;
					break;
				case UNIQUE_ID_FAILED_USED:
					toastIdMessage = R.string.toast_service_status_wrong_unique_id_used;
					break;
				case UNIQUE_ID_FAILED_EXPIRED:
					toastIdMessage = R.string.toast_service_status_wrong_unique_id_expired;
					break;
				default:
					break;
				}
				
				if (toastIdMessage != 0) {
					Toast.makeText(SyncService.this, toastIdMessage, Toast.LENGTH_LONG).show();
				}
				
				// Print new status toast
				switch (result.status) {
				case HttpURLConnection.HTTP_OK:
					// A 200 whose unique-id status is neither UNIQUE_ID_SUCCESS nor -1 also shows
					// the reconnected toast.
					if (result.uniqueIdStatus != UNIQUE_ID_SUCCESS && result.uniqueIdStatus != -1) {
						Toast.makeText(SyncService.this, R.string.toast_service_status_reconnected, Toast.LENGTH_LONG).show();
					}
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// Shown on a 401 whatever showToastIfGenericError says.
					Toast.makeText(SyncService.this, R.string.toast_service_status_wrong_login, Toast.LENGTH_LONG).show();
					break;
				default:
					if (showToastIfGenericError) {
						toastIfInternetConnectionAvailable(R.string.toast_service_send_interventions_ko);
					}
					break;
				}
			}
		});
		return result.status;
	}

	private void toastIfInternetConnectionAvailable(int message) {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

		try {
			// With no active network, or one neither connected nor connecting, the failure is only
			// logged, so offline syncs do not show toasts.
			if (cm == null || cm.getActiveNetworkInfo() == null || cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
				Log.d(TAG, "Sync issue, because no internet connection available");
			} else {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// Any exception while checking the network or showing the toast is sent as an event
			// instead of being rethrown.
			BugSenseHandler.sendEvent("Handled exception in toastIfInternetConnectionAvailable");
		}

	}

}
