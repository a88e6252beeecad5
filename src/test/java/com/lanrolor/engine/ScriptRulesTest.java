/*
 * Runs small scripts through the engine under Robolectric and checks what the engine hands back
 * through the listener. start stores survey 1 and a case for it, writes the script lines to the
 * survey's script file and runs the engine to its first stop, with this test as listener. The
 * engine shows questions from its own thread, so showQuestion only collects them in shown.
 * shown(count) then polls until the wanted question has arrived. Tests that answer questions call
 * saveAnswer and then readToNextStop to move the script on.
 */
package com.lanrolor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanrolor.survey.Host;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.CaseValue;
import com.lanrolor.survey.objects.Quota;
import com.lanrolor.survey.objects.Survey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Script rules run as the app runs a script: a stored survey and case, ScriptAction started as
 * SurveyActivity.onCaseItemClick starts it, answers handed over as the question screens hand them.
 * Each script shows its results as the labels of a last question.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRulesTest implements EngineInterviewListener
{
	/**
	 * Questions in the order the engine showed them; shown(count) reads entry count - 1.
	 */
	private final List<EngineQuestion> shown = new ArrayList<EngineQuestion>();
	/**
	 * Null while the interview runs; set by either end callback so waiting stops and fails.
	 */
	private String ended;

	@Test
	public void valuesComputedByTheScript() throws Exception
	{
		start("set(\"d\",3.0)",
				"createQuestion(\"OUT\",\"Results\",5)",
				"addLabel(\"OUT\",cat(\"c\",\"a\",[\"x\",\"y\"]))",
				"addLabel(\"OUT\",isInt(\"d\"))",
				"addLabel(\"OUT\",isInt(2.5))",
				"set_stat(\"Q1\",2,\"Q2\",3)",
				"addLabel(\"OUT\",get_stat(\"Q1\",2,\"Q2\",3))",
				"addLabel(\"OUT\",now())",
				"addLabel(\"OUT\",hour())",
				"addLabel(\"OUT\",day())",
				"addLabel(\"OUT\",month())",
				"addLabel(\"OUT\",year())",
				"addLabel(\"OUT\",minute())",
				"addLabel(\"OUT\",second())",
				"addLabel(\"OUT\",now())",
				"showQuestion(\"OUT\")");
		List<String> labels = shown(1).getLabels();
		// The first four labels are the cat result, isInt of the stored 3.0 (true), isInt of 2.5
		// (false) and get_stat read back just after set_stat (1).
		assertEquals(Arrays.asList("ax y ", "true", "false", "1"), labels.subList(0, 4));
		// without an argument each time field is read at the moment the line runs
		long before = Long.parseLong(labels.get(4)), after = Long.parseLong(labels.get(11));
		// The six field labels lie between the two now() labels, so each field must match one of
		// those two moments, which covers a field that ticks over while the lines run.
		int[] fields = { Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR, Calendar.MINUTE, Calendar.SECOND };
		for (int i = 0; i < fields.length; i++) {
			// Calendar.MONTH counts from 0, so the script's month is lowered by one first: a
			// script month of 3 is compared with 2.
			int value = Integer.parseInt(labels.get(5 + i)) - (fields[i] == Calendar.MONTH ? 1 : 0);
			assertTrue(labels.get(5 + i), value == field(before, fields[i]) || value == field(after, fields[i]));
		}
	}

	@Test
	public void modalitiesWithTheSameTextAllSortedAndValidAddressesAccepted() throws Exception
	{
		start("createQuestion(\"Q\",\"Fruit\",4)",
				"addModality(\"Q\",\"Pear\",\"1\")",
				"addModality(\"Q\",\"Apple\",\"2\")",
				"addModality(\"Q\",\"Pear\",\"3\")",
				"sort(\"Q\",1)",
				"addLabel(\"Q\",isEmail(\"jo@example.com\"))",
				"addLabel(\"Q\",isEmail(\"jean-luc@example.com\"))",
				"addLabel(\"Q\",isEmail(\"anne+shop@example.com\"))",
				"addLabel(\"Q\",isEmail(\"anne@example.museum\"))",
				"addLabel(\"Q\",isEmail(\"anne@example\"))",
				"showQuestion(\"Q\")");
		EngineQuestion question = shown(1);
		// Sorting puts Apple (code 2) first and keeps the two Pears in the order they were added,
		// 1 then 3.
		assertEquals(Arrays.asList("2", "1", "3"), question.getModalitiesCode());
		// The addresses with a dotted domain pass, including those with a hyphen, a plus sign or a
		// long last part; the one with no dot after the @ fails.
		assertEquals(Arrays.asList("true", "true", "true", "true", "false"), question.getLabels());
	}

	@Test
	@Config(qualifiers = "large")
	public void answersReadBackByTheScript() throws Exception
	{
		ScriptAction script = start("createQuestion(\"SAT_A\",\"Satisfaction\",4)",
				"addLabel(\"SAT_A\",\"How satisfied are you?\")",
				"addLabel(\"SAT_A\",\"Price\")",
				"addModality(\"SAT_A\",\"Low\",\"1\")",
				"addModality(\"SAT_A\",\"High\",\"2\")",
				"addProperty(\"SAT_A\",\"event\",\"gridStart\")",
				"createQuestion(\"SAT_B\",\"Satisfaction\",4)",
				"addLabel(\"SAT_B\",\"Service\")",
				"addModality(\"SAT_B\",\"Low\",\"1\")",
				"addModality(\"SAT_B\",\"High\",\"2\")",
				"addProperty(\"SAT_B\",\"event\",\"gridEnd\")",
				"showQuestion(\"SAT_A\")",
				"showQuestion(\"SAT_B\")",
				"createQuestion(\"R\",\"Ranking\",7)",
				"addModality(\"R\",\"Price\",\"1\")",
				"addModality(\"R\",\"Service\",\"2\")",
				"showQuestion(\"R\")",
				"createQuestion(\"OUT\",\"Results\",5)",
				"addLabel(\"OUT\",ansl(\"SAT_A\"))",
				"addLabel(\"OUT\",toString(ansi(\"R\")))",
				"showQuestion(\"OUT\")");
		// the grid screen saves each row, its first row being the grid itself
		EngineQuestion grid = shown(1);
		// SAT_A and SAT_B, marked gridStart and gridEnd, reach the listener as one question of
		// type 1001 rather than two.
		assertEquals(1001, grid.getType());
		// Subquestion 0 answers SAT_A with code 2, which ansl reads back below as its text High.
		script.saveAnswer(grid.getSubquestions().get(0), "2");
		script.saveAnswer(grid.getSubquestions().get(1), "1");
		// Resumes the script after the grid's answers; until then the ranking question is not
		// shown.
		script.readToNextStop();
		// the ranking screen saves "code%rank" for every item
		script.saveAnswer(shown(2), "2%1", "1%2");
		script.readToNextStop();
		// ansl turns SAT_A's code 2 into its modality text; the ranking with Service first and
		// Price second comes back from ansi as "1,0".
		assertEquals(Arrays.asList("High", "1,0"), shown(3).getLabels());
	}

	private ScriptAction start(String... lines) throws Exception
	{
		Host.newProcess();
		Context context = RuntimeEnvironment.getApplication();
		// Id 1 here must match the getById lookup and the survey id given to the Case below.
		new Survey(1, "Rules", "1", false, null, 0, 0, false, true, true, false, false, true, false, -1, 0).insert(context);
		Survey survey = Survey.getById(context, 1);
		File file = survey.getScriptFile(context, false);
		// The engine reads the script from the survey's script file, which the case is pointed at
		// through surveyFile.
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
		Case caze = new Case(-1, 1, -1, "-000000001", 0, 0, "", null, false);
		caze.insert(context);
		caze.surveyFile = file.getAbsolutePath();
		// The interview starts with no earlier case values, quotas or flags.
		ScriptAction script = ScriptAction.getInstance(context, survey, caze, new ArrayList<CaseValue>(), new ArrayList<Quota>(), new HashMap<String, Boolean>());
		script.addInterviewListener(this);
		// Called before the first readToNextStop, in the order the app itself starts a script.
		script.checkQuotasWithoutQuestion();
		script.readToNextStop();
		return script;
	}

	/** Waits, boundedly, for the engine thread to show its count-th question. */
	private EngineQuestion shown(int count) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about ten seconds. The loop stops early once enough
		// questions have arrived or the interview has ended, and idling lets work posted to the
		// main looper run.
		for (int i = 0; i < 1000 && shown.size() < count && ended == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Gives a clear failure when the script finished or was canceled instead of showing the
		// question.
		assertNull("the interview ended", ended);
		// Exactly count questions, so a question shown beyond the one awaited also fails the test.
		assertEquals(count, shown.size());
		return shown.get(count - 1);
	}

	private static int field(long millis, int field)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(field);
	}

	@Override
	public void showQuestion(EngineQuestion question)
	{
		shown.add(question);
	}

	@Override
	public void interviewCanceled(boolean saveInterview, boolean deleteInterview, long startedAt, EngineSurvey survey, String deviceId, double latitude, double longitude,
			double altitude, double accuracy, LinkedHashMap<String, EngineAnswer> answers, EngineCase currentCase)
	{
		ended = "aborted";
	}

	@Override
	public void interviewFinished(boolean reachedQuota, long startedAt, EngineSurvey survey, String deviceId, double latitude, double longitude,
			double altitude, double accuracy, LinkedHashMap<String, EngineAnswer> answers, EngineCase currentCase, Collection<EngineQuota> quotas)
	{
		ended = "finished";
	}

	@Override
	public void showMessage()
	{
	}

	@Override
	public boolean quotaIncrementRequested(EngineQuota quota)
	{
		// Grants each requested quota increment.
		return true;
	}

	@Override
	public void interviewAborded()
	{
	}

	@Override
	public void createAppointment()
	{
	}
}
