/*
 * Shows a fixed message with a single finish button whose press goes to the target fragment.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrolor.survey.R;

public class QuotaReachedDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_quota_reached_title);
		builder.setMessage(getString(R.string.dialog_quota_reached_text));
		// Cancelling by back or outside touch bypasses this listener, so the target is told only
		// about the button.
		builder.setPositiveButton(R.string.dialog_quota_reached_finish, mDialogClickListener);

		return builder.create();
	}

	private OnClickListener mDialogClickListener = new OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Result code is -1, the positive button, and no intent is sent.
			getTargetFragment().onActivityResult(getTargetRequestCode(), which, null);
		}
	};
}
