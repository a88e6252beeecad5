/*
 * Shows the chapter layout with no input; saveAnswer always returns null, so the page never blocks
 * moving on and saves nothing.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrolor.survey.R;

public class ChapterQuestionFragment extends QuestionFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_question_chapter, null);
		findViews(view);
		
		return view;
	}
	
	@Override
	public String saveAnswer() {
		return null;
	}
}
