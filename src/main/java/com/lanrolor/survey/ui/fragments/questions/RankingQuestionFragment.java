/*
 * Ranking question that lists one RankingItem per modality through RankingItemAdapter. Stored
 * answers of the form "<code>%<rank>" are parsed back into ranks when the view is built, and
 * saveAnswer writes ranked items back in the same form. A save is accepted only when no item is
 * ranked, or when all of them are.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineModality;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;
import com.lanrolor.survey.adapters.RankingItem;
import com.lanrolor.survey.adapters.RankingItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RankingQuestionFragment extends QuestionFragment {
	private RankingItemAdapter mAdapterRanking;
	private ListView mUiListRanking;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_ranking, null);

		View headerView = inflater.inflate(R.layout.include_header_list, null);
		this.mUiListRanking = ((ListView) view
				.findViewById(R.id.list_rank));

		this.mUiListRanking.addHeaderView(headerView, null, false);

		findViews(view);

		// Maps a modality code to its stored rank; a code that appears twice keeps the last rank.
		HashMap<String, Integer> modsRank = new HashMap();
		ArrayList<RankingItem> items = new ArrayList();
		EngineAnswer answer = ScriptAction.getInstance().getAnswer(
				this.mQuestion.getName());
		if (answer != null) {
			// stored values have the form "<modality code>%<rank>"
			List<String> values = answer.getValues();
			for (String s : values) {
				String[] splited = s.split("%");
				String modCode = splited[0];
				int rank = Integer.parseInt(splited[1]);
				modsRank.put(modCode, Integer.valueOf(rank));
			}

		}

		for (int i = 0; i < this.mQuestion.getModalities().size(); i++) {
			EngineModality mod = this.mQuestion
					.getModalities().get(i);
			// A modality with no stored rank uses the two-argument RankingItem.
			if (modsRank.get(mod.getValue()) != null)
				items.add(new RankingItem(mod.getText(), mod.getValue(),
						modsRank.get(mod.getValue()).intValue()));
			else {
				items.add(new RankingItem(mod.getText(), mod.getValue()));
			}
		}

		this.mAdapterRanking = new RankingItemAdapter(getActivity(), items);

		this.mUiListRanking.setAdapter(this.mAdapterRanking);

		return view;
	}

	/**
	 * Only items with a rank above 0 count. Example with 4 items and 2 ranked: a mandatory
	 * question returns the mandatory message, and any other returns the wrong-format message. With
	 * none ranked, a non-mandatory question saves an empty array; with all 4 ranked, values such
	 * as "A%1" are saved.
	 */
	public String saveAnswer() {
		String result = null;
		ArrayList<String> answers = new ArrayList();
		for (int i = 0; i < this.mAdapterRanking.getCount(); i++) {
			RankingItem ritem = this.mAdapterRanking.getItem(i);
			if (ritem.getRank() > 0) {
				answers.add(ritem.getModality() + "%" + ritem.getRank());
			}
		}
		Boolean mandatory = (Boolean) this.mQuestion.getProperty("mandatory");
		if ((mandatory.booleanValue()) && (answers.size() != this.mAdapterRanking.getCount()))
			result = getString(R.string.toast_answer_mandatory);
		else if ((answers.size() != 0) && (answers.size() != this.mAdapterRanking.getCount()))
			result = getString(R.string.toast_answer_wrong_format);
		else
			ScriptAction.getInstance().saveAnswer(this.mQuestion,
					answers.toArray(new String[0]));

		return result;
	}
}
