package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanrolor.engine.EngineMedia;
import com.lanrolor.engine.ScriptInterpreter;
import com.lanrolor.survey.network.RequestBuilder;
import com.lanrolor.survey.network.RequestManager;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.objects.SurveyMedia;
import com.lanrolor.survey.ui.activities.SurveyActivity;
import com.lanrolor.survey.ui.fragments.questions.CalculationGridQuestionFragment;
import com.lanrolor.survey.ui.fragments.questions.ChapterQuestionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

/**
 * Question screens of an interview run from a stored survey: the calculation grid's total check and
 * a gallery media that the sync downloads while its question shows.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionChecksTest extends WithServer
{
	private static final String MEDIA = "http://mobile.survey.example/files/apple.png";

	@Test
	public void gridTotalIsCheckedAndMediaDownloadedMeanwhileJoinsTheGallery() throws Exception
	{
		sync(); // the first pass logs in
		Context context = RuntimeEnvironment.getApplication();
		// survey 1 in the server's version (so the next sync keeps it), stored as ResponseHandler.processGetScript stores one
		byte[] script = String.join("\n", "createQuestion(\"SPEND_A\",\"Spending\",0)",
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
				"showQuestion(\"PIC\")", "").getBytes("UTF-8");
		Survey survey = new Survey(1, "Shop survey", "1", false, null, 0, script.length, false, true, true, false, false, true, false, -1, 0);
		survey.insert(context);
		Files.write(survey.getScriptFile(context, false).toPath(), script);
		for (EngineMedia media : ScriptInterpreter.getMedias(context, survey)) {
			media.getOutputFile().delete(); // the media folder outlives a test
			new SurveyMedia(-1, 1, media.getUrl(), media.getFilename(), media.getOutputFile().exists()).insert(context);
		}

		SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, new Intent(context, SurveyActivity.class).putExtra("com.sypiens.extra.SURVEY_ID", 1L)).setup().get();
		activity.findViewById(R.id.button_add).performClick();
		ViewGroup rows = (ViewGroup) shown(activity, CalculationGridQuestionFragment.class).findViewById(R.id.layout_content);
		EditText food = (EditText) rows.getChildAt(0).findViewById(R.id.calculation_row_answer);
		EditText transport = (EditText) rows.getChildAt(1).findViewById(R.id.calculation_row_answer);
		food.setText("60");
		transport.setText("70");
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals(activity.getString(R.string.toast_total_max, 100.0), shadowOf(refused).getMessage().toString().trim());

		transport.setText("30");
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		View question = shown(activity, ChapterQuestionFragment.class);
		AbsSpinner gallery = (AbsSpinner) question.findViewById(R.id.question_gallery);
		ProgressBar progress = (ProgressBar) question.findViewById(R.id.progress_download);
		assertEquals(View.GONE, gallery.getVisibility());
		// the missing file starts a sync; its download's progress is published here as the sync publishes it,
		// since under Robolectric the receivers get the request's one intent after it has become the response
		assertEquals(SyncService.class.getName(), Host.app().peekNextStartedService().getComponent().getClassName());
		Intent download = RequestBuilder.getMedia(SurveyMedia.findBySurvey(context, 1).get(0), 0, 0).getResponseIntent();
		RequestManager.getInstance(context).publishDownloadProgress(download, 40, 79);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(79, progress.getMax());
		assertEquals(40, progress.getProgress());
		Host.runServices();
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(1, gallery.getAdapter().getCount());
		assertEquals(MEDIA, ((EngineMedia) gallery.getAdapter().getItem(0)).getUrl());
	}

	/** Waits, boundedly, for the engine thread to put a question screen of that class on. */
	private static View shown(SurveyActivity activity, Class<? extends Fragment> screen) throws InterruptedException
	{
		Fragment fragment = null;
		for (int i = 0; i < 1000 && !screen.isInstance(fragment); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
		}
		assertTrue(String.valueOf(fragment), screen.isInstance(fragment));
		return fragment.getView();
	}
}
