/*
 * Runs syncs against the test server from WithServer and checks what lands in the database and on
 * disk, what the server receives, and how the Surveys and Interviews tabs show it.
 * finishedInterviewWithPhoto writes a finished interview directly to the database, with its case,
 * survey count and photo row, so that a sync has something to upload. One test feeds
 * ResponseHandler malformed responses directly to prove each parse either keeps all of an entry's
 * rows or none and closes its transaction. texts flattens a row's views into a string so that
 * whole rows compare in one assertion.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanrolor.survey.common.Database;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.network.RequestBuilder;
import com.lanrolor.survey.network.RequestManager;
import com.lanrolor.survey.network.ResponseHandler;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.CaseValue;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.InterviewMedia;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.objects.Quota;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.objects.SurveyMedia;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.activities.SurveyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends WithServer
{
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void syncStoresTheServerDataAndUploadsAFinishedInterviewWithItsPhoto() throws Exception
	{
		// Two passes are needed before the surveys, their media, cases and quotas below are
		// stored.
		sync();
		sync();
		List<String> titles = new ArrayList<String>();
		for (Survey survey : Survey.getAllSurveys(app)) {
			titles.add(survey.getTitle());
			// Every stored survey must be marked as downloaded and have its script file on disk.
			assertTrue(!survey.isToDownload() && survey.getScriptFile(app).exists());
		}
		assertEquals(Arrays.asList("Shop survey", "Store visit"), titles);
		assertEquals(1, SurveyMedia.findBySurvey(app, 1).size());
		assertEquals(3, SurveyMedia.findBySurvey(app, 2).size());
		for (long surveyId = 1; surveyId <= 2; surveyId++)
			for (SurveyMedia media : SurveyMedia.findBySurvey(app, surveyId))
				assertTrue(media.isDownloaded() && media.getOutputFile().exists());
		assertEquals(2, Case.findBySurvey(app, 1).size());
		assertEquals("Women", Quota.findBySurvey(app, 1).get(0).getLabel());
		assertEquals(0, Quota.findBySurvey(app, 1).get(0).getTotalFrequency());

		// 25 000 bytes go in three packets of MainActivity.PACKET_SIZE kB
		byte[] photo = finishedInterviewWithPhoto(app, 25000);
		// This sync uploads the photo first, then the interview that refers to it.
		sync();
		assertEquals(1, server.media().size());
		JsonNode medium = server.media().get(0);
		// binaryValue gives the bytes the server received, which must match the file byte for
		// byte.
		assertArrayEquals(photo, medium.get("data").binaryValue());
		assertEquals("JPEG", medium.get("format").asText());
		JsonNode interview = server.interviews().get(0);
		assertTrue(interview.get("completed").asBoolean());
		assertEquals(1001, interview.get("caseId").asLong());
		// The PHOTO answer, third in the answers array, is sent not as the local file URI but as
		// the address of the uploaded medium, built from the id the server gave it.
		assertEquals("http://mobile.survey.example/media/medium/" + medium.get("id").asLong(), interview.get("answers").get(2).get("values").get(0).asText());
		// After the upload nothing is left pending: no unsynced interview and no media row.
		assertTrue(Interview.findAllNotSynced(app).isEmpty());
		assertTrue(InterviewMedia.getInterviewsMedias(app).isEmpty());
		// the quota the interview met comes back counted
		assertEquals(1, Quota.findBySurvey(app, 1).get(0).getTotalFrequency());

		// a photo from a content provider whose stream gives at most 4 kB a read goes whole
		byte[] second = finishedInterviewWithPhoto(app, 25000);
		Uri content = Uri.parse("content://photos/2");
		// Capping each read at 4096 bytes makes a single read return far less than the file: 25000
		// bytes take six full reads plus one of 424, so the upload must keep reading until the end
		// of the stream.
		shadowOf(app.getContentResolver()).registerInputStream(content, new FilterInputStream(new ByteArrayInputStream(second)) {
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 4096));
			}
		});
		// Index 0 is the new photo's row, since the first upload left no rows pending.
		InterviewMedia row = InterviewMedia.getInterviewsMedias(app).get(0);
		row.setPath(content.toString());
		row.update(app);
		sync();
		assertArrayEquals(second, server.media().get(1).get("data").binaryValue());
	}

	@Test
	public void aSyncWhoseHttpsFailsSendsNothingInPlainHttp() throws Exception
	{
		// Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
		// so HTTPS sent through that proxy port cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		sync();
		// isLoginValid stays unset, showing that the sync stopped rather than retrying the login
		// in plain HTTP.
		assertEquals(null, Preferences.getAppDataPrefByKey(app, "isLoginValid"));
	}

	@Test
	public void anEntryLackingAFieldKeepsNoneOfItsRowsAndLeavesNoTransactionOpen() throws Exception
	{
		sync();
		// Each response holds one complete entry and one lacking fields: quota 91, message 71, and
		// a case value with no questionId.
		String[] responses = {
				"{'code':1,'lastSyncDate':1,'deletedQuotas':[],'quotas':[{'id':90,'surveyId':1,'stratumId':1,'questions':[],'criterionScript':''},{'id':91}]}",
				"{'code':1,'lastSyncDate':1,'messages':[{'id':70,'subject':'s','body':'b','from':{'userId':1,'contextId':1,'displayName':'d'},'to':[]},{'id':71}]}",
				"{'code':1,'lastSyncDate':1,'deletedCases':[],'cases':[{'id':95,'surveyId':1,'phone':'','callCount':0,'callbackDate':0,'lanrolorId':'x','caseValues':[{'questionId':'Q','answers':[]},{'answers':[]}]}]}" };
		// Service codes 10, 9 and 8 pair with the quotas, messages and cases responses, in that
		// order.
		int[] services = { 10, 9, 8 };
		for (int i = 0; i < services.length; i++) {
			Intent intent = new Intent().putExtra("com.sypiens.extra.REQUEST_SERVICE", services[i]);
			// Status 500 marks the failed parse, and the next check proves the failure ended the
			// transaction instead of leaving it open.
			assertEquals(500, ResponseHandler.getInstance(app).parseResponse(200, responses[i].getBytes(), intent).status);
			assertFalse(Database.getInstance(app).getWritableDatabase().inTransaction());
		}
		// Complete entries sent alongside a bad one are dropped too; case 95 is stored, but
		// without its valid value, because that value went with the bad one.
		assertEquals(null, Quota.getByServerIdAndSurveyId(app, 90, 1));
		assertEquals(null, Message.getById(app, 70));
		assertTrue(CaseValue.findByCase(app, Case.getByServerIdAndSurveyId(app, 95, 1).getId()).isEmpty());
	}

	@Test
	public void surveysTabListsTheSurveysAndTheInterviewsWaiting() throws Exception
	{
		sync();
		sync();
		// The stored interview raises Shop survey's count to 1 and gives the tab one interview to
		// send.
		finishedInterviewWithPhoto(app, 100);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tab = main.getSupportFragmentManager().findFragmentByTag("surveys").getView();
		ListView list = tab.findViewById(R.id.list_survey);
		assertEquals("Shop survey|1", texts(list.getChildAt(0)));
		assertEquals("Store visit|0", texts(list.getChildAt(1)));
		TextView waiting = tab.findViewById(R.id.text_interviews);
		assertEquals("1 interviews waiting to be sent", waiting.getText().toString());

		// the sync MainActivity starts sends it
		Host.runServices();
		// Once nothing is left to send, the waiting text is hidden, not just emptied.
		assertEquals(View.GONE, waiting.getVisibility());

		// The id passed is the survey's id, which the started SurveyActivity receives as its
		// survey extra.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getLongExtra("com.sypiens.extra.SURVEY_ID", 0));
	}

	@Test
	public void interviewsTabShowsEachSurveysStateAndCounts() throws Exception
	{
		sync();
		// the survey list alone, as a sync has it before the scripts come
		RequestManager.getInstance(app).doRequest(RequestBuilder.getSurveys(app, false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = main.getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("interviews").getView();
		// Shop survey reads Waiting for download because only its list entry, not its script, is
		// stored yet.
		assertEquals("Shop survey|Waiting for download|Completed interviews: 0|Interviews to send: 0", texts(list.getChildAt(0)));

		Host.runServices();
		// Running the services completes the download, so Store visit becomes Ready.
		assertEquals("Store visit|Ready|Completed interviews: 0|Interviews to send: 0", texts(list.getChildAt(1)));

		finishedInterviewWithPhoto(app, 100);
		// Deleting one of Store visit's three downloaded media files turns its state back to
		// waiting, counting the one file that is missing.
		assertTrue(SurveyMedia.findBySurvey(app, 2).get(1).getOutputFile().delete());
		// Switching away and back rebuilds the interviews tab, so its list view has to be fetched
		// again afterwards.
		bar.selectTab(bar.getTabAt(0));
		shadowOf(Looper.getMainLooper()).idle();
		bar.selectTab(bar.getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) main.getSupportFragmentManager().findFragmentByTag("interviews").getView();
		// The stored interview counts both as completed and as still to send.
		assertEquals("Shop survey|Ready|Completed interviews: 1|Interviews to send: 1", texts(list.getChildAt(0)));
		assertEquals("Store visit|Waiting for 1 media files|Completed interviews: 0|Interviews to send: 0", texts(list.getChildAt(1)));
	}

	/**
	 * Stores a finished interview of the first case of survey 1 as SurveyActivity.saveInterview does, with a photo of
	 * the given size taken for its PHOTO question; returns the photo.
	 */
	static byte[] finishedInterviewWithPhoto(Context app, int size) throws Exception
	{
		byte[] photo = new byte[size];
		// Seeding Random with the size makes the bytes repeat for a given size, so every call with
		// 25000 writes the same photo.
		new Random(size).nextBytes(photo);
		File file = new File(app.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(photo);
		}
		// The same file URI serves as the PHOTO answer's value and as the media row's path.
		String uri = Uri.fromFile(file).toString();
		JSONArray answers = new JSONArray();
		answers.put(new JSONObject().put("questionId", "NAME").put("questionType", 2).put("values", new JSONArray().put("Marie")));
		answers.put(new JSONObject().put("questionId", "GENDER").put("questionType", 4).put("values", new JSONArray().put("2")));
		answers.put(new JSONObject().put("questionId", "PHOTO").put("questionType", 9).put("mediaType", "photo")
				.put("values", new JSONArray().put(uri)));
		Survey survey = Survey.getById(app, 1);
		Case caze = Case.findBySurvey(app, 1).get(0);
		Interview interview = new Interview(app, 1, 2, survey, "", 0, 0, 0, 0, answers, caze.getId(), -1, true, true);
		interview.insert(app);
		// Marks the case completed and raises the survey's interview count, as the end of an
		// interview leaves them.
		caze.setIsCompleted(true);
		caze.update(app);
		survey.setInterviewCount(survey.getInterviewCount() + 1);
		survey.update(app);
		new InterviewMedia(-1, interview.getId(), "PHOTO", "photo", uri).insert(app);
		// Flagged as not synced after the insert, so findAllNotSynced picks it up for the next
		// sync.
		interview.setIsSynced(false);
		interview.update(app);
		return photo;
	}

	/** The texts a row shows, joined by "|". */
	private static String texts(View view)
	{
		// A TextView gives its own text, and a group joins its children's texts depth first, so a
		// row holding a name and a count reads, for example, Shop survey|1.
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			texts.append(i == 0 ? "" : "|").append(texts(((ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}
}
