/*
 * Asks the user to confirm cancelling and hands the choice back to the target fragment.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanrolor.survey.R;

public class ConfirmCancelDialog extends DialogFragment {
    AlertDialog dialog = null;

    /**
     * Yes gives result code -1 (BUTTON_POSITIVE) and No gives -2 (BUTTON_NEGATIVE), with no
     * intent, so the target decides from the code alone.
     */
    private DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), which, null);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_interview_confirm_cancel_title);
        builder.setMessage(getString(R.string.dialog_interview_confirm_cancel_text));
        builder.setPositiveButton(R.string.dialog_interview_confirm_cancel_yes, mDialogClickListener);
        builder.setNegativeButton(R.string.dialog_interview_confirm_cancel_no, mDialogClickListener);
        // Keeps the last built dialog in a field visible to the package.
        dialog = builder.create();
        return dialog;
    }
}
