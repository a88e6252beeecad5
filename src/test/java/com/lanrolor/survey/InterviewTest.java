/*
 * Walks the shop survey's interview through its real screens under Robolectric and checks what
 * ends up stored. Each test opens the survey, starts or reopens a case, and answers question
 * screens through their widgets. It moves between screens with the menu helpers inherited from
 * SurveyDriver. Afterwards it reads back the Case, the Interview, its media rows, counters and
 * quotas. The walks depend on the question order set by the shop survey's script, so reordering
 * questions there breaks the expected screens and stored strings.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.InterviewMedia;
import com.lanrolor.survey.objects.Quota;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.ui.fragments.questions.*;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterviewTest extends SurveyDriver
{
	/** The answers stored for the interview of the case: question=values, in their order. */
	private String answers(Case caze) throws Exception
	{
		// Loads the case's interview from storage; its answers are a JSON array of objects, each
		// with a questionId and a values array.
		JSONArray answers = Interview.getByCaseId(activity, caze.getId()).getAnswers();
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < answers.length(); i++)
			all.add(answers.getJSONObject(i).getString("questionId") + "=" + answers.getJSONObject(i).getJSONArray("values").join(",").replace("\"", "").replace("\\/", "/"));
		// List.toString gives the "[a, b, ...]" shape that the assertions spell out in full.
		return all.toString();
	}

	/** On a large screen (grids are grouped) of a device with a camera and mounted storage. */
	@Test
	@Config(qualifiers = "large")
	public void anInterviewWalksEveryQuestionScreenAndIsStoredWithItsMediaWhenFinished() throws Exception
	{
		// Mounted storage, one camera, and an activity that resolves ACTION_IMAGE_CAPTURE are all
		// set up so that the photo question can start a capture later in the walk.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		openShopSurvey();
		// The add button on the survey screen begins a new case and its interview.
		view(content(), R.id.button_add).performClick();

		question("CHAP1", ChapterQuestionFragment.class);
		menu(R.id.menu_next);

		EditText name = field(question("NAME", FieldQuestionFragment.class));
		// Next on an empty mandatory answer only raises the mandatory alert and stays on the same
		// question.
		menu(R.id.menu_next);
		assertEquals(activity.getString(R.string.toast_answer_mandatory), alert());
		name.setText("Anna");
		menu(R.id.menu_next);

		EditText email = field(question("EMAIL", FieldQuestionFragment.class));
		email.setText("anna");
		menu(R.id.menu_next);
		// Without an "@" and a domain, the app's own format check refuses the value before the
		// script sees it.
		assertEquals(activity.getString(R.string.toast_answer_wrong_format), alert());
		email.setText("anna@home");
		// This value passes the app's format check, but the script refuses it with its own
		// message, so the question is looked up again.
		menu(R.id.menu_next);
		email = field(question("EMAIL", FieldQuestionFragment.class));
		assertEquals("Please enter a valid e-mail address", alert());
		email.setText("anna@example.com");
		menu(R.id.menu_next);

		EditText age = field(question("AGE", FieldQuestionFragment.class));
		age.setText("17");
		menu(R.id.menu_next);
		// 17 is below the allowed range; the message is formatted with the bounds as doubles, 18.0
		// and 99.0.
		assertEquals(activity.getString(R.string.toast_answer_min_max, 18.0, 99.0), alert());
		age.setText("30");
		menu(R.id.menu_next);

		question("GENDER", RadiosQuestionFragment.class);
		menu(R.id.menu_previous);
		// Going back shows the previous answer again, so values survive leaving a screen.
		assertEquals("30", field(question("AGE", FieldQuestionFragment.class)).getText().toString());
		menu(R.id.menu_next);
		((ListView) view(question("GENDER", RadiosQuestionFragment.class), R.id.question_list)).performItemClick(null, 2, 0);
		menu(R.id.menu_next);

		ListView shops = view(question("SHOPS", CheckBoxesQuestionFragment.class), R.id.question_list);
		shops.performItemClick(null, 1, 0);
		shops.performItemClick(null, 3, 0);
		// Choosing the item at position 3 unchecks the earlier pick at position 1, and only its
		// code, 99, is stored for SHOPS.
		assertFalse(shops.isItemChecked(1));
		menu(R.id.menu_next);

		ListView rank = view(question("RANK", RankingQuestionFragment.class), R.id.list_rank);
		// The looper is idled so the rank list has laid out its rows before getChildAt reads them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((Spinner) rank.getChildAt(1).findViewById(R.id.spinner_rank)).setSelection(2);
		((Spinner) rank.getChildAt(2).findViewById(R.id.spinner_rank)).setSelection(1);
		// Spinner selections reach their listener through the looper, so it is idled again before
		// leaving. They are stored as RANK=1%2,2%1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		menu(R.id.menu_next);

		((SeekBar) view(question("SCORE", NumericSliderQuestionFragment.class), R.id.seekBar)).setProgress(7);
		// Progress 7 is stored as SCORE=7, while the radio slider's progress 1 below is stored as
		// AGREE=2.
		menu(R.id.menu_next);
		((SeekBar) view(question("AGREE", RadiosSliderQuestionFragment.class), R.id.seekBar)).setProgress(1);
		menu(R.id.menu_next);

		DateQuestionFragment visit = question("VISIT", DateQuestionFragment.class);
		// A date-only question hides its time picker; the answer is stored as the local-midnight
		// milliseconds of the picked day.
		assertEquals(View.GONE, view(visit, R.id.time_question).getVisibility());
		((DatePicker) view(visit, R.id.date_question)).updateDate(2024, Calendar.JANUARY, 15);
		menu(R.id.menu_next);

		// On a large screen SAT_A and SAT_B share one table whose first row heads the columns. Row
		// 1, column 2 stores SAT_A=2, and row 2, column 1 stores SAT_B=1.
		ViewGroup grid = (ViewGroup) ((ViewGroup) view(question("SAT_A", GridQuestionFragment.class), R.id.linear_content)).getChildAt(0);
		((TableRow) grid.getChildAt(1)).getChildAt(2).findViewById(R.id.compound_default).performClick();
		((TableRow) grid.getChildAt(2)).getChildAt(1).findViewById(R.id.compound_default).performClick();
		menu(R.id.menu_next);

		ViewGroup spend = view(question("SPEND_A", CalculationGridQuestionFragment.class), R.id.layout_content);
		((EditText) spend.getChildAt(0).findViewById(R.id.calculation_row_answer)).setText("100");
		EditText transport = (EditText) spend.getChildAt(1).findViewById(R.id.calculation_row_answer);
		transport.setText("50");
		// The editor action makes the grid add up its rows, so the total row shows 100 + 50 = 150.
		transport.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals("150", ((TextView) spend.getChildAt(2).findViewById(R.id.calculation_row_answer)).getText().toString());
		menu(R.id.menu_next);

		question("BRAND", QuestionListFragment.class);
		// BRAND and MEDIA_USE are shown together on one list screen, and their fragments follow it
		// at indexes 1 and 2 of the manager's list.
		InListQuestionFragment brand = (InListQuestionFragment) activity.getSupportFragmentManager().getFragments().get(1);
		CheckBoxesQuestionFragment media = (CheckBoxesQuestionFragment) activity.getSupportFragmentManager().getFragments().get(2);
		view(brand, R.id.answer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the answer opens a radio popup tagged popup_in_list; item 3 plus its confirm
		// button writes "3" back into the answer field.
		RadiosQuestionFragment popup = (RadiosQuestionFragment) activity.getSupportFragmentManager().findFragmentByTag("popup_in_list");
		((ListView) popup.getDialog().findViewById(R.id.question_list)).performItemClick(null, 3, 0);
		popup.getDialog().findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", ((TextView) view(brand, R.id.answer)).getText().toString());
		((ListView) view(media, R.id.question_list)).performItemClick(null, 1, 0);
		menu(R.id.menu_next);

		// the camera writes the picture where it is told and answers RESULT_OK without data
		PhotoQuestionFragment photo = question("PHOTO", PhotoQuestionFragment.class);
		view(photo, R.id.button_record).performClick();
		// The capture intent carries in EXTRA_OUTPUT the Uri where the picture must be written;
		// that Uri becomes the PHOTO answer.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri picture = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		// The content resolver is made to serve the bytes of png at that Uri, so the question can
		// load what the camera would have written.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		// With the picture readable, the captured image is shown.
		assertEquals(View.VISIBLE, view(photo, R.id.image_capture).getVisibility());
		menu(R.id.menu_next);

		// the recorder answers with the Uri of its file; the script's picture shows in the gallery
		MediaQuestionFragment voice = question("VOICE", MediaQuestionFragment.class);
		assertEquals(1, ((Gallery) view(voice, R.id.question_gallery)).getAdapter().getCount());
		view(voice, R.id.button_record).performClick();
		Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri recording = record.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The recording's Uri comes back as the result's data and becomes the VOICE answer.
		shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().setData(recording));
		menu(R.id.menu_next);

		closed();
		AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_interview_finished_text), shadowOf(finished).getMessage().toString());
		// Confirming the finished dialog marks both the case and the interview completed.
		finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Case caze = Case.findBySurvey(activity, 1).get(0);
		assertTrue(caze.isCompleted());
		assertTrue(Interview.getByCaseId(activity, caze.getId()).isCompleted());
		// The stored VISIT value is built the same way, from a GregorianCalendar at local midnight
		// of the picked day.
		long visited = new GregorianCalendar(2024, Calendar.JANUARY, 15).getTimeInMillis();
		// Answers of a grouped screen are stored last question first: SAT_B before SAT_A, SPEND_B
		// before SPEND_A, MEDIA_USE before BRAND.
		assertEquals("[NAME=Anna, EMAIL=anna@example.com, AGE=30, GENDER=2, SHOPS=99, RANK=1%2,2%1, SCORE=7, AGREE=2, VISIT=" + visited
				+ ", SAT_B=1, SAT_A=2, SPEND_B=50, SPEND_A=100, MEDIA_USE=1, BRAND=3, PHOTO=" + picture + ", VOICE=" + recording + "]", answers(caze));
		List<String> rows = new ArrayList<String>();
		for (InterviewMedia row : InterviewMedia.getInterviewMediasByInterview(activity, Interview.getByCaseId(activity, caze.getId()).getId()))
			rows.add(row.getQuestion() + " " + row.getType() + " " + row.getPath());
		// Each media question gets one row, typed photo or audio, whose path is the answer Uri.
		assertEquals("[PHOTO photo " + picture + ", VOICE audio " + recording + "]", rows.toString());
		assertEquals(1, Survey.getById(activity, 1).getInterviewCount());
		// Both survey counters count the one finished interview.
		assertEquals(1, Survey.getById(activity, 1).getInterviewCountForMaxNumberOfInterviews());
		// Each quota of the survey is expected to count this interview once, for the user and in
		// total.
		for (Quota quota : Quota.findBySurvey(activity, 1))
			assertEquals(quota.getLabel(), "1 1", quota.getUserFrequency() + " " + quota.getTotalFrequency());
		// Finishing an interview starts SyncService so that it can be sent.
		assertEquals(SyncService.class.getName(), Host.app().getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pauseSavesTheStateAndOpeningTheCaseAgainResumesAtThatQuestion() throws Exception
	{
		openShopSurvey();
		// Opening the case at list position 1 reopens a stored case whose name is already filled
		// in.
		cases().performItemClick(null, 1, 0);
		question("CHAP1", ChapterQuestionFragment.class);
		menu(R.id.menu_next);
		assertEquals("Marie", field(question("NAME", FieldQuestionFragment.class)).getText().toString());
		menu(R.id.menu_next);
		field(question("EMAIL", FieldQuestionFragment.class)).setText("marie@example.com");
		menu(R.id.menu_next);
		question("AGE", FieldQuestionFragment.class);
		// cancel(1) is the pause choice, which keeps the answers and the screen reached as the
		// case's saved state.
		cancel(1);
		closed();
		Case marie = Case.findBySurvey(activity, 1).get(0);
		assertNotNull(marie.getSavedState());
		assertFalse(Interview.getByCaseId(activity, marie.getId()).isCompleted());

		cases().performItemClick(null, 1, 0);
		// Reopening the paused case resumes at AGE, and going back shows the e-mail typed before
		// the pause.
		question("AGE", FieldQuestionFragment.class);
		menu(R.id.menu_previous);
		assertEquals("marie@example.com", field(question("EMAIL", FieldQuestionFragment.class)).getText().toString());
		cancel(1);
		closed();
	}

	@Test
	public void eraseDropsTheInterviewInterruptEndsItAndAnAppointmentSetsTheCallDate() throws Exception
	{
		openShopSurvey();
		view(content(), R.id.button_add).performClick();
		question("CHAP1", ChapterQuestionFragment.class);
		menu(R.id.menu_next);
		field(question("NAME", FieldQuestionFragment.class)).setText("Anna");
		menu(R.id.menu_next);
		question("EMAIL", FieldQuestionFragment.class);
		menu(R.id.menu_cancel);
		// The cancel menu shows the interviewCancel choices; item 4 is Back.
		DialogFragment choices = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("interviewCancel");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // Back
		shadowOf(Looper.getMainLooper()).idle();
		// Showing the same dialog instance again checks that Back still only closes it and never
		// reaches the interviewConfirmCancel step.
		choices.show(activity.getSupportFragmentManager(), "interviewCancel"); // the same dialog again: Back still only closes it
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("interviewConfirmCancel"));
		// cancel(2) asks for an appointment. Its date and time are saved as the case's call date
		// in local-time milliseconds, and the case keeps its saved state and interview.
		cancel(2);
		AlertDialog appointment = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) appointment.findViewById(R.id.date_picker)).updateDate(2030, Calendar.MAY, 6);
		((TimePicker) appointment.findViewById(R.id.time_picker)).setHour(14);
		((TimePicker) appointment.findViewById(R.id.time_picker)).setMinute(30);
		appointment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		closed();
		Case added = Case.findBySurvey(activity, 1).get(0);
		assertEquals(new GregorianCalendar(2030, Calendar.MAY, 6, 14, 30).getTimeInMillis(), added.getCallDate());
		assertNotNull(added.getSavedState());
		assertNotNull(Interview.getByCaseId(activity, added.getId()));

		cases().performItemClick(null, 1, 0);
		question("EMAIL", FieldQuestionFragment.class);
		// cancel(0) erases the case. After its confirmation, the case and its interview are both
		// deleted, leaving the survey's two other cases.
		cancel(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		closed();
		assertNull(Case.getById(activity, added.getId()));
		assertNull(Interview.getByCaseId(activity, added.getId()));
		assertEquals(2, Case.findBySurvey(activity, 1).size());

		cases().performItemClick(null, 1, 0);
		question("CHAP1", ChapterQuestionFragment.class);
		menu(R.id.menu_next);
		question("NAME", FieldQuestionFragment.class);
		// cancel(3) interrupts the case: it is completed with only the answers it holds, here NAME
		// and GENDER.
		cancel(3);
		closed();
		Case marie = Case.findBySurvey(activity, 1).get(0);
		assertTrue(marie.isCompleted());
		assertEquals("[NAME=Marie, GENDER=2]", answers(marie));
	}
}
