/*
 * Shows a date picker and a time picker, prefilled from a saved answer stored as milliseconds. The
 * question's dateTimeFormat decides which pickers stay visible. saveAnswer combines the picker
 * values in the device's default time zone and stores the result as milliseconds. It never returns
 * a message, so it never blocks.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;

import java.util.Calendar;

/**
 * Fragment displaying a date question with DatePicker and TimePicker
 */
public class DateQuestionFragment extends QuestionFragment {

    private DatePicker mUiDatePicker;
    private TimePicker mUiTimePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_date, null);
        findViews(view);

        mUiDatePicker = (DatePicker) view.findViewById(R.id.date_question);
        mUiTimePicker = (TimePicker) view.findViewById(R.id.time_question);

        // initialize answer
        EngineAnswer answer = ScriptAction.getInstance().getAnswer(mQuestion.getName());

        if (answer != null && answer.getValue() != null) {
            // The saved value must be decimal milliseconds, the form saveAnswer writes; any other
            // text throws NumberFormatException here.
            Long value = Long.valueOf(answer.getValue()); 
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(value);

            mUiDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            mUiTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            mUiTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        }

        String dateTimeFormat = (String) mQuestion.getProperty("dateTimeFormat");
        System.out.println("DateQuestionFragment.onCreateView() - PROPERTY_TIME_FORMAT=" + dateTimeFormat);
        // Without a format both pickers stay visible with their default settings.
        if (dateTimeFormat != null && dateTimeFormat.length() > 0) {
            // if either hour, minute or second is shown
            if (dateTimeFormat.contains("hh") || dateTimeFormat.contains("kk") || dateTimeFormat.contains("HH") || dateTimeFormat.contains("KK")
                    || dateTimeFormat.contains("mm") || dateTimeFormat.contains("ss") || dateTimeFormat.contains("SS")) {
                // show if below applies
                if (dateTimeFormat.contains("kk") || dateTimeFormat.contains("HH")) {
                    // With kk or HH the picker follows the device's 24-hour setting; hh alone
                    // leaves the picker's default.
                    mUiTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
                }
            } else {
                // hide because time format is not shown
                mUiTimePicker.setVisibility(View.GONE);
            }

            // A time-only pattern such as "HH:mm" hides the date picker.
            if (!(dateTimeFormat.contains("yy") || dateTimeFormat.contains("yyyy") || dateTimeFormat.contains("MM")
                    || dateTimeFormat.contains("dd"))) {
                // hide because date format is not shown
                mUiDatePicker.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public String saveAnswer() {
        // TODO check answer date is within min max

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, mUiDatePicker.getYear());
        cal.set(Calendar.MONTH, mUiDatePicker.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, mUiDatePicker.getDayOfMonth());
        // Time fields start at midnight, and seconds and milliseconds stay zero, so a hidden time
        // picker saves midnight of the chosen day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Hour and minute are added only when the time picker is visible, e.g. 14:30 on the chosen
        // day.
        if (mUiTimePicker.getVisibility() == View.VISIBLE) {
            cal.set(Calendar.HOUR_OF_DAY, mUiTimePicker.getCurrentHour());
            cal.set(Calendar.MINUTE, mUiTimePicker.getCurrentMinute());
        }
        // Stored as a decimal millisecond string, the same form onCreateView parses back.
        ScriptAction.getInstance().saveAnswer(mQuestion, Long.valueOf(cal.getTimeInMillis()).toString());

        return null;
    }
}
