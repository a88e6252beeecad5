/*
 * Lays out a grid question as a table of radio buttons, or of checkboxes when gridType is
 * TYPE_MULTIPLE, with one SCompoundGroup per subquestion. The displayType property picks the
 * orientation: "labelsTop" puts subquestions in the header row and modalities down the side, and
 * any other value puts subquestions down the side. Both builders take the modality texts and codes
 * from the first subquestion and use them for every subquestion. onCreateView fills
 * mCompoundGroups, and saveAnswer later reads each subquestion's selection from it.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineQuestion;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;
import com.lanrolor.survey.VerticalTextView;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.common.SCompoundGroup;
import com.lanrolor.survey.common.VerticalLabelView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridQuestionFragment extends QuestionFragment {

	/**
	 * Keyed by subquestion; saveAnswer treats a subquestion with no entry here as unanswered.
	 */
	private HashMap<EngineQuestion, SCompoundGroup> mCompoundGroups;
	private LinearLayout mUiLinearContent;
	private static final String DISPLAY_TYPE_PROPERTY = "displayType";
	private static final String LABELS_TOP = "labelsTop";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_question_grid, null);
		findViews(view);
		LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tableParams.setMargins(0, 20, 0, 0);

		this.mCompoundGroups = new HashMap<>();
		this.mUiLinearContent = (LinearLayout) view.findViewById(R.id.linear_content);
		// Only the exact value "labelsTop" selects the modality-rows layout; a missing property or
		// any other value falls to the question-rows layout.
		if (this.mQuestion.getProperty(DISPLAY_TYPE_PROPERTY) != null && this.mQuestion.getProperty(DISPLAY_TYPE_PROPERTY).equals(LABELS_TOP)) {
			this.mUiLinearContent.addView(buildModalityRowsTable(), tableParams);
		} else {
			this.mUiLinearContent.addView(buildQuestionRowsTable(), tableParams);
		}

		return view;
	}

	/* Grid where modality are columns and subquestion are rows */
	private TableLayout buildQuestionRowsTable() {
		// Row 0 is a header of modality texts with a blank corner cell; each following row holds
		// one subquestion's label and one button per modality code.
		TableLayout uiTable = new TableLayout(getActivity());
		TableRow.LayoutParams questionLayout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		questionLayout.weight = 1.0f;

		// Add modalities header row
		TableRow uiRowModalities = new TableRow(getActivity());
		VerticalLabelView uiTextEmpty = new VerticalLabelView(getActivity());
		uiTextEmpty.setText(" ");
		uiRowModalities.setBackgroundResource(R.drawable.bg_row);
		uiRowModalities.addView(uiTextEmpty, questionLayout);
		List<String> mods = new ArrayList<>();
		List<String> modsCode = new ArrayList<>();
		List<EngineQuestion> subquestions = this.mQuestion.getSubquestions();

		// With no subquestions, mods and modsCode stay empty and the table holds only the header
		// row.
		if (subquestions.size() > 0) {
			modsCode = subquestions.get(0).getModalitiesCode();
			mods = subquestions.get(0).getModalitiesText();
		}
		DisplayMetrics outMetrics = new DisplayMetrics();
		TypedValue fontSizeValue = new TypedValue();
		TypedValue fontColorValue = new TypedValue();
		TypedValue radioStyle = new TypedValue();
		float fontSize = 16.0f;
		// The font size follows the chosen font theme; a theme other than the three listed keeps
		// 16 sp.
		switch (Preferences.getTheme(getActivity())) {
		case R.style.FontSmall:
			fontSize = 16.0f;
			break;
		case R.style.FontMedium:
			fontSize = 20.0f;
			break;
		case R.style.FontBig:
			fontSize = 26.0f;
			break;
		}
		getActivity().getTheme().resolveAttribute(R.attr.fontColorDefault, fontColorValue, true);
		getActivity().getTheme().resolveAttribute(R.attr.radioStyle, radioStyle, true);
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		for (String mod : mods) {
			VerticalTextView uiTextMod = new VerticalTextView(getActivity());
			uiTextMod.setTextScaleX(1.0f);
			uiTextMod.setTextColor(fontColorValue.data);
			uiTextMod.setText(android.text.Html.fromHtml(mod.replace("\n", "<br />")));
			uiTextMod.setPadding(0, 0, 20, 0);
			uiTextMod.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			uiRowModalities.addView(uiTextMod);
		}

		uiTable.addView(uiRowModalities);

		// Add Questions rows
		for (EngineQuestion subquestion : subquestions) {
			TableRow uiRowQuestion = new TableRow(getActivity());
			uiRowQuestion.setGravity(Gravity.CENTER_VERTICAL);
			// The child count includes the header, so the first subquestion row (count 1) gets
			// bg_row_odd, the second bg_row, and so on.
			uiRowQuestion.setBackgroundResource(uiTable.getChildCount() % 2 == 1 ? R.drawable.bg_row_odd : R.drawable.bg_row);
			// Here the group is seeded from the stored answer, and the buttons below are not given
			// a checked state of their own.
			SCompoundGroup radioGroup = getRadioGroup(subquestion);

			TextView uiTextQuestion = new TextView(getActivity());
			uiTextQuestion.setTextScaleX(1.0f);
			uiTextQuestion.setTextColor(fontColorValue.data);
			
			List<String> labels = subquestion.getLabels();
			// The last label is shown; with no labels the cell stays empty.
			if(!labels.isEmpty())
				uiTextQuestion.setText(android.text.Html.fromHtml(labels.get(labels.size() - 1).replace("\n", "<br />")));
			uiTextQuestion.setPadding(0, 0, 20, 0);
			uiTextQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			uiRowQuestion.addView(uiTextQuestion, questionLayout);

			for (String modCode : modsCode) {
				LinearLayout radioLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
						this.mQuestion.gridType == EngineQuestion.TYPE_MULTIPLE ? R.layout.item_gridcheckbox : R.layout.item_gridradio, null);
				CompoundButton uiCompoundModCode = (CompoundButton) radioLayout.findViewById(R.id.compound_default);
				radioLayout.findViewById(R.id.image_default).setVisibility(View.GONE);
				// The tag carries the modality code, matching how buildModalityRowsTable tags its
				// buttons.
				uiCompoundModCode.setTag(modCode);
				uiCompoundModCode.setCompoundDrawablePadding(0);
				uiCompoundModCode.setTextSize(fontSize);
				uiRowQuestion.addView(radioLayout);
				radioGroup.addCompound(uiCompoundModCode);
			}

			mCompoundGroups.put(subquestion, radioGroup);
			uiTable.addView(uiRowQuestion);
		}
		// Stretching column 0 lets the label column take the width left over after the button
		// columns.
		uiTable.setColumnStretchable(0, true);
		return uiTable;
	}

	/* Grid where modality are rows and subquestion are columns */
	private TableLayout buildModalityRowsTable() {
		// The transposed layout: the header row holds one vertical label per subquestion, and each
		// later row is one modality with one button per subquestion.
		TableLayout uiTable = new TableLayout(getActivity());
		TableRow.LayoutParams questionLayout = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		questionLayout.weight = 1.0f;

		// Add Questions row
		TableRow uiRowQuestions = new TableRow(getActivity());
		VerticalLabelView uiTextEmpty = new VerticalLabelView(getActivity());
		uiTextEmpty.setText(" ");
		uiRowQuestions.setBackgroundResource(R.drawable.bg_row);
		uiRowQuestions.addView(uiTextEmpty, questionLayout);
		List<String> mods = new ArrayList<>();
		List<String> modsCode = new ArrayList<>();
		List<EngineQuestion> subquestions = this.mQuestion.getSubquestions();
		
		if (subquestions.size() > 0) {
			modsCode = subquestions.get(0).getModalitiesCode();
			mods = subquestions.get(0).getModalitiesText();
		}
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		TypedValue fontSizeValue = new TypedValue();
		TypedValue fontColorValue = new TypedValue();
		TypedValue radioStyle = new TypedValue();
		// Here the font size comes from the fontSizeDefault theme attribute, read in sp as the
		// setTextSize calls below take it.
		getActivity().getTheme().resolveAttribute(R.attr.fontSizeDefault, fontSizeValue, true);
		getActivity().getTheme().resolveAttribute(R.attr.fontColorDefault, fontColorValue, true);
		getActivity().getTheme().resolveAttribute(R.attr.radioStyle, radioStyle, true);

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		float fontSize = TypedValue.complexToFloat(fontSizeValue.data);

		// Each subquestion's group is created here, before any button exists, so the modality loop
		// below can look it up and add to it.
		for (EngineQuestion subquestion : subquestions) {
			VerticalTextView uiTextQuestion = new VerticalTextView(getActivity());
			uiTextQuestion.setTextScaleX(1.0f);
			uiTextQuestion.setTextColor(fontColorValue.data);
			List<String> labels = subquestion.getLabels();
			if(!labels.isEmpty())
				uiTextQuestion.setText(android.text.Html.fromHtml(labels.get(labels.size() - 1).replace("\n", "<br />")));
			uiTextQuestion.setPadding(0, 0, 20, 0);
			uiTextQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			uiTextQuestion.setGravity(Gravity.BOTTOM);

			uiRowQuestions.addView(uiTextQuestion);

			SCompoundGroup radioGroup = getRadioGroup(subquestion);
			mCompoundGroups.put(subquestion, radioGroup);
		}
		uiTable.addView(uiRowQuestions);

		EngineAnswer answer;
		// i follows the position in mods, so modsCode.get(i) is the code of the modality in the
		// current row.
		int i = 0;
		for (String mod : mods) {
			TableRow uiRowMod = new TableRow(getActivity());
			uiRowMod.setGravity(Gravity.CENTER_VERTICAL);
			uiRowMod.setBackgroundResource(uiTable.getChildCount() % 2 == 1 ? R.drawable.bg_row_odd : R.drawable.bg_row);

			TextView uiTextMod = new TextView(getActivity());
			uiTextMod.setTextScaleX(1.0f);
			uiTextMod.setTextColor(fontColorValue.data);
			uiTextMod.setText(android.text.Html.fromHtml(mod.replace("\n", "<br />")));
			uiTextMod.setPadding(0, 0, 20, 0);
			uiTextMod.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			uiRowMod.addView(uiTextMod, questionLayout);

			for (EngineQuestion subquestion : subquestions) {
				answer = ScriptAction.getInstance().getAnswer(subquestion.getName());
				String answerValue = null;
				if (answer != null)
					answerValue = answer.getValue();
				LinearLayout radioLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
						this.mQuestion.gridType == EngineQuestion.TYPE_MULTIPLE ? R.layout.item_gridcheckbox : R.layout.item_gridradio, null);
				CompoundButton uiCompoundModCode = (CompoundButton) radioLayout.findViewById(R.id.compound_default);
				radioLayout.findViewById(R.id.image_default).setVisibility(View.GONE);
				uiCompoundModCode.setTag(modsCode.get(i));
				uiCompoundModCode.setCompoundDrawablePadding(0);
				uiCompoundModCode.setTextSize(fontSize);
				// A button starts checked when its code equals the single stored value; for
				// example, a stored "2" checks the button in the row whose code is "2".
				uiCompoundModCode.setChecked(modsCode.get(i).equals(answerValue));
				uiRowMod.addView(radioLayout);
				SCompoundGroup radioGroup = mCompoundGroups.get(subquestion);
				radioGroup.addCompound(uiCompoundModCode);
				mCompoundGroups.put(subquestion, radioGroup);
			}
			uiTable.addView(uiRowMod);
			i++;
		}
		uiTable.setColumnStretchable(0, true);
		return uiTable;
	}

	/**
	 * gridType TYPE_UNIQUE seeds the group from the single stored value. Other types use the
	 * stored value list plus the exclusiveModalities codes as strings. A missing property gives
	 * no exclusives.
	 */
	private SCompoundGroup getRadioGroup(EngineQuestion subquestion) {
		EngineAnswer answer = ScriptAction.getInstance().getAnswer(subquestion.getName());
		SCompoundGroup radioGroup;
		if (this.mQuestion.gridType == EngineQuestion.TYPE_UNIQUE) {
			String answerValue = null;
			if (answer != null)
				answerValue = answer.getValue();
			radioGroup = new SCompoundGroup(answerValue);
		} else {
			List<String> excl = new ArrayList<>();
			// Each exclusive entry is turned into a string so it compares with the string modality
			// codes.
			Serializable[] exclusives = (Serializable[]) subquestion.getProperty("exclusiveModalities", new String[0]);
			for (Serializable exclusive : exclusives)
				excl.add(exclusive.toString());
			// A subquestion with no stored answer starts with an empty selection list.
			List<String> list = answer != null ? answer.getValues() : new ArrayList<String>();
			radioGroup = new SCompoundGroup(false, list, excl);
		}
		return radioGroup;
	}

	@Override
	public String saveAnswer() {
		// Subquestions are checked in order. Any that pass are saved right away, so when a later
		// mandatory one is empty, the earlier ones have already been stored before the error is
		// returned.
		Boolean mandatory = (Boolean) mQuestion.getProperty("mandatory");

		for (EngineQuestion engineQuestion : this.mQuestion.getSubquestions()) {
			SCompoundGroup radioGroup = mCompoundGroups.get(engineQuestion);
			if(radioGroup == null || radioGroup.getSelectedInOrder() == null || radioGroup.getSelectedInOrder().isEmpty()) {
				if(mandatory) {
					// The error names the failing subquestion in bold HTML.
					return "<b>" + engineQuestion.getName() + "</b> - " + getString(R.string.toast_answer_mandatory);
				}
			} else {
				// The values are stored in the order the group reports its selection.
				ScriptAction.getInstance().saveAnswer(engineQuestion, radioGroup.getSelectedInOrder().toArray(new String[0]));
			}
		}
		return null;
	}
}
