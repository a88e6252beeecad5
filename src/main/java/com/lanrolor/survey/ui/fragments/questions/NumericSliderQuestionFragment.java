/*
 * Maps a slider's integer positions onto evenly spaced numbers between the question's valueMin and
 * valueMax and saves the chosen number as text. onCreateView reads the range, step count and
 * decimals, then derives the step size. It restores the slider from any saved answer. getValue
 * converts the current position back to a rounded number, both for the live display on each change
 * and for saveAnswer.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class NumericSliderQuestionFragment extends QuestionFragment implements SeekBar.OnSeekBarChangeListener  {
	SeekBar seekBar;
	TextView displayValue;
	Number max;
	Number min;
	int decimals = 0;
	/**
	 * Value width of one slider position, (max − min) / sliderSteps. It is set only in
	 * onCreateView, so getValue needs that to have run first.
	 */
	private BigDecimal stepValue;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_question_slider_numeric, null);

		findViews(layout);

		seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
		displayValue = (TextView) layout.findViewById(R.id.display_value);

		max = mQuestion.getProperty("valueMax", 100);
		min = mQuestion.getProperty("valueMin", 0);
		
		((TextView)layout.findViewById(R.id.text_min)).setText(min.toString());
		((TextView)layout.findViewById(R.id.text_max)).setText(max.toString());

		// Progress runs from 0 to sliderSteps (default 10), so position 0 is min and the last
		// position is max.
		seekBar.setMax(((Number) mQuestion.getProperty("sliderSteps", 10)).intValue());

		decimals = ((Number) mQuestion.getProperty("decimals", 0)).intValue();

		// calculate step value
		stepValue = new BigDecimal(max.doubleValue() - min.doubleValue()).divide(new BigDecimal(seekBar.getMax()),
				MathContext.DECIMAL128);

		if (!mQuestion.getProperty("sliderDisplayValue", false))
			displayValue.setVisibility(View.INVISIBLE);

		seekBar.setOnSeekBarChangeListener(this);
		
		EngineAnswer answer = ScriptAction.getInstance().getAnswer(mQuestion.getName());

		if (answer != null && answer.getValue() != null) {
			BigDecimal value = new BigDecimal(answer.getValue());
			// The saved value is mapped back to the nearest step, since it was rounded to the set
			// decimals. With step 3.333… and no decimals, a saved 3 gives progress 1.
			int progress = (value.subtract(new BigDecimal(min.doubleValue()))).divide(stepValue, MathContext.DECIMAL128)
					.setScale(0, RoundingMode.HALF_UP).intValue();
			seekBar.setProgress(progress);
		} else {
			// Without a saved answer, the slider starts at min.
			seekBar.setProgress(0);
		}
		
		displayValue.setText(getValue());
		
		return layout;
	}
	
	@Override
	public String saveAnswer() {
		// The slider always yields a number, so this saves without a mandatory check and never
		// returns an error message.
		ScriptAction.getInstance().saveAnswer(mQuestion, getValue());
		return null;
	}

	private String getValue() {
		int progress = seekBar.getProgress();
		// Example: min 0, max 100 and 10 steps give a step of 10. Progress 3 yields "30", or
		// "30.0" with decimals 1.
		return stepValue.multiply(new BigDecimal(progress)).add(new BigDecimal(min.doubleValue()))
				.setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		displayValue.setText(getValue());		
	}
}
