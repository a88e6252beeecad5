package com.lanrolor.survey.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * OK/cancel warning with the title and text given to newInstance. OK sends RESULT_OK to the
 * target fragment; cancel sends nothing.
 */
public class LoginAlertDialog extends DialogFragment
{
	/**
	 * The texts travel in the arguments so they survive re-creation of the fragment.
	 */
	public static LoginAlertDialog newInstance(String title, String text)
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.sypiens.arg.TITLE", title);
		bundle.putString("com.sypiens.arg.TEXT", text);
		LoginAlertDialog fragment = new LoginAlertDialog();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("com.sypiens.arg.TITLE"));
		builder.setMessage(getArguments().getString("com.sypiens.arg.TEXT"));
		builder.setPositiveButton(android.R.string.ok, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}
}
