/*
 * Shows a message passed in the arguments under the key "Message" and reports the OK press to the
 * target fragment.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrolor.survey.R;

public class InterviewErrorDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Arguments must be set, as they are dereferenced directly; a missing message shows as
		// empty text.
		CharSequence message = getArguments().getCharSequence("Message");
		if (message == null) {
			message = "";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_interview_error_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.dialog_interview_error_ok, mDialogClickListener);

		return builder.create();
	}

	private OnClickListener mDialogClickListener = new OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Result code is -1, the positive button, with no intent.
			getTargetFragment().onActivityResult(getTargetRequestCode(), which, null);
		}
	};
}
