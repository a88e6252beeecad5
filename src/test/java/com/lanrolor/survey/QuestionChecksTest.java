/*
 * Builds a survey from a script of engine lines, stores it as a sync would, begins a case, and
 * checks single question screens. shown() polls because the engine thread puts screens on
 * asynchronously, idling the main looper until a fragment of the expected class sits in
 * frame_content. Assertions read answers from the ScriptAction singleton, the shown widgets or the
 * dialogs. They also rely on Host, RequestBuilder and RequestManager to run or fake the sync's
 * media download.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrolor.engine.EngineMedia;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.engine.ScriptInterpreter;
import com.lanrolor.survey.network.RequestBuilder;
import com.lanrolor.survey.network.RequestManager;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.objects.SurveyMedia;
import com.lanrolor.survey.ui.activities.SurveyActivity;
import com.lanrolor.survey.ui.fragments.questions.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/**
 * Question screens of an interview run from a stored survey: the answer checks (the calculation grid's total, a
 * number that is no number), answers shown again as saved, a grid's font size, a gallery media that the sync
 * downloads while its question shows, and screens recreated mid-question.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionChecksTest extends WithServer
{
	/**
	 * The gallery media's URL; interview() deletes its file, so it starts as not downloaded.
	 */
	private static final String MEDIA = "http://mobile.survey.example/files/apple.png";

	@Test
	public void gridTotalIsCheckedAndMediaDownloadedMeanwhileJoinsTheGallery() throws Exception
	{
		// SPEND_A and SPEND_B form a calculation grid whose total may not pass 100, followed by a
		// screen showing the one media.
		SurveyActivity activity = interview("createQuestion(\"SPEND_A\",\"Spending\",0)",
				"addLabel(\"SPEND_A\",\"How much did you spend?\")",
				"addLabel(\"SPEND_A\",\"Food\")",
				"addProperty(\"SPEND_A\",\"event\",\"gridStart\")",
				"addProperty(\"SPEND_A\",\"gridValueMax\",100)",
				"createQuestion(\"SPEND_B\",\"Spending\",0)",
				"addLabel(\"SPEND_B\",\"Transport\")",
				"addProperty(\"SPEND_B\",\"event\",\"gridEnd\")",
				"showQuestion(\"SPEND_A\")",
				"showQuestion(\"SPEND_B\")",
				"createQuestion(\"PIC\",\"Picture\",5)",
				"addLabel(\"PIC\",\"Look at the shop\")",
				"addMedia(\"PIC\",0,\"" + MEDIA + "\")",
				"showQuestion(\"PIC\")").get();
		Context context = RuntimeEnvironment.getApplication();
		ViewGroup rows = (ViewGroup) shown(activity, CalculationGridQuestionFragment.class).findViewById(R.id.layout_content);
		EditText food = (EditText) rows.getChildAt(0).findViewById(R.id.calculation_row_answer);
		EditText transport = (EditText) rows.getChildAt(1).findViewById(R.id.calculation_row_answer);
		food.setText("-"); // a lone sign is no number
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		// The message is checked with contains since it may carry more than the format text.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(activity.getString(R.string.toast_answer_wrong_format)));
		food.setText("60");
		transport.setText("70");
		// 60 + 70 = 130 is over the maximum of 100, so the refusal stays showing with the total
		// message formatted for 100.0.
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals(activity.getString(R.string.toast_total_max, 100.0), shadowOf(refused).getMessage().toString().trim());

		// 60 + 30 = 90 is within the maximum, so the screen moves on.
		transport.setText("30");
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		View question = shown(activity, ChapterQuestionFragment.class);
		AbsSpinner gallery = (AbsSpinner) question.findViewById(R.id.question_gallery);
		ProgressBar progress = (ProgressBar) question.findViewById(R.id.progress_download);
		// The gallery stays hidden while its file is missing.
		assertEquals(View.GONE, gallery.getVisibility());
		// the missing file starts a sync; its download's progress is published here as the sync publishes it,
		// since under Robolectric the receivers get the request's one intent after it has become the response
		assertEquals(SyncService.class.getName(), Host.app().peekNextStartedService().getComponent().getClassName());
		// Builds the response intent the sync would publish for this media, then reports 40 of 79
		// units as downloaded.
		Intent download = RequestBuilder.getMedia(SurveyMedia.findBySurvey(context, 1).get(0), 0, 0).getResponseIntent();
		RequestManager.getInstance(context).publishDownloadProgress(download, 40, 79);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(79, progress.getMax());
		assertEquals(40, progress.getProgress());
		// Running the sync downloads the file, which hides the progress bar and shows the media in
		// the gallery.
		Host.runServices();
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(1, gallery.getAdapter().getCount());
		assertEquals(MEDIA, ((EngineMedia) gallery.getAdapter().getItem(0)).getUrl());
	}

	/** On a large screen (grids are grouped) at twice the base density, so sp and pixels differ. */
	@Test
	@Config(qualifiers = "large-xhdpi")
	public void answersAreCheckedAndShownAgainAsSavedAndAGridTakesTheThemeFontSize() throws Exception
	{
		// A number field, two checkboxes, a slider from 0 to 10 in 3 steps, and a two-question
		// grid with labels on top.
		SurveyActivity activity = interview("createQuestion(\"AMOUNT\",\"Amount\",0)", "addLabel(\"AMOUNT\",\"How much?\")", "showQuestion(\"AMOUNT\")",
				"createQuestion(\"SHOPS\",\"Shops\",1)", "addLabel(\"SHOPS\",\"Where do you shop?\")",
				"addModality(\"SHOPS\",\"Market\",\"1\")", "addModality(\"SHOPS\",\"Online\",\"2\")", "showQuestion(\"SHOPS\")",
				"createQuestion(\"SCORE\",\"Score\",0)", "addLabel(\"SCORE\",\"Score from 0 to 10\")", "addProperty(\"SCORE\",\"slider\",T)",
				"addProperty(\"SCORE\",\"valueMax\",10)", "addProperty(\"SCORE\",\"sliderSteps\",3)", "showQuestion(\"SCORE\")",
				"createQuestion(\"SAT_A\",\"Satisfaction\",4)", "addLabel(\"SAT_A\",\"Price\")", "addModality(\"SAT_A\",\"Low\",\"1\")",
				"addModality(\"SAT_A\",\"High\",\"2\")", "addProperty(\"SAT_A\",\"event\",\"gridStart\")", "addProperty(\"SAT_A\",\"displayType\",\"labelsTop\")",
				"createQuestion(\"SAT_B\",\"Satisfaction\",4)", "addLabel(\"SAT_B\",\"Service\")", "addModality(\"SAT_B\",\"Low\",\"1\")",
				"addModality(\"SAT_B\",\"High\",\"2\")", "addProperty(\"SAT_B\",\"event\",\"gridEnd\")", "showQuestion(\"SAT_A\")", "showQuestion(\"SAT_B\")").get();

		EditText field = (EditText) shown(activity, FieldQuestionFragment.class).findViewById(R.id.field_question_input);
		Fragment amount = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
		// A lone "." fails the number check.
		field.setText(".");
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		assertEquals(activity.getString(R.string.toast_answer_wrong_format), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		field.setText("5");
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		ListView shops = (ListView) shown(activity, CheckBoxesQuestionFragment.class).findViewById(R.id.question_list);
		Field player = QuestionFragment.class.getDeclaredField("mMediaPlayer"); // the screen left is destroyed
		player.setAccessible(true);
		// The private player of the screen just left is read by reflection; the END state shows it
		// was released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) player.get(amount)).getState());

		// both shops saved, then shown again, its view rebuilt, and Market taken off
		shops.performItemClick(null, 1, 0);
		// Items 1 and 2 are both checked before moving on.
		shops.performItemClick(null, 2, 0);
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		shown(activity, NumericSliderQuestionFragment.class);
		shadowOf(activity).clickMenuItem(R.id.menu_previous);
		shown(activity, CheckBoxesQuestionFragment.class);
		Fragment again = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
		// Detaching and attaching rebuilds the view from the saved answer. Clicking item 1 then
		// unchecks the first shop, so only "2" is stored.
		activity.getSupportFragmentManager().beginTransaction().detach(again).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(again).commitNow();
		((ListView) again.getView().findViewById(R.id.question_list)).performItemClick(null, 1, 0);
		shadowOf(activity).clickMenuItem(R.id.menu_next);

		// step 1 of 3 on 0 to 10 is saved as 3 and shown again at step 1
		((SeekBar) shown(activity, NumericSliderQuestionFragment.class).findViewById(R.id.seekBar)).setProgress(1);
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		shown(activity, GridQuestionFragment.class);
		// Answers are read from the engine's ScriptAction singleton.
		assertEquals(Arrays.asList("2"), ScriptAction.getInstance().getAnswer("SHOPS").getValues());
		assertEquals("3", ScriptAction.getInstance().getAnswer("SCORE").getValue());
		shadowOf(activity).clickMenuItem(R.id.menu_previous);
		assertEquals(1, ((SeekBar) shown(activity, NumericSliderQuestionFragment.class).findViewById(R.id.seekBar)).getProgress());
		shadowOf(activity).clickMenuItem(R.id.menu_next);

		// the subquestions heading the columns are as large as the question text
		View grid = shown(activity, GridQuestionFragment.class);
		// The grid table is child 0 of linear_content, its first row heads the columns, and cell 2
		// of that row is SAT_B's label.
		TextView service = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) grid.findViewById(R.id.linear_content)).getChildAt(0)).getChildAt(0)).getChildAt(2);
		assertEquals("Service", service.getText().toString());
		// The label must match the question text's size in pixels; at xhdpi, a size left in sp
		// would differ.
		assertEquals(((TextView) grid.findViewById(R.id.text_question)).getTextSize(), service.getTextSize(), 0.01f);
	}

	/** The screen is recreated (a rotation, say) on a question list, and again while the camera is open. */
	@Test
	public void aRecreatedScreenSavesItsQuestionListAndGetsThePhotoTaken() throws Exception
	{
		// Mounted storage lets the photo question start a capture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<SurveyActivity> screen = interview("createQuestion(\"BRAND\",\"Brand\",4)", "addLabel(\"BRAND\",\"Favourite brand\")",
				"addModality(\"BRAND\",\"Alpha\",\"1\")", "addModality(\"BRAND\",\"Beta\",\"2\")", "addProperty(\"BRAND\",\"event\",\"listStart\")",
				"createQuestion(\"MEDIA_USE\",\"Media\",1)", "addLabel(\"MEDIA_USE\",\"Which media do you use?\")", "addModality(\"MEDIA_USE\",\"TV\",\"1\")",
				"addModality(\"MEDIA_USE\",\"Radio\",\"2\")", "addProperty(\"MEDIA_USE\",\"event\",\"listEnd\")", "showQuestion(\"BRAND\")", "showQuestion(\"MEDIA_USE\")",
				"createQuestion(\"PHOTO\",\"Photo\",9)", "addLabel(\"PHOTO\",\"Take a picture of the shop front\")", "addProperty(\"PHOTO\",\"mediaType\",\"photo\")",
				"showQuestion(\"PHOTO\")", "createQuestion(\"END\",\"End\",5)", "addLabel(\"END\",\"Thank you\")", "showQuestion(\"END\")");
		shown(screen.get(), QuestionListFragment.class);
		SurveyActivity activity = screen.recreate().get();
		shown(activity, QuestionListFragment.class);
		// Each child question of the list screen gets its item at position 2, stored as "2".
		for (Fragment child : activity.getSupportFragmentManager().getFragments())
			if (child instanceof RadiosQuestionFragment || child instanceof CheckBoxesQuestionFragment)
				((ListView) child.getView().findViewById(R.id.question_list)).performItemClick(null, 2, 0);
		shadowOf(activity).clickMenuItem(R.id.menu_next);

		shown(activity, PhotoQuestionFragment.class).findViewById(R.id.button_record).performClick();
		// The request code and output Uri are kept so that the result can be delivered after the
		// screen is recreated.
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		Uri picture = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		// The activity is recreated while the camera is notionally open, so the result reaches the
		// new instance.
		activity = screen.recreate().get();
		// the camera has written the picture where it was told
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png));
		// The result is delivered with the original request code and no data, as a camera that
		// wrote to EXTRA_OUTPUT returns it.
		shadowOf(activity).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, shown(activity, PhotoQuestionFragment.class).findViewById(R.id.image_capture).getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		shown(activity, ChapterQuestionFragment.class);
		assertEquals("2", ScriptAction.getInstance().getAnswer("BRAND").getValue());
		assertEquals("2", ScriptAction.getInstance().getAnswer("MEDIA_USE").getValue());
		// The photo answer is the output Uri given to the camera.
		assertEquals(picture.toString(), ScriptAction.getInstance().getAnswer("PHOTO").getValue());
	}

	/** Survey 1 stored with that script, in the server's version (so a sync keeps it), and a new case of it begun. */
	private static ActivityController<SurveyActivity> interview(String... lines) throws Exception
	{
		sync(); // the first pass logs in
		Context context = RuntimeEnvironment.getApplication();
		// stored as ResponseHandler.processGetScript stores one
		byte[] script = (String.join("\n", lines) + "\n").getBytes("UTF-8");
		Survey survey = new Survey(1, "Shop survey", "1", false, null, 0, script.length, false, true, true, false, false, true, false, -1, 0);
		survey.insert(context);
		// The script is written where the survey reads it from.
		Files.write(survey.getScriptFile(context, false).toPath(), script);
		for (EngineMedia media : ScriptInterpreter.getMedias(context, survey)) {
			media.getOutputFile().delete(); // the media folder outlives a test
			// Each media of the script gets a row marking it present or not, which after the
			// delete above is not yet downloaded.
			new SurveyMedia(-1, 1, media.getUrl(), media.getFilename(), media.getOutputFile().exists()).insert(context);
		}
		// The survey screen opens on survey 1, and its add button begins a new case.
		ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class, new Intent(context, SurveyActivity.class).putExtra("com.sypiens.extra.SURVEY_ID", 1L)).setup();
		controller.get().findViewById(R.id.button_add).performClick();
		return controller;
	}

	/** Waits, boundedly, for the engine thread to put a question screen of that class on. */
	private static View shown(SurveyActivity activity, Class<? extends Fragment> screen) throws InterruptedException
	{
		Fragment fragment = null;
		// Polls at most 1000 times 10 ms, about 10 seconds, idling the main looper between reads.
		for (int i = 0; i < 1000 && !screen.isInstance(fragment); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
		}
		// On failure the message names the fragment actually found, or null.
		assertTrue(String.valueOf(fragment), screen.isInstance(fragment));
		return fragment.getView();
	}
}
