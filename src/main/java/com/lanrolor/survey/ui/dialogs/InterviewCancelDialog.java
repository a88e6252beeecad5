/*
 * Shows a list of choices and maps the tapped row to a result code for the target fragment.
 * onCreateDialog fills items and values in step, one code per row, with rows that depend on the
 * current survey, and a final Back row that has no code.
 */
package com.lanrolor.survey.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;

import java.util.ArrayList;
import java.util.List;

public class InterviewCancelDialog extends DialogFragment {
    /**
     * Extends the -1 to -3 button codes with a value that no DialogInterface constant uses, so the
     * target can tell it apart.
     */
    public static final int BUTTON_INTERRUPT = -4;
    AlertDialog dialog = null;

    /**
     * Row position to result code, rebuilt on every onCreateDialog.
     */
    List<Integer> values = new ArrayList<Integer>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_interview_cancel_title);

        final List<String> items = new ArrayList<String>();
        // A dialog shown again builds its rows anew, so the codes of its last showing go.
        values.clear();

        // The first choices reuse the positive, negative and neutral button values (-1, -2 and
        // -3), and the target reads them as menu choices.
        values.add(DialogInterface.BUTTON_POSITIVE);
        items.add(getString(R.string.dialog_interview_cancel_erase));

        values.add(DialogInterface.BUTTON_NEGATIVE);
        items.add(getString(R.string.dialog_interview_cancel_pause));
        // do not show "Create an Appointment" for cami survey
        if (!ScriptAction.getInstance().getCurrentSurvey().isCAMI() && ScriptAction.getInstance().getCurrentSurvey().allowManualAppointments()) {
            values.add(DialogInterface.BUTTON_NEUTRAL);
            items.add(getString(R.string.dialog_interview_cancel_appointment));
        }
        // TextUtils.isEmpty treats a null and an empty label alike, so either hides the row.
        if (!TextUtils.isEmpty(ScriptAction.getInstance().getCurrentSurvey().interruptLabel)) {
            values.add(BUTTON_INTERRUPT);
            items.add(getString(R.string.dialog_interview_cancel_interrupt));
        }
        items.add(getString(R.string.dialog_interview_cancel_back));

        builder.setItems(items.toArray(new String[0]), mDialogClickListener);

        dialog = builder.create();

        return dialog;
    }

    private OnClickListener mDialogClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the last row, Back, lies past the codes: with neither optional row, values
            // holds [-1, -2] and tapping row 2 gives 2 >= 2, so the dialog just closes.
            if (which >= values.size()) {
                dialog.dismiss();
            } else {
                getTargetFragment().onActivityResult(getTargetRequestCode(), values.get(which), null);
            }
        }
    };
}
