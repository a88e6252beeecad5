/*
 * Lists the cases of one survey under a header holding an add button, and hands the chosen or
 * newly created case to the host activity. The survey id travels in the fragment arguments and is
 * read in onCreateView; the survey itself is loaded in onActivityCreated. The list is rebuilt from
 * storage on every resume, after a case is added, and when a case download broadcast reports HTTP
 * 200. Once the survey's interview limit is reached, both adding and opening a case show a dialog
 * instead.
 */
package com.lanrolor.survey.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.adapters.CaseAdapter;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.Survey;

import java.net.HttpURLConnection;
import java.util.List;

public class CasesFragment extends BaseFragment implements AppConstants, View.OnClickListener, AdapterView.OnItemClickListener, ServicesConstants {
    private CaseAdapter mAdapter;

    private View mHeaderView;
    private ListView mUiListCases;
    private Button mUiButtonAdd;

    private long mSurveyId;
    /**
     * The host activity is cast to this type in onActivityCreated, so a host that doesn't
     * implement the interface fails there with a ClassCastException.
     */
    private OnItemClickListener mListener;
    private Survey mSurvey;

    public interface OnItemClickListener {
        void onCaseItemClick(Case caseItem);
    }

    /**
     * Use this factory, because onCreateView reads the survey id from the arguments bundle it
     * sets.
     */
    public static CasesFragment getInstance(long surveyId) {
        CasesFragment fragment = new CasesFragment();

        Bundle args = new Bundle();
        args.putLong("com.sypiens.extra.SURVEY_ID", surveyId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the inflated layout is itself the ListView, and it is returned as the
        // fragment's view.
        mUiListCases = (ListView) inflater.inflate(R.layout.fragment_cases, null);

        mSurveyId = getArguments().getLong("com.sypiens.extra.SURVEY_ID");
        mHeaderView = inflater.inflate(R.layout.header_cases, null);

        return mUiListCases;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListener = (OnItemClickListener) getActivity();
        mSurvey = Survey.getById(getActivity(), mSurveyId);

        mUiButtonAdd = (Button) mHeaderView.findViewById(R.id.button_add);
        mUiButtonAdd.setOnClickListener(this);
        // The add button is disabled when the survey says it cannot create a case; this is set
        // once per activity creation, not on each resume.
        mUiButtonAdd.setEnabled(mSurvey.canCreateCase());

        // The header is added before onResume sets any adapter; false makes it unselectable, and
        // it shifts item positions by one.
        mUiListCases.addHeaderView(mHeaderView, null, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadListView();
    }

    private void loadListView() {
        List<Case> cases = Case.findBySurvey(getActivity(), mSurveyId);
        mAdapter = new CaseAdapter(getActivity(), cases);
        // The property is a string, so any value other than "true" (case ignored) leaves case ids
        // visible.
        mAdapter.hideCaseId = Boolean.parseBoolean(mSurvey.getProperty("hideCaseId", "false"));
        mUiListCases.setAdapter(mAdapter);
        mUiListCases.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add: {
                // The survey is fetched again here rather than taken from mSurvey, so the limit
                // check sees current counts.
                Survey s = Survey.getById(getActivity(), mSurveyId);
                if (s == null) {
                    loadListView();
                } else {
                    // A maximum of -1 means no limit. For example, a maximum of 10 with 10 counted
                    // interviews shows the dialog, while -1 skips the check.
                    if (s.getMaxNumberOfInterviews() != -1 && s.getInterviewCountForMaxNumberOfInterviews() >= s.getMaxNumberOfInterviews()) {
                        new AlertDialog.Builder(getActivity()).setTitle("").setMessage(R.string.lbl_limite_msg).setPositiveButton(android.R.string.ok, null)
                                .show();
                    } else {
                        // The new case is inserted and the list reloaded so the case appears, then
                        // the case is passed to the host to open.
                        Case c = new Case(-1L, mSurveyId, -1L, "-000000001", 0L, 0, "", null, false);
                        c.insert(getActivity());
                        loadListView();
                        mListener.onCaseItemClick(c);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Survey s = Survey.getById(getActivity(), mSurveyId);
        // As for Add, a survey removed meanwhile only reloads the list.
        if (s == null) {
            loadListView();
        } else if (s.getMaxNumberOfInterviews() != -1 && s.getInterviewCountForMaxNumberOfInterviews() >= s.getMaxNumberOfInterviews()) {
            new AlertDialog.Builder(getActivity()).setTitle("").setMessage(R.string.lbl_limite_msg).setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            // The header view occupies position 0
            mListener.onCaseItemClick(mAdapter.getItem(position - 1));
        }
    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        // Only a successful case download refreshes the list; other services and statuses are
        // ignored.
        if (intent.getAction().equals("com.sypiens.action.NETWORK_RESPONSE")) {
            int service = intent.getExtras().getInt("com.sypiens.extra.REQUEST_SERVICE");
            int status = intent.getExtras().getInt("com.sypiens.extra.RESPONSE_STATUS");

            switch (service) {
                case SERVICE_GET_CASES: {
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
