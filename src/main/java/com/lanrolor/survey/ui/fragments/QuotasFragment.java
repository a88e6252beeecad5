/*
 * Lists the quotas of one survey, reading them from storage when the activity is created and again
 * when a broadcast reports that the quotas request returned HTTP 200. The survey id comes from the
 * arguments set by newInstance. The survey's hideGlobalQuota flag is passed to the adapter and is
 * false when the survey is not found.
 */
package com.lanrolor.survey.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrolor.survey.adapters.QuotaAdapter;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.objects.Quota;
import com.lanrolor.survey.objects.Survey;

import java.net.HttpURLConnection;
import java.util.List;

public class QuotasFragment extends BaseListFragment implements AppConstants, ServicesConstants {
    private long mSurveyId;

    public static QuotasFragment newInstance(long surveyId) {
        QuotasFragment fragment = new QuotasFragment();

        Bundle args = new Bundle();
        args.putLong("com.sypiens.extra.SURVEY_ID", surveyId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The inherited filter has no action, so this line is what lets network responses reach
        // onReceiveBroadcast; super must run first because it creates the filter.
        intentFilter.addAction("com.sypiens.action.NETWORK_RESPONSE");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSurveyId = getArguments().getLong("com.sypiens.extra.SURVEY_ID");
        loadListView();
    }

    private void loadListView() {
        List<Quota> quotas = Quota.findBySurvey(getActivity(), mSurveyId);
        Survey s = Survey.getById(getActivity(), mSurveyId);
        QuotaAdapter adapter = new QuotaAdapter(getActivity(), quotas, s != null ? s.hideGlobalQuota : false);
        getListView().setAdapter(adapter);
        // Switches the ListFragment from its progress indicator to the list.
        setListShown(true);
    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        // Other services and non-200 statuses leave the list unchanged.
        if (intent.getAction().equals("com.sypiens.action.NETWORK_RESPONSE")) {
            int service = intent.getExtras().getInt("com.sypiens.extra.REQUEST_SERVICE");
            int status = intent.getExtras().getInt("com.sypiens.extra.RESPONSE_STATUS");

            switch (service) {
                case SERVICE_GET_QUOTAS: {
                    switch (status) {
                        case HttpURLConnection.HTTP_OK: {
                            loadListView();
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    break;
                }

                default: {
                    break;
                }

            }
        }
    }
}
