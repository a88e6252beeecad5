/*
 * Shows a message with a single button whose press is reported to the target fragment.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrolor.survey.R;

public class InterviewAbordedDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_interview_aborded_title);
		builder.setMessage(getString(R.string.dialog_interview_aborded_text));
		// The listener field is declared below, but field initialisers run before onCreateDialog,
		// so it is already set here.
		builder.setPositiveButton(R.string.dialog_interview_aborded_finish, mDialogClickListener);

		return builder.create();
	}

	private OnClickListener mDialogClickListener = new OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The only button is positive, so the result code is always -1 and the intent is null.
			getTargetFragment().onActivityResult(getTargetRequestCode(), which, null);
		}
	};
}
