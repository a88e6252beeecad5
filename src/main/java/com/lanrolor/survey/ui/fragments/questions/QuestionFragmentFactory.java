package com.lanrolor.survey.ui.fragments.questions;

import android.os.Bundle;

import com.lanrolor.engine.EngineQuestion;

public abstract class QuestionFragmentFactory {
	/**
	 * Shorthand for a question shown on its own, not inside a question list.
	 */
	public static QuestionFragment getQuestionFragment(EngineQuestion question) {
		return getQuestionFragment(question, false);
	}

	/**
	 * Picks the fragment by question type and hands it the question and the inList flag as
	 * arguments under "EngineQuestion" and "InList", which the fragments read back. Inside a list,
	 * single and multiple choice questions with more than 20 modalities use
	 * InListQuestionFragment.
	 */
	public static QuestionFragment getQuestionFragment(EngineQuestion question,
			boolean inList) {
		QuestionFragment fragment = null;
		switch (question.getType()) {
		case 0:
			if (question.getProperty("slider", Boolean.valueOf(false))) {
				fragment = new NumericSliderQuestionFragment();
				break;
			}
			// without the slider property, falls through to a plain field
		case 2:
		case 3:
			fragment = new FieldQuestionFragment();
			break;
		case 4:
			if (question.getProperty("slider", Boolean.valueOf(false))) fragment = new RadiosSliderQuestionFragment(); else {
				if ((inList) && (question.getModalities().size() > 20))
					fragment = new InListQuestionFragment();
				else
					fragment = new RadiosQuestionFragment();
			}
			break;
		case 1:
			if ((inList) && (question.getModalities().size() > 20))
				fragment = new InListQuestionFragment();
			else
				fragment = new CheckBoxesQuestionFragment();
			break;
		case 7:
			fragment = new RankingQuestionFragment();
			break;
		case 9:
			// Audio and video both use MediaQuestionFragment. Any other media type, including
			// none, gets a photo fragment.
			if ("audio".equals(question.getProperty("mediaType"))) {
				fragment = new MediaQuestionFragment();
			} else if ("video".equals(question.getProperty("mediaType"))) {
				fragment = new MediaQuestionFragment();
			} else {
				fragment = new PhotoQuestionFragment();
			}
			break;
		case 10:
			fragment = new DateQuestionFragment();
			break;
		case 1002:
			fragment = new QuestionListFragment();
			break;
		case 1001:
			// gridType 0 selects the calculation grid; every other value gets a plain grid.
			if (question.gridType == 0)
				fragment = new CalculationGridQuestionFragment();
			else
				fragment = new GridQuestionFragment();
			break;
		case 5:
			fragment = new ChapterQuestionFragment();
			break;
		default:
			break;
		}

		Bundle args = new Bundle();
		args.putSerializable("EngineQuestion", question);
		args.putBoolean("InList", inList);
		fragment.setArguments(args);
		return fragment;
	}
}
