/*
 * Shows a non-cancellable horizontal progress bar, starting at 0, that callers advance through
 * setProgress.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrolor.survey.R;

public class GetScriptDialog extends DialogFragment
{
	private ProgressDialog mProgressDialog;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mProgressDialog = new ProgressDialog(getActivity());

		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.dialog_get_part_title);
		mProgressDialog.setMessage(getString(R.string.dialog_get_part_text));
		mProgressDialog.setProgress(0);
		
		setCancelable(false);

		return mProgressDialog;
	}

	public void setProgress(int progress)
	{
		// Valid only after onCreateDialog has run, since mProgressDialog is null before; values
		// count against the default maximum of 100.
		mProgressDialog.setProgress(progress);
	}
}
