/*
 * Shows a two-entry settings list and hands each tapped position to the hosting activity. The
 * adapter is filled in onCreate. The listener is bound later, in onActivityCreated, by casting the
 * activity to OnListItemClick, so any host must implement that interface.
 */
package com.lanrolor.survey.ui.fragments.others;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.constants.AppConstants;

import java.util.ArrayList;

public class SettingsListFragment extends ListFragment implements AppConstants {

	/**
	 * Set only in onActivityCreated; a host activity that does not implement OnListItemClick fails
	 * there with a ClassCastException.
	 */
	private OnListItemClick mListener;

	/** List item click listener */
	public interface OnListItemClick {
		/**
		 * Launches fragment matching Setting item clicked
		 * 
		 * @param position
		 *            - position of item clicked
		 */
		public void onSettingsListItemClick(int position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order of these entries fixes the positions the listener receives: 0 is display, 1 is
		// account.
		ArrayList<String> settings = new ArrayList<String>();
		settings.add(getString(R.string.setting_display));
		settings.add(getString(R.string.setting_account));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.item_simple, settings);
		setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		mListener = (OnListItemClick) getActivity();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The list has no header, so position maps straight to the entry order built in onCreate.
		mListener.onSettingsListItemClick(position);
	}
}
