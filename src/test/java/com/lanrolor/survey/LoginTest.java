/*
 * Exercises logging in from the account screen against the WithServer test server, and logging in
 * from a link that opens the splash screen. A refused login leaves the stored user and the unsent
 * interview as they were. An accepted one stores the user, wipes surveys and unsent interviews,
 * closes the screen and starts a sync. validate confirms the data-loss warning and then polls for
 * the check's toast, since the check ends off the main thread; the rotation test relies on that
 * result still reaching the recreated screen.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.activities.OtherActivity;
import com.lanrolor.survey.ui.activities.SplashActivity;
import com.lanrolor.survey.ui.fragments.others.AccountFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithServer
{
	/**
	 * The application context that Preferences and the stored objects are read through.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void accountLoginChecksTheUserThenWipesStoresAndSyncs() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Running the services and syncing logs in the default user first. One finished but unsent
		// interview is then added so that validate meets the loss warning.
		Host.runServices();
		sync();
		SyncTest.finishedInterviewWithPhoto(app, 100);

		AccountFragment account = openAccount(main);
		OtherActivity other = (OtherActivity) account.getActivity();

		// A refused login stores nothing, keeps the unsent interview and leaves the screen open.
		assertEquals("Login failed.", validate(account, "paul", "wrong", "82", false));
		assertFalse(Preferences.hasUserLogin(app));
		assertEquals(1, Interview.findAllNotSynced(app).size());
		assertFalse(other.isFinishing());

		// Started services are cleared so that the next one peeked can only be the sync started by
		// the accepted login.
		Host.app().clearStartedServices();
		assertEquals("Login succeeded.", validate(account, "paul", "paul2024", "82", false));
		assertEquals("paul", Preferences.getUserLogin(app));
		assertEquals("paul2024", Preferences.getUserPassword(app));
		assertEquals("82", Preferences.getClientId(app));
		// An accepted login drops every survey and every unsent interview before the new user
		// syncs.
		assertTrue(Survey.getAllSurveys(app).isEmpty() && Interview.findAllNotSynced(app).isEmpty());
		assertTrue(other.isFinishing());
		assertEquals(SyncService.class.getName(), Host.app().peekNextStartedService().getComponent().getClassName());

		// the started sync logs paul in, the next one brings his survey and his case alone
		Host.runServices();
		sync();
		assertEquals(1, Survey.getAllSurveys(app).size());
		assertEquals("000001003", Case.findBySurvey(app, 1).get(0).getLanrolorId());

		// paul's server forbids logout: the account screen is locked
		View locked = openAccount(main).getView();
		assertEquals(View.VISIBLE, locked.findViewById(R.id.no_logout).getVisibility());
		// When logout is forbidden, both the login field and the validate button are disabled.
		assertFalse(locked.findViewById(R.id.edit_login).isEnabled() || locked.findViewById(R.id.button_validate).isEnabled());
	}

	@Test
	public void aCheckThatEndsAfterTheScreenIsRotatedStillLogsInAndClosesTheScreen() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.runServices();
		sync();
		SyncTest.finishedInterviewWithPhoto(app, 100);
		AccountFragment account = openAccount(main);
		// The check's result must still log in and close the screen after the activity has been
		// recreated mid-check.
		assertEquals("Login succeeded.", validate(account, "paul", "paul2024", "82", true));
		assertEquals("paul", Preferences.getUserLogin(app));
		assertTrue(account.getActivity().isFinishing());
	}

	/** Main menu Settings, then the item Account. */
	private static AccountFragment openAccount(MainActivity main) throws Exception
	{
		// The settings screen opens in a started OtherActivity, and its list row 1 must read
		// "Account".
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		OtherActivity other = Host.openStarted();
		ListView settings = ((ListFragment) other.getSupportFragmentManager().findFragmentByTag("settingsList")).getListView();
		assertEquals("Account", ((TextView) settings.getChildAt(1)).getText().toString());
		settings.performItemClick(settings.getChildAt(1), 1, 1);
		// Idling commits the transaction that puts the account fragment on, so it can be found by
		// its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return (AccountFragment) other.getSupportFragmentManager().findFragmentByTag("account");
	}

	/** Types the account, validates, confirms the warning of the unsent interview (then rotates the screen if asked) and waits for the check's toast. */
	private static String validate(AccountFragment account, String login, String password, String clientId, boolean rotate) throws Exception
	{
		((EditText) account.getView().findViewById(R.id.edit_login)).setText(login);
		((EditText) account.getView().findViewById(R.id.edit_password)).setText(password);
		((EditText) account.getView().findViewById(R.id.edit_client_id)).setText(clientId);
		account.getView().findViewById(R.id.button_validate).performClick();
		// The warning dialog appears through the looper, so it is idled before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1 interview will be lost", shadowOf(warning).getTitle().toString());
		// The toast count is taken before confirming so the loop below waits for a new toast, not
		// an old one.
		int toasts = ShadowToast.shownToastCount();
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		if (rotate)
			account.getActivity().recreate();
		// Polls at most 200 times 50 ms, about 10 seconds, idling the main looper each time so
		// that the check's posted result can run.
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The progress dialog of the check must be dismissed once the toast has shown.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Checking login…", shadowOf((ProgressDialog) progress).getMessage().toString());
		assertFalse(progress.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void linkLogsInTheUserOfItsUniqueId() throws Exception
	{
		sync(); // the app has logged in as its default user
		// The host part of the link is passed to the started service as the unique id, and running
		// it logs in that id's user and stores the id.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.LANROLOR_SCHEME + "://welcome-paul"))).setup();
		assertEquals("welcome-paul", Host.app().peekNextStartedService().getStringExtra("com.sypiens.extra.UNIQUE_ID"));
		Host.runServices();
		assertEquals("paul", Preferences.getUserLogin(app));
		assertEquals("paul2024", Preferences.getUserPassword(app));
		assertEquals("82", Preferences.getClientId(app));
		assertEquals("welcome-paul", Preferences.getAppDataPrefByKey(app, "com.sypiens.extra.UNIQUE_ID"));
	}

	@Test
	public void expiredLinkGivesItsToastAndOtherSchemesAreRefused() throws Exception
	{
		// An expired link only shows its toast: no user and no unique id are stored.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.LANROLOR_SCHEME + "://old-link"))).setup();
		Host.runServices();
		assertTrue(ShadowToast.showedToast("This login link has expired."));
		assertFalse(Preferences.hasUserLogin(app));
		assertNull(Preferences.getAppDataPrefByKey(app, "com.sypiens.extra.UNIQUE_ID"));

		// A link with any other scheme makes the splash screen's setup throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://welcome-paul"))).setup());
	}
}
