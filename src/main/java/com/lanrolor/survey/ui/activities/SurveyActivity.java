/*
 * Shows a survey's cases and quotas as action-bar tabs and runs interviews for its cases through
 * the script engine's ScriptAction. For a CAMI survey there are no tabs: onCreate opens an
 * interview at once, unless the interview limit has been reached. onCaseItemClick loads the case's
 * values, the quotas and the detected device features into the engine. The engine then calls back
 * through EngineInterviewListener to show questions, ask about quota increments and report a
 * finish, cancel or abort. saveInterview stores the Interview, its media rows and the quota and
 * survey counters. exitInterview then goes back to the cases list or closes the activity.
 */
package com.lanrolor.survey.ui.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;

import com.bugsense.trace.BugSenseHandler;
import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineCase;
import com.lanrolor.engine.EngineInterviewListener;
import com.lanrolor.engine.EngineMedia;
import com.lanrolor.engine.EngineQuestion;
import com.lanrolor.engine.EngineQuota;
import com.lanrolor.engine.EngineSurvey;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.engine.ScriptInterpreter;
import com.lanrolor.survey.R;
import com.lanrolor.survey.common.FragmentUtils;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.CaseValue;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.InterviewMedia;
import com.lanrolor.survey.objects.Quota;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.ui.fragments.CasesFragment;
import com.lanrolor.survey.ui.fragments.QuotasFragment;
import com.lanrolor.survey.ui.fragments.questions.QuestionFragment;
import com.lanrolor.survey.ui.fragments.questions.QuestionFragmentFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SurveyActivity extends BaseActivity implements AppConstants, ActionBar.TabListener, CasesFragment.OnItemClickListener, EngineInterviewListener {
    private static final String TAG = SurveyActivity.class.getSimpleName();
    /**
     * Read from the launching intent, with 0 when the extra is absent; every lookup of the survey,
     * cases and quotas uses this id.
     */
    private long mSurveyId;
    /**
     * Static, so it is shared by every instance and outlives an activity recreated mid-interview.
     * showQuestion sets it and exitInterview clears it; tab selection, back navigation and the tab
     * mode in onCreate all depend on it.
     */
    private static boolean mIsInterviewing;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferred theme is applied before setContentView so the inflated layout uses it.
        getTheme().applyStyle(Preferences.getTheme(this), true);
        setContentView(R.layout.activity_survey);

        mSurveyId = getIntent().getLongExtra("com.sypiens.extra.SURVEY_ID", 0);

        Survey survey = Survey.getById(this, mSurveyId);

        // Tab navigation is turned on only for a non-CAMI survey with no interview running, so a
        // recreated activity keeps showing its question instead of tabs.
        if (!mIsInterviewing && !survey.isCAMI()) {
            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        // The no-argument getInstance can return null when no engine exists yet. Registering with
        // an existing engine lets a recreated activity keep receiving the callbacks of an
        // interview already under way.
        ScriptAction sa = ScriptAction.getInstance();
        if (sa != null)
            sa.addInterviewListener(this);

        if (!survey.isCAMI()) {
            ActionBar.Tab tab = getSupportActionBar().newTab();
            tab.setText(getString(R.string.tab_cases));
            tab.setTabListener(SurveyActivity.this);
            // The tag is the tab's string resource id, which onTabSelected compares to choose the
            // fragment.
            tab.setTag(R.string.tab_cases);
            getSupportActionBar().addTab(tab);

            tab = getSupportActionBar().newTab();
            tab.setText(getString(R.string.tab_quotas));
            tab.setTabListener(SurveyActivity.this);
            tab.setTag(R.string.tab_quotas);
            getSupportActionBar().addTab(tab);
        } else {
            // A CAMI survey has no case list, so an interview is opened directly.
            if (savedInstanceState == null) // Don't reopen interview when coming back from rotation
            {
                List<Case> cases = Case.findBySurvey(this, mSurveyId);
                // A maximum of -1 means there is no limit on the number of interviews
                if (survey.getMaxNumberOfInterviews() != -1 && survey.getInterviewCountForMaxNumberOfInterviews() >= survey.getMaxNumberOfInterviews()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("").setMessage(R.string.lbl_limite_msg).setPositiveButton(android.R.string.ok, null).create();
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            SurveyActivity.this.finish();
                        }
                    });
                    alertDialog.show();
                } else {
                    // Only the last case in the list is checked. With cases [completed, open], the
                    // open one is resumed; with [open, completed], a new case is created.
                    if (cases.size() > 0 && !cases.get(cases.size() - 1).isCompleted())
                        onCaseItemClick(cases.get(cases.size() - 1));
                    else {
                        // The new case is inserted before it is opened, so the engine and the
                        // later saves work on a stored case.
                        Case c = new Case(-1, mSurveyId, -1, "-000000001", 0, 0, "", null, false);
                        c.insert(this);
                        onCaseItemClick(c);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScriptAction sa = ScriptAction.getInstance();
        if (sa != null)
            sa.removeInterviewListener(this);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // While an interview is running, selecting a tab changes nothing, so the question fragment
        // is not replaced.
        if (!mIsInterviewing) {
            if ((Integer) tab.getTag() == R.string.tab_cases) {
                CasesFragment casesFragment = CasesFragment.getInstance(mSurveyId);
                ft.replace(R.id.frame_content, casesFragment);
            } else if ((Integer) tab.getTag() == R.string.tab_quotas) {
                QuotasFragment quotasFragment = QuotasFragment.newInstance(mSurveyId);
                ft.replace(R.id.frame_content, quotasFragment);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!mIsInterviewing) {
            super.onBackPressed();
        } else {
            // During an interview, back steps to the previous question instead of leaving the
            // activity.
            ScriptAction.getInstance().showPreviousQuestion();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onCaseItemClick(Case c) {
        try {
            if (!c.isCompleted()) {
                byte[] state = c.getSavedState();
                List<CaseValue> caseValues = CaseValue.findByCase(this, c.getId());
                List<Quota> quotas = Quota.findBySurvey(this, mSurveyId);
                Survey survey = Survey.getById(this, mSurveyId);
                // A case with no recorded script gets the survey's current script path stored on
                // it before the engine starts.
                if (TextUtils.isEmpty(c.surveyFile)) {
                    c.surveyFile = survey.getScriptFile(this).getAbsolutePath();
                    c.update(this);
                }
                // A case with saved state is restored: its state is loaded before the current
                // question is shown. A fresh case checks the quotas that need no question and then
                // reads the script to its first stop.
                if (state != null) {
                    ScriptAction sa = ScriptAction.getInstance(this, survey, c, caseValues, quotas, getAvailableFeatures());
                    sa.addInterviewListener(this);
                    sa.loadScriptState();
                    sa.showCurrentQuestion();
                    sa.checkQuotasWithoutQuestion();

                } else {
                    ScriptAction sa = ScriptAction.getInstance(this, survey, c, caseValues, quotas, getAvailableFeatures());
                    sa.addInterviewListener(this);
                    sa.checkQuotasWithoutQuestion();
                    sa.readToNextStop();
                }
                // Crash reports from here on carry the survey version.
                BugSenseHandler.addCrashExtraData("versionId", survey.getVersion());
            } else
                // Completed cases only display an alert
                new AlertDialog.Builder(this).setTitle("").setMessage(R.string.toast_case_completed).setPositiveButton(android.R.string.ok, null).show();
        } catch (Exception e) {
            // Any failure while opening the case is only printed; the screen stays as it was.
            e.printStackTrace();
        }
    }

    @Override
    public void interviewCanceled(boolean needsToBeSaved, boolean needsToBeDeleted, long startedAt, EngineSurvey survey, String deviceId, double latitude, double longitude,
            double altitude, double accuracy, LinkedHashMap<String, EngineAnswer> currentAnswers, EngineCase currentCase) {
        // Answers are kept, as an incomplete interview, only when there are some and saving was
        // asked for. Deletion happens only when nothing was saved. Either way the interview is
        // then left.
        if (currentAnswers.size() > 0 && needsToBeSaved)
            saveInterview(startedAt, survey, deviceId, latitude, longitude, altitude, accuracy, currentAnswers, currentCase, false, null);
        else if (needsToBeDeleted)
            deleteInterview(currentCase);
        exitInterview();
    }

    private void deleteInterview(EngineCase currentCase) {
        // Any interview stored for the case is removed first, then the case itself.
        Interview interview = Interview.getByCaseId(this, currentCase.getId());
        if (interview != null)
            interview.delete(this);
        currentCase.delete(this);
    }

    private void saveInterview(long startedAt, EngineSurvey survey, String deviceId, double latitude, double longitude, double altitude, double accuracy,
            LinkedHashMap<String, EngineAnswer> currentAnswers, EngineCase currentCase, boolean completed, Collection<EngineQuota> reachedQuota) {
        // Save interview data
        JSONArray answers = new JSONArray();
        for (EngineAnswer answer : currentAnswers.values()) {
            try {
                // An answer that fails to serialize is left out, and the remaining answers are
                // still saved.
                answers.put(answer.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Date and time of the interview
        long finishedAt = System.currentTimeMillis();

        // Put all info in the Interview object
        Interview interview = Interview.getByCaseId(this, currentCase.getId());
        // The interview is looked up by case id, so saving the same case again updates one record
        // instead of adding another.
        if (interview == null) {
            interview = new Interview(this, startedAt, finishedAt, survey, deviceId, latitude, longitude, altitude, accuracy, answers, currentCase.getId(), -1, completed, true);
            interview.insert(this);
        } else {
            interview.setAnswers(answers);
            interview.setIsCompleted(completed);
            // While the quotas, case and media are written, the record stays flagged as synced; it
            // is flagged unsynced only at the end of the method.
            interview.setIsSynced(true);
            interview.setEndTime(finishedAt);
            interview.update(this);
        }

        // Update all incremented quotas
        if (reachedQuota != null) {
            for (EngineQuota quota : reachedQuota) {
                // Only quotas flagged for increment are counted. Each counts once toward both the
                // user and the total frequency.
                if (quota.mustBeIncremented()) {
                    quota.setUserFrequency(quota.getUserFrequency() + 1);
                    quota.setTotalFrequency(quota.getTotalFrequency() + 1);
                    quota.update(this);
                }
            }
        }

        // Completion clears the call date, closes the case and raises both survey counters. The
        // second counter is the one onCreate compares with the maximum number of interviews.
        if (completed) {
            currentCase.setCallDate(0);
            currentCase.setIsCompleted(true);
            currentCase.update(this);

            // Update count of interviews in Survey
            survey.setInterviewCount(survey.getInterviewCount() + 1);
            survey.setInterviewCountForMaxNumberOfInterviews(survey.getInterviewCountForMaxNumberOfInterviews() + 1);
            survey.update(this);

            // And it is completed, let's start the sync service
            if (Preferences.getAutoSync(this)) {
                // Automatic sync starts only for completed interviews, and only when the auto-sync
                // preference is on.
                startService(new Intent(this, SyncService.class));
            }
        }

        // Save the medias
        InterviewMedia.deleteByInterview(this, interview.getId());

        // Media rows are rebuilt from scratch: the interview's existing rows were just deleted, so
        // re-saving does not duplicate them. Each media-record answer with a non-null value
        // becomes one row holding the file path.
        for (EngineAnswer answer : currentAnswers.values()) {
            EngineQuestion question = answer.getQuestion();
            // A media record question has an attached file as its answer
            if (question.getType() == EngineQuestion.TYPE_MEDIA_RECORD) {
                String questionName = question.getName();
                String mediaType = question.getProperty("mediaType");
                // If the answer has a value, we record it as a media of the interview
                if (answer.getValue() != null) {
                    String path = answer.getValue();
                    InterviewMedia media = new InterviewMedia(-1, interview.getId(), questionName, mediaType, path);
                    media.insert(this);
                }
            }
        }

        // This is the last write, so the interview is flagged unsynced only once its answers,
        // case, counters and media are stored.
        interview.setIsSynced(false);
        interview.update(this);
    }

    @Override
    public void interviewAborded() {
        exitInterview();
    }

    private void exitInterview() {
        ScriptAction.getInstance().removeInterviewListener(this);
        Survey s = Survey.getById(this, mSurveyId);
        // A missing survey is handled like a CAMI one: the activity finishes instead of returning
        // to a cases list.
        if (s == null || s.isCAMI()) { // When it's a cami interview, s.isCAMI returns true. The cami interview has to terminate.
            finish();
            mIsInterviewing = false;
        } else {
            CasesFragment casesFragment = CasesFragment.getInstance(mSurveyId);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame_content, casesFragment);
            // commitAllowingStateLoss lets the transaction run even after the state has been
            // saved, where commit would throw an IllegalStateException.
            ft.commitAllowingStateLoss();
            try {
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            } catch (Exception e) {
                // A failure to restore tab mode is reported as an event instead of ending the
                // activity.
                BugSenseHandler.sendEvent("Exception handled in SurveyActivity.exitInterview()");
            }
            mIsInterviewing = false;
        }
    }

    @Override
    public void showQuestion(EngineQuestion question) {
        BugSenseHandler.addCrashExtraData("currentQuestion", question.getName());
        // Remove backstacked fragment and display a new question
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count does not change inside the loop; one pop is
        // queued for each entry present at the start.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        QuestionFragment fragment = QuestionFragmentFactory.getQuestionFragment(question);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_content, fragment);
        ft.commitAllowingStateLoss();
        // Standard mode hides the tabs while a question is on screen.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mIsInterviewing = true;
    }

    @Override
    public void createAppointment() {
    }

    @Override
    public boolean quotaIncrementRequested(EngineQuota quota) {
        // STATUS_MUST_STOP means the quota is reached
        if (quota.getTotalFrequency() > 0 && quota.getTotalQuota() > 0 && quota.getTotalFrequency() >= quota.getTotalQuota())
            return quota.getTotalQuotaStatus() != EngineQuota.STATUS_MUST_STOP;
        else if (quota.getUserFrequency() > 0 && quota.getUserQuota() > 0 && quota.getUserFrequency() >= quota.getUserQuota())
            return quota.getUserQuotaStatus() != EngineQuota.STATUS_MUST_STOP;
        return true;
    }

    @Override
    public void interviewFinished(boolean reachedQuota, long startedAt, EngineSurvey survey, String deviceId, double latitude, double longitude, double altitude, double accuracy,
            LinkedHashMap<String, EngineAnswer> currentAnswers, EngineCase currentCase, Collection<EngineQuota> completedQuotas) {
        // The completed interview and its quotas are saved before leaving, and the quota message
        // appears only after exitInterview has run.
        saveInterview(startedAt, survey, deviceId, latitude, longitude, altitude, accuracy, currentAnswers, currentCase, true, completedQuotas);
        exitInterview();
        if (reachedQuota)
            showMessage();
    }

    @Override
    public void showMessage() {
        new AlertDialog.Builder(this).setTitle("").setMessage(R.string.dialog_quota_reached_text).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Detects the device capabilities made available to the script engine.
     */
    @TargetApi(9)
    private HashMap<String, Boolean> getAvailableFeatures() {
        // Capability keys are added only when the capability exists, so a missing key means
        // unavailable; isTablet is the one key that can hold false.
        HashMap<String, Boolean> availableFeatures = new HashMap<String, Boolean>();

        // From API 9, each camera is opened and then released. Picture and video are offered when
        // any camera opens and a matching capture intent exists. A camera that fails to open
        // throws a RuntimeException and is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            int cameraNumber = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraNumber; ++i) {
                Camera cam = null;
                try {
                    cam = Camera.open(i);
                    if (cam != null) {

                        if (FragmentUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
                            availableFeatures.put("cantakepicture", true);

                        if (FragmentUtils.isIntentAvailable(this, MediaStore.ACTION_VIDEO_CAPTURE))
                            availableFeatures.put("cantakevideo", true);

                        cam.release();
                    }
                } catch (RuntimeException e) {
                    // Work on the next camera
                }

            }

        } else { // Deprecated method required in old android
            Camera cam = null;
            try {
                // On older versions only the default camera can be opened; failing to open it
                // leaves both camera keys absent.
                cam = Camera.open();
                if (cam != null) {
                    if (FragmentUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
                        availableFeatures.put("cantakepicture", true);

                    if (FragmentUtils.isIntentAvailable(this, MediaStore.ACTION_VIDEO_CAPTURE))
                        availableFeatures.put("cantakevideo", true);

                    cam.release();
                }
            } catch (RuntimeException e) {
                // Nothing to do
            }

        }

        // Audio is tested by preparing a recorder that writes to a timestamp-named file in the
        // media directory. A successful prepare enables audio. The recorder is released on every
        // path, and the file is deleted afterwards.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File fileCapture = new File(EngineMedia.DIR_MEDIAS, String.valueOf(System.currentTimeMillis()));
            MediaRecorder audioRecord = new MediaRecorder();
            audioRecord.setAudioSource(MediaRecorder.AudioSource.MIC);
            audioRecord.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            audioRecord.setOutputFile(fileCapture.getAbsolutePath());
            audioRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            try {
                audioRecord.prepare();
                availableFeatures.put("cantakeaudio", true);
                audioRecord.release();
            } catch (IllegalStateException e) {
                audioRecord.release();
            } catch (IOException e) {
                audioRecord.release();
            }
            fileCapture.delete();
        }

        PackageManager pm = this.getPackageManager();
        // Geolocation counts as available with either a GPS or a network location provider.
        if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) || pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))
            availableFeatures.put("hasgeolocation", true);

        // These flags are set the same way on every device.
        availableFeatures.put("arrays-4.3", true);

        availableFeatures.put("isTabletAvailable", true);
        // Whether the device counts as a tablet is decided by ScriptInterpreter.isLarge.
        availableFeatures.put("isTablet", ScriptInterpreter.isLarge(this));

        return availableFeatures;
    }

}
