/*
 * Shows the downloaded surveys, opens a chosen one in SurveyActivity, shows how many interviews
 * still wait for upload, and reflects sync progress. Besides the inherited network response
 * action, it also listens for network start broadcasts. Start events set a status text, plus a
 * progress bar for script and media downloads, while any response clears them and refreshes the
 * affected data. The list and the waiting count are rebuilt on every resume. The refresh menu item
 * starts SyncService unless a download panel is showing while auto sync is on.
 */
package com.lanrolor.survey.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrolor.engine.EngineSurvey;
import com.lanrolor.survey.R;
import com.lanrolor.survey.adapters.SurveyAdapter;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.Survey;
import com.lanrolor.survey.objects.SurveyMedia;
import com.lanrolor.survey.ui.activities.SurveyActivity;

import java.net.HttpURLConnection;
import java.util.List;

public class SurveysListFragment extends BaseFragment implements AppConstants, ServicesConstants, AdapterView.OnItemClickListener {
    private SurveyAdapter mAdapterSurvey;

    private ListView mUiListSurvey;
    private TextView mUiTextInterviews;
    private TextView mUiTextStatus;
    private ProgressBar mUiProgressDownload;
    private LinearLayout mUiLinearDownload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu callbacks below depend on this.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This is added after super builds the filter with the response action, so the
        // registration in onCreate covers both actions.
        intentFilter.addAction("com.sypiens.action.NETWORK_START");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_surveys, null);

        mUiListSurvey = (ListView) root.findViewById(R.id.list_survey);
        mUiListSurvey.setCacheColorHint(Color.TRANSPARENT);
        // Single choice lets the clicked row stay marked.
        mUiListSurvey.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mUiListSurvey.setOnItemClickListener(this);

        mUiTextInterviews = (TextView) root.findViewById(R.id.text_interviews);
        mUiProgressDownload = (ProgressBar) root.findViewById(R.id.progress_download);
        mUiLinearDownload = (LinearLayout) root.findViewById(R.id.linear_download);
        mUiTextStatus = (TextView) root.findViewById(R.id.text_status);

        return root;
    }

    @Override
    public void onResume() {
        updateSurveys();
        updateWaitingInterviews();
        super.onResume();
    }

    private void updateSurveys() {
        // A new adapter replaces the old one on each resume, and the broadcast handler later
        // updates this instance in place.
        List<Survey> downloadedSurvey = Survey.getDownloadedSurveysWOMTD(getActivity());

        mAdapterSurvey = new SurveyAdapter(getActivity(), downloadedSurvey);
        mUiListSurvey.setAdapter(mAdapterSurvey);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.survey_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // This reduces to "panel not visible, or auto sync off". For example, a visible
                // panel with auto sync on starts nothing, while a hidden panel always starts the
                // service.
                if (mUiLinearDownload.getVisibility() != View.VISIBLE || mUiLinearDownload.getVisibility() == View.VISIBLE && !Preferences.getAutoSync(getActivity()))
                    getActivity().startService(new Intent(getActivity(), SyncService.class));
                // The item counts as handled even when no sync is started.
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id, narrowed to int, is used as the survey id, and ids with no matching survey
        // are ignored.
        EngineSurvey survey = Survey.getById(getActivity(), (int) id);

        if (survey != null) {
            Intent surveyIntent = new Intent(getActivity(), SurveyActivity.class);
            surveyIntent.putExtra("com.sypiens.extra.SURVEY_ID", survey.getId());
            startActivity(surveyIntent);
        }
    }

    private void updateWaitingInterviews() {
        // The unsynced interviews are counted by loading them all and taking the list size.
        int interviewsCount = Interview.findAllNotSynced(getActivity()).size();

        if (interviewsCount > 0) {
            String message = getString(R.string.text_waiting_interviews);
            // The string resource is a format pattern that takes the count; with 3 waiting, its
            // text shows 3.
            mUiTextInterviews.setText(String.format(message, interviewsCount));
            mUiTextInterviews.setVisibility(View.VISIBLE);
        } else
            mUiTextInterviews.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // The service extra is read before branching, so both actions are expected to carry it.
        int service = intent.getExtras().getInt("com.sypiens.extra.REQUEST_SERVICE");

        if (action.equals("com.sypiens.action.NETWORK_START")) {
            switch (service) {
                case SERVICE_GET_SURVEYS: {
                    mUiTextStatus.setText(R.string.text_getting_surveys);
                    break;
                }

                case SERVICE_GET_SCRIPT: {
                    // The bar's maximum is the number of surveys still to download, and its
                    // progress is the number now listed; for example, 5 to download with 2 listed
                    // shows 2 of 5.
                    List<Survey> surveysToDownload = Survey.getSurveysToDownload(getActivity());

                    mUiProgressDownload.setMax(surveysToDownload.size());
                    mUiProgressDownload.setProgress(mAdapterSurvey.getCount());
                    mUiLinearDownload.setVisibility(View.VISIBLE);
                    mUiProgressDownload.setVisibility(View.VISIBLE);

                    mUiTextStatus.setText(R.string.text_downloading_surveys);
                    break;
                }

                case SERVICE_GET_MEDIA:
                    // The broadcast carries the media item being fetched, and its survey decides
                    // the totals.
                    SurveyMedia currentSurveyMedia = (SurveyMedia) intent.getSerializableExtra("com.sypiens.extra.SURVEY_MEDIA");
                    int allMedias = SurveyMedia.getCountBySurvey(context, currentSurveyMedia.getSurvey());
                    mUiProgressDownload.setMax(allMedias);
                    // Progress is the total minus what checkMedias returns; with 10 media items
                    // and a result of 4, the bar shows 6 of 10.
                    mUiProgressDownload.setProgress(allMedias - Survey.checkMedias(context, currentSurveyMedia.getSurvey()));
                    mUiLinearDownload.setVisibility(View.VISIBLE);
                    mUiProgressDownload.setVisibility(View.VISIBLE);
                    mUiTextStatus.setText(R.string.text_downloading_surveys);
                    break;

                case SERVICE_GET_QUOTAS: {
                    mUiTextStatus.setText(R.string.text_getting_quotas);
                    break;
                }

                case SERVICE_GET_CASES: {
                    mUiTextStatus.setText(R.string.text_getting_cases);
                    break;
                }

                default: {
                    break;
                }

            }
        } else if (action.equals("com.sypiens.action.NETWORK_RESPONSE")) {
            int status = intent.getExtras().getInt("com.sypiens.extra.RESPONSE_STATUS");

            // Every response, whatever its service or status, clears the status text and hides the
            // download panel.
            mUiTextStatus.setText("");
            mUiProgressDownload.setVisibility(View.GONE);
            mUiLinearDownload.setVisibility(View.GONE);

            switch (service) {
                case SERVICE_GET_SCRIPT: {
                    switch (status) {
                        case HttpURLConnection.HTTP_OK: {
                            // A successful script download updates the existing adapter with the
                            // refreshed list of downloaded surveys.
                            mAdapterSurvey.update(Survey.getDownloadedSurveysWOMTD(getActivity()));
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    break;
                }

                case SERVICE_SEND_INTERVIEW: {
                    // This runs for any status, so the waiting count matches whatever the upload
                    // left unsynced.
                    updateWaitingInterviews();
                    break;
                }

            }
        }
    }
}
