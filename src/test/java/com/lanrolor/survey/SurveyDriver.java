package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrolor.engine.EngineQuestion;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.activities.SurveyActivity;
import com.lanrolor.survey.ui.fragments.CasesFragment;
import com.lanrolor.survey.ui.fragments.questions.QuestionFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opens "Shop survey" from the Surveys tab and drives its screens as a user does, waiting for the engine's thread. */
public abstract class SurveyDriver extends WithServer
{
	protected SurveyActivity activity;
	private Fragment shown;

	/** Syncs twice (the first pass logs in, the second downloads), then taps "Shop survey" on the Surveys tab. */
	protected void openShopSurvey() throws Exception
	{
		sync();
		sync();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView surveys = (ListView) main.findViewById(R.id.list_survey);
		assertEquals(1, surveys.getAdapter().getItemId(0));
		surveys.performItemClick(null, 0, 1);
		Host.app().clearStartedServices();
		activity = Host.openStarted();
		Host.app().clearNextStartedActivities();
	}

	/** Waits for the interview to close: the Cases tab shows again. */
	protected void closed() throws InterruptedException
	{
		for (int i = 0; i < 1000 && !(content() instanceof CasesFragment); i++)
			Thread.sleep(5);
		assertTrue(content() instanceof CasesFragment);
	}

	/** What the survey screen shows: the Cases or Quotas tab, or the question. */
	protected Fragment content()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
	}

	/** The Cases tab's list; row 0 is the header with Add. */
	protected ListView cases()
	{
		return (ListView) content().getView();
	}

	/**
	 * Waits for the engine to show the named question anew, and checks the screen the factory picked for it. The clock
	 * stays put meanwhile: the dim overlay readToNext posts 100 ms after Next must find the old screen gone.
	 */
	protected <T extends QuestionFragment> T question(String name, Class<T> screen) throws InterruptedException
	{
		for (int i = 0; i < 1000; i++) {
			Fragment fragment = content();
			if (fragment != shown && fragment instanceof QuestionFragment && fragment.isResumed()
					&& name.equals(((EngineQuestion) fragment.getArguments().getSerializable("EngineQuestion")).getName())) {
				assertEquals(screen, fragment.getClass());
				shown = fragment;
				return screen.cast(fragment);
			}
			Thread.sleep(5);
		}
		throw new AssertionError(name + " is not shown");
	}

	protected void menu(int item)
	{
		shadowOf(activity).clickMenuItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert on screen, which is then closed. */
	protected static String alert()
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		alert.dismiss();
		return shadowOf(alert).getMessage().toString();
	}

	/** Menu Cancel, then a row of its dialog: 0 Erase, 1 Pause, 2 Appointment, 3 Interrupt. */
	protected void cancel(int choice)
	{
		menu(R.id.menu_cancel);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends View> T view(Fragment screen, int id)
	{
		return (T) screen.getView().findViewById(id);
	}

	protected static EditText field(Fragment screen)
	{
		return view(screen, R.id.field_question_input);
	}
}
