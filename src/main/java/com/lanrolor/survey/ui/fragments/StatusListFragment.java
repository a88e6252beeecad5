/*
 * Shows every stored survey in a status list and lets the user start a sync from the options menu.
 * The adapter is filled once in onActivityCreated, and network responses then refresh it. A
 * successful surveys or script request reloads the survey list from storage, while a successful
 * interview upload or media download only redraws the rows from the data the adapter already
 * holds.
 */
package com.lanrolor.survey.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.adapters.StatusAdapter;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.objects.Survey;

import java.net.HttpURLConnection;

public class StatusListFragment extends BaseFragment implements AppConstants, ServicesConstants {
    private StatusAdapter mAdapter;

    private ListView mUiListStatuses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's menu callbacks below are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_statuses, null);

        mUiListStatuses = (ListView) root.findViewById(R.id.list_statuses);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new StatusAdapter(getActivity(), Survey.getAllSurveys(getActivity()));
        mUiListStatuses.setAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This uses the same menu resource as the surveys list, and only its refresh item is
        // handled here.
        inflater.inflate(R.menu.survey_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // The sync runs in SyncService, and its results arrive later as NETWORK_RESPONSE
                // broadcasts handled below.
                getActivity().startService(new Intent(getActivity(), SyncService.class));
                result = true;
                break;
            }

            default: {
                // Other items go to the default handling, and its return value is passed on.
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent) {
        // The inherited filter holds only this action; beyond it, only HTTP 200 responses for the
        // listed services change anything.
        if (intent.getAction().equals("com.sypiens.action.NETWORK_RESPONSE")) {
            int service = intent.getExtras().getInt("com.sypiens.extra.REQUEST_SERVICE");
            int status = intent.getExtras().getInt("com.sypiens.extra.RESPONSE_STATUS");

            switch (service) {
                case SERVICE_GET_SURVEYS:
                case SERVICE_GET_SCRIPT: {
                    switch (status) {
                        case HttpURLConnection.HTTP_OK: {
                            // The set of surveys may have changed, so a new list is queried and
                            // handed to the adapter.
                            mAdapter.updateSurveys(Survey.getAllSurveys(getActivity()));
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    break;
                }

                case SERVICE_SEND_INTERVIEW:
                case SERVICE_GET_MEDIA: {
                    switch (status) {
                        case HttpURLConnection.HTTP_OK: {
                            // The survey list stays the same, and only the rows are redrawn so
                            // their shown state is refreshed.
                            mAdapter.notifyDataSetChanged();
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
