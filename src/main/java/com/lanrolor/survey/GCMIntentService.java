/*
 * Handles push messages from GCM; registration, unregistration and errors are only printed in
 * debug mode. Each incoming message intent is rebroadcast in order to the app's receivers for
 * action "message", and then a SyncService run is started. NotificationMessageReceiver is one such
 * receiver. It turns the intent's title and message extras into a notification that opens
 * ShowMessageActivity with the same two extras.
 */
package com.lanrolor.survey;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.activities.ShowMessageActivity;

public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] { "YOUR_GCM_SENDER_ID" };
	}

	@Override
	protected void onError(Context context, String errorId) {
		if (MainActivity.DEBUG_MODE) {
			System.out.println("GCMIntentService.onError() - " + errorId);
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The received intent is reused with action "message" and no component, kept to this app's
		// own receivers for that action.
		intent.setAction("message");
		intent.setComponent(null);
		intent.setPackage(getPackageName());

		if (MainActivity.DEBUG_MODE) {
			Log.d("GCMBaseIntentService", "message received " + intent.getStringExtra("message"));
		}

		// An ordered broadcast lets one of the app's receivers abort it before later ones see it.
		sendOrderedBroadcast(intent, null);

		// This runs for every message, whatever its extras. sendOrderedBroadcast returns at once,
		// so the sync does not wait for the receivers.
		startService(new Intent(this, SyncService.class));
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		if (MainActivity.DEBUG_MODE) {
			System.out.println("GCMIntentService.onRegistered() - " + regId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		if (MainActivity.DEBUG_MODE) {
			System.out.println("GCMIntentService.onUnregistered() - " + regId);
		}
	}

	public final static class NotificationMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");

			// A notification is posted only when both extras are present; otherwise the intent is
			// ignored.
			if (title != null && message != null) {
				// Time-based id, also used as the PendingIntent request code
				int notificationId = (int) System.currentTimeMillis();
				Intent notificationIntent = new Intent(context, ShowMessageActivity.class);
				notificationIntent.putExtra("title", title);
				notificationIntent.putExtra("message", message);

				// SINGLE_TOP hands the intent to a ShowMessageActivity already on top instead of
				// stacking a second copy.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				// A distinct request code makes a separate PendingIntent per notification, so
				// FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one still
				// showing. The exception is two notifications whose ids come from the same
				// millisecond.
				PendingIntent contentIntent = PendingIntent.getActivity(
						context,
						notificationId,
						notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder b = new NotificationCompat.Builder(context);
				b.setSmallIcon(R.drawable.ic_launcher_lanrolor);
				b.setContentIntent(contentIntent);
				b.setContentText(message);
				b.setContentTitle(title);
				// Tapping the notification dismisses it.
				b.setAutoCancel(true);
				b.setTicker(message);

				// Collapsed, the notification shows one line; expanded, it shows the whole
				// message.
				NotificationCompat.BigTextStyle large = new NotificationCompat.BigTextStyle();
				large.bigText(message);

				b.setStyle(large);

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The same id is reused here, so a later notify with an equal id would replace
				// this notification.
				notificationManager.notify(notificationId, b.build());
			}

		}
	}
}
