/*
 * Gives dialog-capable fragments a broadcast receiver that passes each broadcast it receives to
 * the overridable onReceiveBroadcast hook. The filter and receiver are built in onAttach,
 * registered with the host activity in onCreate and unregistered in onDestroy. Subclasses that add
 * actions must do so in their own onAttach after calling super, which runs before registration.
 */
package com.lanrolor.survey.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrolor.survey.R;
import com.lanrolor.survey.constants.AppConstants;

public class BaseFragment extends DialogFragment implements AppConstants {
    private BroadcastReceiver broadcastReceiver;
    protected IntentFilter intentFilter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        intentFilter = new IntentFilter();
        intentFilter.addCategory(getString(R.string.app_name));
        intentFilter.addAction("com.sypiens.action.NETWORK_RESPONSE");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveBroadcast(context, intent);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run by now, so both the receiver and the filter are set.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; catching here keeps
            // super.onDestroy reachable.
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Does nothing by default; subclasses override it to react to broadcasts.
     */
    public void onReceiveBroadcast(Context context, Intent intent) {

    }
}
