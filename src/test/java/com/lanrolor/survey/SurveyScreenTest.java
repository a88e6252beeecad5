/*
 * Drives the Shop survey screen through SurveyDriver: it starts and pauses interviews from the
 * Cases tab, reads the Quotas tab, and checks that a completed case or a survey at its interview
 * limit is refused with an alert. row builds a fresh row from whichever list the current tab
 * shows, so each check reads what the adapter would display at that moment.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.ui.fragments.questions.ChapterQuestionFragment;
import com.lanrolor.survey.ui.fragments.questions.FieldQuestionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyScreenTest extends SurveyDriver
{
	private View row(int position, int id)
	{
		// The Quotas tab is a ListFragment, while on the Cases tab the fragment's view is itself
		// the list.
		ListView list = content() instanceof ListFragment ? ((ListFragment) content()).getListView() : cases();
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}

	private void tab(int position)
	{
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(position));
	}

	@Test
	public void casesTabStartsAndGuardsInterviewsAndQuotasTabShowsTheQuotas() throws Exception
	{
		openShopSurvey();
		assertEquals(3, cases().getCount()); // Add, then the two cases the server holds for this interviewer
		assertEquals("0102030401", text(row(1, R.id.text_phone)));
		assertEquals("0102030402", text(row(2, R.id.text_phone)));

		view(content(), R.id.button_add).performClick();
		question("CHAP1", ChapterQuestionFragment.class);
		// The case Add created is the first one findBySurvey returns for survey 1.
		assertEquals("-000000001", Case.findBySurvey(activity, 1).get(0).getLanrolorId());
		// Pause (choice 1) closes the interview but keeps its case, so the list grows from 3 rows
		// to 4.
		cancel(1);
		closed();
		assertEquals(4, cases().getCount());

		cases().performItemClick(null, 3, 0);
		question("CHAP1", ChapterQuestionFragment.class);
		menu(R.id.menu_next);
		// Next from the chapter moves on to NAME, whose field must show the case's stored answer.
		assertEquals("Louis", field(question("NAME", FieldQuestionFragment.class)).getText().toString());
		cancel(1);
		closed();

		Case added = Case.findBySurvey(activity, 1).get(0);
		added.setIsCompleted(true); // as a finished interview leaves it
		added.update(activity);
		tab(1);
		assertEquals("Women", text(row(0, R.id.text_label)));
		assertEquals("Global limit: 10", text(row(0, R.id.text_global_limit)));
		assertEquals("Global count: 0", text(row(0, R.id.text_global_current)));
		assertEquals("Your limit: 3", text(row(0, R.id.text_local_limit)));
		assertEquals("Your count: 0", text(row(0, R.id.text_local_current)));
		assertEquals("Would recommend", text(row(1, R.id.text_label)));
		// The global block stays visible while the survey's hideGlobalQuota is unset.
		assertEquals(View.VISIBLE, row(0, R.id.global).getVisibility());
		tab(0);
		cases().performItemClick(null, 1, 0);
		// A completed case can't be reopened: tapping its row shows this alert instead of a
		// question.
		assertEquals(activity.getString(R.string.toast_case_completed), alert());

		Survey survey = Survey.getById(activity, 1); // as the server's survey properties set them
		// A limit of 1 with a count already at 1 leaves the survey full, so reopening row 2 and
		// Add both show the limit alert and no case is added, leaving 3.
		survey.setMaxNumberOfInterviews(1);
		survey.setInterviewCountForMaxNumberOfInterviews(1);
		survey.hideGlobalQuota = true;
		survey.update(activity);
		cases().performItemClick(null, 2, 0);
		assertEquals(activity.getString(R.string.lbl_limite_msg), alert());
		view(content(), R.id.button_add).performClick();
		assertEquals(activity.getString(R.string.lbl_limite_msg), alert());
		assertEquals(3, Case.findBySurvey(activity, 1).size());
		tab(1);
		// Once hideGlobalQuota is set, the global block is hidden, not just emptied.
		assertEquals(View.GONE, row(0, R.id.global).getVisibility());
	}
}
