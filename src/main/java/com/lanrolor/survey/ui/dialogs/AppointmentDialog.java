/*
 * Lets the user pick a date and a 24-hour time and sends them to the target fragment as epoch
 * milliseconds. onCreateDialog reads the create-appointment flag and keeps both pickers in fields
 * for the shared button listener. Either button builds the timestamp and calls the target's
 * onActivityResult with the button code as result code, so the target must tell validate from
 * cancel.
 */
package com.lanrolor.survey.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;
import com.lanrolor.survey.constants.AppConstants;

import java.util.Calendar;

public class AppointmentDialog extends DialogFragment implements AppConstants
{
	public static final String IS_FROM_CREATE_APPOINTMENT = "isFromCreateAppointment";

	private boolean mIsFromCreateAppointment;

	private DatePicker mUiDatePicker;
	private TimePicker mUiTimePicker;

	private OnClickListener mDialogClickListener = new OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (mIsFromCreateAppointment) {
				ScriptAction.getInstance().showPreviousQuestion();
			}
			// DatePicker months are zero-based like Calendar.MONTH, so 5 March gives month 2 and
			// needs no adjustment.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, mUiDatePicker.getYear());
			cal.set(Calendar.MONTH, mUiDatePicker.getMonth());
			cal.set(Calendar.DAY_OF_MONTH, mUiDatePicker.getDayOfMonth());
			cal.set(Calendar.HOUR_OF_DAY, mUiTimePicker.getCurrentHour());
			cal.set(Calendar.MINUTE, mUiTimePicker.getCurrentMinute());
			// Zeroing seconds and milliseconds makes 14:30 picked twice yield the same value.
			cal.set(Calendar.SECOND, 00);
			cal.set(Calendar.MILLISECOND, 00);
			
			Intent intent = new Intent();
			intent.putExtra("com.sypiens.extra.DATE", cal.getTimeInMillis());
			// A target fragment must be set, since getTargetFragment() is used without a check.
			getTargetFragment().onActivityResult(getTargetRequestCode(), which, intent);
		}
	};

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (getArguments() != null) {
			mIsFromCreateAppointment = getArguments().getBoolean(IS_FROM_CREATE_APPOINTMENT);
		}

		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.dialog_appointment, null);
		mUiDatePicker = (DatePicker) view.findViewById(R.id.date_picker);
		// setCalendarViewShown exists from API level 11, hence this guard and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT > 10) {
			mUiDatePicker.setCalendarViewShown(false);
		}
		mUiTimePicker = (TimePicker) view.findViewById(R.id.time_picker);
		mUiTimePicker.setIs24HourView(true);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_appointment_title);
		builder.setPositiveButton(R.string.dialog_appointment_validate, mDialogClickListener);
		builder.setNegativeButton(R.string.dialog_appointment_cancel, mDialogClickListener);
		builder.setView(view);

		Dialog d= builder.create();
		// Keeps the status bar hidden while the dialog shows.
		d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		return d;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// A back key or outside touch arrives here rather than at the button listener, so the flag
		// is honoured on this path too.
		if (mIsFromCreateAppointment) {
			ScriptAction.getInstance().showPreviousQuestion();
		}
	}
}
