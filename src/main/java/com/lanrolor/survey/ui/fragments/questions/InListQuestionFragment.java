/*
 * Shows a tappable label summing up a list question's stored answer: one selected value shows its
 * modality text, otherwise a count of selected items. Tapping it opens the question's own
 * fragment, built by QuestionFragmentFactory, as a popup targeted back here. When the popup
 * returns under REQUEST_CODE_LIST_PICK, the label is refreshed from the stored answer. saveAnswer
 * stores nothing; it only enforces the mandatory flag against the stored answer.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;

public class InListQuestionFragment extends QuestionFragment {

	TextView label;
	
	@Override
	public View getView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_inlist, null);
		label = (TextView)view.findViewById(R.id.answer);
		
		// label must be assigned above, since updateAnswer writes to it.
		updateAnswer();
		
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// The tag check keeps repeated taps from opening a second popup while one is
				// already shown.
				if(fm.findFragmentByTag("popup_in_list") == null) {
					QuestionFragment questionFragment = QuestionFragmentFactory.getQuestionFragment(mQuestion);
					// REQUEST_CODE_LIST_PICK routes the popup's result to updateAnswer in
					// onActivityResult.
					questionFragment.setTargetFragment(InListQuestionFragment.this, REQUEST_CODE_LIST_PICK);
					questionFragment.show(fm, "popup_in_list");
				}
			}
		});
		
		findViews(view);
	
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_LIST_PICK) {
			updateAnswer();
		}
	}
	
	private void updateAnswer() {
		EngineAnswer answer = ScriptAction.getInstance().getAnswer(mQuestion.getName());
		if(answer != null) {
			int size = answer.getValues().size(); 
			// A single value shows the text of its modality; zero or several values show the count
			// through the plural string, for example "3" items.
			if(size == 1) {
				label.setText(this.mQuestion.getModality(answer.getValue()));
			} else {
				label.setText(getResources().getQuantityString(R.plurals.selected_items, size, size));
			}
			
		} else {
			// No stored answer reads as zero selected items.
			label.setText(getResources().getQuantityString(R.plurals.selected_items, 0, 0));
		}
	}
	
	@Override
	public String saveAnswer() {
		Boolean mandatory = (Boolean) this.mQuestion.getProperty("mandatory");
		EngineAnswer answer = ScriptAction.getInstance().getAnswer(this.mQuestion.getName());
		
		// Reads the stored answer rather than the view, since the popup's choices are kept in
		// ScriptAction.
		if(mandatory && (answer == null || answer.getValues().size() == 0))
			return getString(R.string.toast_answer_mandatory);
		
		return null;
	}
}
