/*
 * Delivers a push intent to GCMIntentService by hand and checks what it sets off. It sends a
 * package-limited "message" broadcast and starts SyncService. Given a title, it also posts one
 * notification whose content intent opens ShowMessageActivity with the title and text.
 * Notifications appear only after the main looper is idled, so each test idles before counting
 * them.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.ui.activities.ShowMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message: the notification, the screen it opens, and the sync it starts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	@Test
	public void pushShowsANotificationThatOpensTheMessageAndStartsASync() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// The push carries its title and text as intent extras under "title" and "message".
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Reminder").putExtra("message", "Send your interviews today");
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		// The broadcast is limited to the app's own package.
		assertEquals("message", Host.app().getBroadcastIntents().get(0).getAction());
		assertEquals(app.getPackageName(), Host.app().getBroadcastIntents().get(0).getPackage());
		assertEquals(SyncService.class.getName(), Host.app().getNextStartedService().getComponent().getClassName());
		// The notification is posted through the main looper, so it is idled before the manager is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Reminder", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Sending the content intent opens ShowMessageActivity with the title and the text as its
		// content view.
		notification.contentIntent.send();
		ShowMessageActivity shown = Host.openStarted();
		assertEquals("Reminder", shown.getTitle().toString());
		assertEquals("Send your interviews today", ((TextView) shadowOf(shown).getContentView()).getText().toString());
	}

	@Test
	public void pushWithoutATitleShowsNoNotificationButStillSyncs() throws Exception
	{
		// A push with no title posts no notification but still starts a sync.
		Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "No title")).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertEquals(SyncService.class.getName(), Host.app().getNextStartedService().getComponent().getClassName());
	}
}
