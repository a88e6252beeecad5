/*
 * Wraps a ProgressDialog in a DialogFragment, so the fragment manager owns it and
 * FragmentUtils.removeDialog can dismiss it by tag.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrolor.survey.R;

/**
 * Non-cancelable spinning progress dialog shown while the login is checked.
 */
public class CheckLoginDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		ProgressDialog progressDialog = new ProgressDialog(getActivity());

		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.dialog_check_login));

		// Set on the fragment rather than the dialog, so back presses and outside taps cannot
		// close it.
		setCancelable(false);

		return progressDialog;
	}
}
