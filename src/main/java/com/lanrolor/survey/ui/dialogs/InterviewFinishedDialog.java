/*
 * Shows a fixed message with one finish button and passes its press to the target fragment.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrolor.survey.R;

public class InterviewFinishedDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_interview_finished_title);
		builder.setMessage(getString(R.string.dialog_interview_finished_text));
		// mDialogClickListener is declared below but set by its field initialiser before this
		// method runs.
		builder.setPositiveButton(R.string.dialog_interview_finished_finish, mDialogClickListener);

		return builder.create();
	}

	private OnClickListener mDialogClickListener = new OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Needs a target fragment; the result code is -1 and the intent null.
			getTargetFragment().onActivityResult(getTargetRequestCode(), which, null);
		}
	};
}
