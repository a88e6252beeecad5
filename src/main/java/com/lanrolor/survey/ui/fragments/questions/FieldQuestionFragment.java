/*
 * Shows a single free-entry field for one question, prefilled from the stored answer, and sets its
 * keyboard type from the question type and mask id. On resume it asks for focus and forces the
 * soft keyboard visible when the field gains focus; on pause it hides the keyboard. saveAnswer
 * checks the text against the mandatory flag, the mask regex and, for numeric questions, the
 * min/max bounds, returning the first error message or storing the answer and returning null.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineQuestion;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldQuestionFragment extends QuestionFragment {

	/**
	 * Obtained in onCreateView and used in onPause to hide the keyboard, so onCreateView must run
	 * before onPause.
	 */
	private InputMethodManager mInputManager;
	private EditText mUiEditAnswer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_question_open, null);
		findViews(view);

		mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		mUiEditAnswer = (EditText) view.findViewById(R.id.field_question_input);

		EngineAnswer answer = ScriptAction.getInstance().getAnswer(this.mQuestion.getName());

		// The stored answer is plain text, shown as it was typed, line breaks included.
		if (answer != null && answer.getValue() != null)
			mUiEditAnswer.setText(answer.getValue());

		switch (mQuestion.getType()) {
		// TYPE_NUMERIC is also the only type that saveAnswer parses as a number and checks
		// against valueMin/valueMax.
		case EngineQuestion.TYPE_NUMERIC: {
			mUiEditAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
			break;
		case EngineQuestion.TYPE_TEXT: {
			// valueMax limits the length of the typed text
			Number max = (Number) mQuestion.getProperty("valueMax");
			if (max != null && max.intValue() > 0)
				mUiEditAnswer.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max.intValue()) });
		}
			break;

		// Mask ids other than 0 to 3 leave the field's default input type.
		case EngineQuestion.TYPE_MASKED: {
			switch (mQuestion.getMaskId()) {
			case 0:
				mUiEditAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				break;
			case 1:
				mUiEditAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case 2:
				mUiEditAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case 3:
				mUiEditAnswer.setInputType(InputType.TYPE_CLASS_DATETIME);
				break;
			}
		}
			break;
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mUiEditAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								
			@Override
			public void onFocusChange(View v, boolean hasFocus) {			
				if(hasFocus)
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				
			}
		});
		// Focus is requested only when the arguments carry no "EngineQuestion" entry.
		if(!(getArguments() != null && getArguments().getSerializable("EngineQuestion") != null))
		mUiEditAnswer.requestFocus();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mInputManager.hideSoftInputFromWindow(mUiEditAnswer.getWindowToken(), 0);
	}

	@Override
	public String saveAnswer() {
		String answer = mUiEditAnswer.getText().toString();
		Boolean mandatory = (Boolean) mQuestion.getProperty("mandatory");
		// An empty mandatory answer is rejected before the mask and range checks run.
		if (mandatory && answer.length() == 0)
			return getString(R.string.toast_answer_mandatory);
		String mask = (String) mQuestion.getProperty("mask");
		// matches() needs the whole text to fit the mask, so "[0-9]{3}" accepts "123" but rejects
		// "1234"; an empty answer skips the mask check.
		if (mask != null && answer.length() > 0) {
			Pattern pattern = Pattern.compile(mask);
			Matcher maskCheck = pattern.matcher(answer);
			if (!maskCheck.matches())
				return getString(R.string.toast_answer_wrong_format);
		}
		if (answer.length() > 0 && mQuestion.getType() == EngineQuestion.TYPE_NUMERIC) {
			Number min = (Number) mQuestion.getProperty("valueMin");
			Number max = (Number) mQuestion.getProperty("valueMax");
			Double numericAnswer;
			try {
				numericAnswer = Double.parseDouble(answer);
			} catch (NumberFormatException e) {
				// A lone "." or "-" is no number.
				return getString(R.string.toast_answer_wrong_format);
			}
			String error = null;
			// Both bounds are inclusive: with min 1 and max 10, "10" passes and "10.5" gives the
			// min/max message.
			if (min != null && max != null) {
				if (numericAnswer < min.doubleValue() || numericAnswer > max.doubleValue())
					error = getString(R.string.toast_answer_min_max, min.doubleValue(), max.doubleValue());
			} else if (min != null) {
				if (numericAnswer < min.doubleValue())
					error = getString(R.string.toast_answer_min, min.doubleValue());
			} else if (max != null) {
				if (numericAnswer > max.doubleValue())
					error = getString(R.string.toast_answer_max, max.doubleValue());
			}
			if (error != null)
				return error;
		}
		// Reached only after every check has passed.
		ScriptAction.getInstance().saveAnswer(mQuestion, answer);

		return null;
	}
}
