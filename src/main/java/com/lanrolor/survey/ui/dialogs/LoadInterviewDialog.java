/*
 * Asks a yes or no question and returns the answer to the target fragment as the result code.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrolor.survey.R;

public class LoadInterviewDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_load_interview_title);
		builder.setMessage(R.string.dialog_load_interview_message);
		builder.setPositiveButton(R.string.button_yes, mDialogClickListener);
		builder.setNegativeButton(R.string.button_no, mDialogClickListener);

		return builder.create();
	}

	private OnClickListener mDialogClickListener = new OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Yes arrives as -1 and No as -2 with a null intent; closing by back or outside touch
			// calls nothing here, so the target hears nothing then.
			getTargetFragment().onActivityResult(getTargetRequestCode(), which, null);
		}
	};
}
