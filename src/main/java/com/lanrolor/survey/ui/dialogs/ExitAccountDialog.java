/*
 * Confirms leaving the current screen and, on Yes, swaps in the fragment that matches the menu
 * item or tab id given to newInstance. The id travels in the fragment arguments, which are kept
 * when the fragment is recreated, and the listener reads it back when a button is pressed. No, or
 * an id matching no branch, changes nothing.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import com.lanrolor.survey.R;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.fragments.StatusListFragment;
import com.lanrolor.survey.ui.fragments.SurveysListFragment;
import com.lanrolor.survey.ui.fragments.others.HelpListFragment;
import com.lanrolor.survey.ui.fragments.others.SettingsListFragment;

public class ExitAccountDialog extends DialogFragment implements AppConstants
{
	private OnClickListener mDialogClickListener = new OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Arguments must come from newInstance, as they are read without a null check; the
				// tab branches also cast the host to MainActivity to select tab 0 or 1.
				int targetId = getArguments().getInt("com.sypiens.arg.ID");
				if (targetId == R.id.menu_help) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.frame_list, new HelpListFragment(), "help");
					// commitAllowingStateLoss does not throw if the activity state is already
					// saved, at the cost of losing the change on restore.
					ft.commitAllowingStateLoss();
				} else if (targetId == R.id.menu_settings) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.frame_list, new SettingsListFragment(), "settings");
					ft.commitAllowingStateLoss();
				} else if (targetId == R.string.tab_surveys) {
					((MainActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(0);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.frame_list, new SurveysListFragment(), "surveys");
					ft.commitAllowingStateLoss();
				} else if (targetId == R.string.tab_interviews) {
					((MainActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(1);
					// Unlike the other branches, the interviews list goes into frame_content
					// rather than frame_list.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.frame_content, new StatusListFragment(), "interviews");
					ft.commitAllowingStateLoss();
				}
			}
		}
	};

	public static ExitAccountDialog newInstance(int targetId)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("com.sypiens.arg.ID", targetId);
		ExitAccountDialog fragment = new ExitAccountDialog();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Together with the builder's setCancelable(false), only the two buttons can close the
		// dialog; back and outside touches are ignored.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_exit_account_title);
		builder.setMessage(R.string.dialog_exit_account_text);
		builder.setPositiveButton(R.string.button_yes, mDialogClickListener);
		builder.setNegativeButton(R.string.button_no, mDialogClickListener);
		builder.setCancelable(false);

		return builder.create();

	}
}
