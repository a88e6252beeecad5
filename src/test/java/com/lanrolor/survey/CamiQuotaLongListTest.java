/*
 * Drives the app's screens end to end under Robolectric against the server of WithServer. download
 * syncs and opens the main screen, open taps a survey and takes the SurveyActivity it started, and
 * question, choose, type and next act on the question fragment in R.id.frame_content. The script
 * runs on a thread named ScriptThread, so every step ends with settle, which joins that thread and
 * idles the main looper until neither has work left. completedElsewhere posts finished interviews
 * straight to the server before the download, so the downloaded quotas already count them. message
 * reads the latest alert's text for comparison with string resources.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrolor.engine.EngineQuestion;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.engine.longtable.EngineQuery;
import com.lanrolor.survey.adapters.EngineQueryFilter;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.activities.SurveyActivity;
import com.lanrolor.survey.ui.fragments.questions.QuestionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

/**
 * Jobs 12-14 on the stand-in server's surveys: survey 2 "Store visit" (CAMI, at most 2 interviews, a STORE list
 * from files/stores.sqlite) and survey 1 "Shop survey" (quota 101 "Women" stops, lblStartINTQT in its script).
 */
@RunWith(RobolectricTestRunner.class)
public class CamiQuotaLongListTest extends WithServer
{
	/** In a new process (see WithServer) no interview is going on. */
	@Test
	public void camiSurveyStartsOrResumesAtOnceAndAtItsMaximumAnAlertClosesIt() throws Exception
	{
		// Store 1 is chosen, then the cancel menu's alert item 1 leaves the interview paused at
		// FRUIT.
		MainActivity main = download();
		SurveyActivity screen = open(main, 2);
		choose(screen, "STORE", 1);
		shadowOf(question(screen, "FRUIT").getActivity()).clickMenuItem(R.id.menu_cancel);
		settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Pause and save
		settle();
		assertTrue(screen.isFinishing());

		// Opening the survey again goes straight back to the paused interview at FRUIT, with STORE
		// still answered 1, and answering it completes the first interview.
		screen = open(main, 2);
		choose(screen, "FRUIT", 2);
		assertEquals("1", ScriptAction.getInstance().getAnswer("STORE").getValue());
		assertTrue(screen.isFinishing());
		// A second interview runs from STORE to the end, using up the survey's maximum of two.
		screen = open(main, 2);
		choose(screen, "STORE", 3);
		choose(screen, "FRUIT", 1);

		screen = open(main, 2);
		// A third open shows the limit alert instead of a question, and the screen stays until its
		// OK button is tapped.
		assertEquals(screen.getString(R.string.lbl_limite_msg), message());
		assertFalse(screen.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void fullQuotaJumpsToItsLabelOrEndsTheInterviewAndAReachedWarningQuotaLetsItGoOn() throws Exception
	{
		for (int i = 0; i < 3; i++)
			completedElsewhere(1, "GENDER", "2"); // quota 101 "Women": this interviewer's 3 of 3, status 2
		completedElsewhere(2, "STORE", "1"); // quota 201: 1 of 1, status 1
		completedElsewhere(2, "STORE", "2"); // quota 202: 1 of 1, status 2
		// Downloaded only after the posts, so the quota counts include them.
		MainActivity main = download();

		SurveyActivity screen = open(main, 1);
		// button_add starts a new interview of survey 1; CHAP1 needs only next.
		screen.findViewById(R.id.button_add).performClick();
		next(question(screen, "CHAP1"));
		type(screen, "NAME", "Anne");
		type(screen, "EMAIL", "anne@example.com");
		type(screen, "AGE", "30");
		// Row 2 falls in quota 101, already at 3 of 3, so the quota alert shows.
		choose(screen, "GENDER", 2);
		assertEquals(screen.getString(R.string.dialog_quota_reached_text), message());
		// the script thread has shown the next question by the time the redirect comes; the jump follows it
		if (shown(screen).equals("SHOPS"))
			next(question(screen, "SHOPS"));
		// Whether or not SHOPS came first, the interview lands on QFULL.
		question(screen, "QFULL");

		// Store 1 is in quota 201, full at status 1: a warning shows, the interview goes on to
		// FRUIT and then finishes.
		screen = open(main, 2);
		choose(screen, "STORE", 1);
		assertEquals(screen.getString(R.string.text_quota_reached), message());
		choose(screen, "FRUIT", 1);
		assertEquals(screen.getString(R.string.dialog_interview_finished_text), message());

		// Store 2 is in quota 202, full at status 2: FRUIT may already be on screen before the
		// stop, and the interview ends with the quota alert and a closed screen.
		screen = open(main, 2);
		choose(screen, "STORE", 2);
		if (shown(screen).equals("FRUIT"))
			choose(screen, "FRUIT", 1);
		assertEquals(screen.getString(R.string.dialog_quota_reached_text), message());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void queryListShowsTheRowsNarrowsBySearchAndFilterAndTheChosenRowIsTheAnswer() throws Exception
	{
		SurveyActivity screen = open(download(), 2);
		View store = question(screen, "STORE").getView();
		ListView rows = (ListView) store.findViewById(R.id.question_list);
		TextView count = (TextView) store.findViewById(R.id.item_count);
		// The count shows the eight stores; row 0 of the list is its header, so row 1 is the first
		// store, with each column in its own child as "column: value".
		assertEquals("8 items", count.getText().toString());
		ViewGroup first = (ViewGroup) rows.getAdapter().getView(1, null, rows);
		assertEquals("name: Corner Market", ((TextView) first.getChildAt(0)).getText().toString());
		assertEquals("city: Paris", ((TextView) first.getChildAt(1)).getText().toString());
		// a cursor of the search or of the advanced filter closes the database it opened
		Bundle lyon = new Bundle();
		lyon.putString("city", "Lyon");
		EngineQueryFilter query = new EngineQueryFilter(((EngineQuestion) question(screen, "STORE").getArguments().getSerializable("EngineQuestion")).queryDestination);
		// One cursor comes from search text and one from a column-to-value bundle; both must find
		// the two Lyon stores.
		for (Cursor cursor : new Cursor[] { query.runQuery("Lyon"), query.runQuery(lyon) }) {
			// A CursorWrapper is unwrapped to reach the SQLiteCursor and so the database it
			// opened.
			SQLiteDatabase database = ((SQLiteCursor) (cursor instanceof CursorWrapper ? ((CursorWrapper) cursor).getWrappedCursor() : cursor)).getDatabase();
			assertEquals(2, cursor.getCount());
			cursor.close();
			assertFalse(database.isOpen());
		}

		((EditText) store.findViewById(R.id.field_question_search)).setText("Lyon");
		// Waits for 3 rows, the two matching stores plus the header row.
		for (int i = 0; i < 200 && rows.getCount() != 3; i++) { // the list filters on its own thread
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("2 items", count.getText().toString());

		// The advanced filter dialog has one field per column, found by its tag; name Hill
		// together with city Lyon leaves one store.
		store.findViewById(R.id.advanced_filter).performClick();
		settle();
		View filter = ((DialogFragment) question(screen, "STORE").getChildFragmentManager().findFragmentByTag("advanced_filter")).getView();
		((EditText) filter.findViewWithTag("name")).setText("Hill");
		((EditText) filter.findViewWithTag("city")).setText("Lyon");
		filter.findViewById(R.id.button1).performClick();
		settle();
		assertEquals("1 items", count.getText().toString());

		// In the filtered list row 1 is that store, whose id 5 becomes the STORE answer.
		choose(screen, "STORE", 1);
		assertEquals("5", ScriptAction.getInstance().getAnswer("STORE").getValue());
		choose(screen, "FRUIT", 1);
	}

	@Test
	public void queryWithNoRowsGivesTheListItsColumns() throws Exception
	{
		open(download(), 2);
		ScriptAction script = ScriptAction.getInstance();
		// Query 11 selects a city with no stores, so executeQuery returns no rows.
		script.executeCommand("createQuery(11,1,\"SELECT _id,name,city FROM stores WHERE city='Nowhere'\")");
		script.executeCommand("addDestinationQuestion(11,\"STORE\",-1,F,\": \")");
		script.executeCommand("executeQuery(11)");
		// Even with no rows the list gets the query's columns, with _id left out.
		EngineQuery.Destination list = script.questions.get("STORE").queryDestination;
		assertEquals(11, list.query.queryId);
		assertEquals(Arrays.asList("name", "city"), list.columns);
	}

	/** Two sync passes: the first logs in, the second brings surveys, scripts, media, cases and quotas. */
	private static MainActivity download() throws Exception
	{
		sync();
		sync();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** A tap on the survey in the Surveys tab. */
	private static SurveyActivity open(MainActivity main, long surveyId) throws Exception
	{
		ListView surveys = (ListView) main.findViewById(R.id.list_survey);
		// Clicks the row whose item id is the survey id, since list positions need not follow ids.
		for (int position = 0; position < surveys.getCount(); position++)
			if (surveys.getItemIdAtPosition(position) == surveyId)
				surveys.performItemClick(surveys.getChildAt(position), position, surveyId);
		SurveyActivity screen = Host.openStarted();
		settle();
		return screen;
	}

	/** An interview this interviewer completed on another device: its SendInterview request to the server. */
	private void completedElsewhere(long surveyId, String question, String value) throws Exception
	{
		// Proxy.NO_PROXY keeps the request off any system-wide proxy.
		HttpURLConnection connection = (HttpURLConnection) new URL("http", server.host(), server.port(),
				"/survey/services/mobile/SendInterview").openConnection(Proxy.NO_PROXY);
		connection.setDoOutput(true);
		connection.getOutputStream().write(("{\"login\":\"demo\",\"password\":\"demo\",\"clientId\":81,\"interviewId\":-1,\"completed\":true,"
				+ "\"surveyId\":" + surveyId + ",\"answers\":[{\"questionId\":\"" + question + "\",\"values\":[\"" + value + "\"]}]}").getBytes("UTF-8"));
		// A 200 response confirms that the server took the interview.
		assertEquals(200, connection.getResponseCode());
	}

	/** Lets the script thread reach its stop, then the main looper run what it posted, until both are still. */
	private static void settle() throws InterruptedException
	{
		// Up to 20 rounds. Each found ScriptThread is waited on for up to 5 seconds, and a round
		// that finds none still idles the main looper once before returning.
		for (int round = 0; round < 20; round++) { // each round waits for one run of the script thread
			boolean running = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().equals("ScriptThread")) {
					thread.join(5000);
					running = true;
				}
			// Runs on every round, so whatever a just-joined script thread posted runs before the
			// next check.
			shadowOf(Looper.getMainLooper()).idle();
			if (!running)
				return;
		}
	}

	private static String shown(SurveyActivity screen) throws InterruptedException
	{
		settle();
		// The question on screen is the fragment in frame_content, with its EngineQuestion in the
		// arguments.
		QuestionFragment fragment = (QuestionFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame_content);
		return ((EngineQuestion) fragment.getArguments().getSerializable("EngineQuestion")).getName();
	}

	private static QuestionFragment question(SurveyActivity screen, String name) throws InterruptedException
	{
		// Fails unless the named question is the one on screen.
		assertEquals(name, shown(screen));
		return (QuestionFragment) screen.getSupportFragmentManager().findFragmentById(R.id.frame_content);
	}

	private static void next(QuestionFragment question) throws InterruptedException
	{
		shadowOf(question.getActivity()).clickMenuItem(R.id.menu_next);
		settle();
	}

	private static void type(SurveyActivity screen, String name, String text) throws InterruptedException
	{
		QuestionFragment question = question(screen, name);
		((EditText) question.getView().findViewById(R.id.field_question_input)).setText(text);
		next(question);
	}

	/** Taps a row of a single choice list (row 0 is its header) and goes on. */
	private static void choose(SurveyActivity screen, String name, int row) throws InterruptedException
	{
		QuestionFragment question = question(screen, name);
		ListView rows = (ListView) question.getView().findViewById(R.id.question_list);
		// Passes the row's own view and item id, as a tap would.
		rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
		next(question);
	}

	private static String message()
	{
		// The latest alert, whichever dialog raised it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
