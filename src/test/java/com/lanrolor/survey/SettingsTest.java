/*
 * Robolectric tests of the main menu's About dialog, the Display settings page and the Help pages.
 * Each test builds MainActivity or OtherActivity, taps menu items or list rows, and idles the main
 * looper so the posted work and fragment swaps those taps start have run before anything is
 * asserted. The helpers find views through the support fragment manager: surveyRow builds a fresh
 * first row of the Surveys tab, clickRow taps the list the screen shows, and assertPage reads the
 * help page held in the content frame.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.activities.OtherActivity;
import com.lanrolor.survey.ui.fragments.others.HelpContentFragment;
import com.lanrolor.survey.ui.fragments.others.HelpListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu's About, Settings > Display and Help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/** The app keeps its database open in a static: each test starts with its own (empty) one. */
	@Before
	public void freshDatabase()
	{
		// Runs before every test, so a survey inserted by one test never appears in another test's
		// list.
		Host.newProcess();
	}

	@Test
	public void aboutShowsTheVersion()
	{
		// setup() runs the activity through create, start and resume to visible, as a launch does,
		// before its menu is tapped.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		// getLatestAlertDialog returns the last dialog shown in this test, so it is read right
		// after the tap that opens it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("CC Mobile 1.0", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void displayStoresTheFontSizeHidesAndResetsTheCounts() throws Exception
	{
		// Inserted before MainActivity is built, so the Surveys tab lists it, with a count of 3,
		// on its first load.
		new Survey(1, "Shop survey", "1", false, null, 3, 0, false, false, false, false, false, true, false, 0, 0).insert(RuntimeEnvironment.getApplication());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("3", ((TextView) surveyRow(main).findViewById(R.id.text_count)).getText().toString());

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// Row 0 of the settings list opens the Display page; Validate is tapped last, after all
		// three choices, and the checks below show it saved all of them together.
		OtherActivity other = Host.openStarted();
		clickRow(other, 0);
		for (int id : new int[] { R.id.radio_font_big, R.id.radio_interviews_count_off, R.id.radio_reset_interviews_count_yes, R.id.button_validate })
			other.findViewById(id).performClick();

		// The big font choice is stored as the theme's style id.
		assertEquals(R.style.FontBig, Preferences.getTheme(other));
		assertEquals(0, Survey.getById(other, 1).getInterviewCount());
		// Validate starts MainActivity again with FLAG_ACTIVITY_CLEAR_TOP as its only flag, and
		// the recreated screen is the one that must carry the new theme.
		Intent back = Host.app().peekNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
		MainActivity recreated = Host.openStarted();
		TypedValue size = new TypedValue();
		// With resolveRefs true the attribute is followed to its dimension; complexToFloat unpacks
		// the value, 26, and the unit must be sp.
		recreated.getTheme().resolveAttribute(R.attr.fontSizeDefault, size, true);
		assertEquals(26f, TypedValue.complexToFloat(size.data), 0f);
		assertEquals(TypedValue.COMPLEX_UNIT_SP, size.getComplexUnit());
		View row = surveyRow(recreated);
		// applyDimension turns 26 sp into pixels with the display metrics, so at a scaled density
		// of 1 the name text is 26 px; the 0.01 tolerance absorbs float rounding.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, recreated.getResources().getDisplayMetrics()),
				((TextView) row.findViewById(R.id.text_name)).getTextSize(), 0.01f);
		// Counts off hides the count view entirely rather than leaving it empty.
		assertEquals(View.GONE, row.findViewById(R.id.text_count).getVisibility());
	}

	@Test
	public void helpPagesTakeTurnsWithTheListOnAPhone() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		OtherActivity other = Host.openStarted();
		// Rows 0, 1 and 2 of the help list open these titles, in that order.
		int[] titles = { R.string.title_help, R.string.title_privacy, R.string.title_terms_of_use };
		for (int position = 0; position < 3; position++) {
			clickRow(other, position);
			assertPage(other, titles[position]);
			// On a phone the page replaced the list in the same frame, so Back pops it and the
			// list must be there again before the next row is tapped.
			other.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(content(other) instanceof HelpListFragment);
		}
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp")
	public void helpShowsListAndPageSideBySideOnATablet()
	{
		// The extra carries the help menu's id, so the activity opens on Help without going
		// through MainActivity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherActivity.class).putExtra("com.sypiens.extra.SOURCE_MENU", R.id.menu_help);
		OtherActivity other = Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
		assertTrue(other.getSupportFragmentManager().findFragmentById(R.id.frame_list) instanceof HelpListFragment);
		// On a tablet the first page is already shown beside the list, with no tap.
		assertPage(other, R.string.title_help);
		clickRow(other, 2);
		assertPage(other, R.string.title_terms_of_use);
		// Switching pages in the side pane adds no back stack entry, so Back leaves the activity
		// instead of stepping through pages.
		assertEquals(0, other.getSupportFragmentManager().getBackStackEntryCount());
	}

	private static View surveyRow(MainActivity main)
	{
		// getView with a null convertView inflates row 0 anew, so it shows the adapter's current
		// data rather than a recycled row.
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("surveys").getView().findViewById(R.id.list_survey);
		return list.getAdapter().getView(0, null, list);
	}

	/** Taps a row of the list fragment the screen shows (the list pane on a tablet). */
	private static void clickRow(OtherActivity other, int position)
	{
		// frame_list exists only in the tablet layout; on a phone the list is held in
		// frame_content.
		Fragment list = other.getSupportFragmentManager().findFragmentById(other.findViewById(R.id.frame_list) != null ? R.id.frame_list : R.id.frame_content);
		ListView view = ((android.support.v4.app.ListFragment) list).getListView();
		// The row view is built fresh for performItemClick, and the idle that follows lets the
		// page swap it triggers finish before the caller checks.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment content(OtherActivity other)
	{
		return other.getSupportFragmentManager().findFragmentById(R.id.frame_content);
	}

	private static void assertPage(OtherActivity other, int title)
	{
		View page = ((HelpContentFragment) content(other)).getView();
		assertEquals(other.getString(title), ((TextView) page.findViewById(R.id.text_title)).getText().toString());
		// Only a non-empty body is required; its exact text is not asserted.
		assertTrue(((TextView) page.findViewById(R.id.text_content)).getText().length() > 0);
	}
}
