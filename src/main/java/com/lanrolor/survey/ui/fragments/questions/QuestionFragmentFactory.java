/*
 * Picks the fragment that renders an engine question from its type and properties, then stores the
 * question and the in-list flag as that fragment's arguments. Numeric and unique questions switch
 * to slider fragments when their "slider" property is true. Inside a question list, unique and
 * multiple-choice questions with more than 20 modalities get InListQuestionFragment instead of the
 * usual radio or checkbox list.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.os.Bundle;

import com.lanrolor.engine.EngineQuestion;

public abstract class QuestionFragmentFactory {
	/**
	 * Entry point for a question shown on its own; it passes inList as false.
	 */
	public static QuestionFragment getQuestionFragment(EngineQuestion question) {
		return getQuestionFragment(question, false);
	}

	/**
	 * QuestionListFragment calls this with inList true for each subquestion. For example, a
	 * TYPE_MULTIPLE question with 25 modalities becomes an InListQuestionFragment when inList is
	 * true and a CheckBoxesQuestionFragment otherwise; 20 modalities or fewer always gives
	 * CheckBoxesQuestionFragment.
	 */
	public static QuestionFragment getQuestionFragment(EngineQuestion question,
			boolean inList) {
		QuestionFragment fragment = null;
		switch (question.getType()) {
		case EngineQuestion.TYPE_NUMERIC:
			// A missing "slider" property counts as false.
			if (question.getProperty("slider", Boolean.valueOf(false))) {
				fragment = new NumericSliderQuestionFragment();
				break;
			}
			// without the slider property, falls through to a plain field
		case EngineQuestion.TYPE_TEXT:
		case EngineQuestion.TYPE_MASKED:
			fragment = new FieldQuestionFragment();
			break;
		case EngineQuestion.TYPE_UNIQUE:
			if (question.getProperty("slider", Boolean.valueOf(false))) fragment = new RadiosSliderQuestionFragment(); else {
				if ((inList) && (question.getModalities().size() > 20))
					fragment = new InListQuestionFragment();
				else
					fragment = new RadiosQuestionFragment();
			}
			break;
		case EngineQuestion.TYPE_MULTIPLE:
			if ((inList) && (question.getModalities().size() > 20))
				fragment = new InListQuestionFragment();
			else
				fragment = new CheckBoxesQuestionFragment();
			break;
		case EngineQuestion.TYPE_RANKING:
			fragment = new RankingQuestionFragment();
			break;
		case EngineQuestion.TYPE_MEDIA_RECORD:
			// Audio and video both use MediaQuestionFragment; any other mediaType, or none, gets
			// the photo fragment.
			if ("audio".equals(question.getProperty("mediaType"))) {
				fragment = new MediaQuestionFragment();
			} else if ("video".equals(question.getProperty("mediaType"))) {
				fragment = new MediaQuestionFragment();
			} else {
				fragment = new PhotoQuestionFragment();
			}
			break;
		case EngineQuestion.TYPE_DATE:
			fragment = new DateQuestionFragment();
			break;
		case EngineQuestion.TYPE_QUESTION_LIST:
			fragment = new QuestionListFragment();
			break;
		case EngineQuestion.TYPE_GRID:
			// gridType TYPE_NUMERIC selects the calculation grid; every other value gets a plain grid.
			if (question.gridType == EngineQuestion.TYPE_NUMERIC)
				fragment = new CalculationGridQuestionFragment();
			else
				fragment = new GridQuestionFragment();
			break;
		case EngineQuestion.TYPE_CHAPTER_TITLE:
			fragment = new ChapterQuestionFragment();
			break;
		default:
			break;
		}

		// RadiosQuestionFragment reads the "InList" key back to decide list sizing and auto-next
		// behaviour.
		Bundle args = new Bundle();
		args.putSerializable("EngineQuestion", question);
		args.putBoolean("InList", inList);
		fragment.setArguments(args);
		return fragment;
	}
}
