/*
 * Shows the question's modalities as a multiple-choice list and keeps the chosen values in click
 * order. That order is restored from a saved answer and stored again by saveAnswer. A data set
 * observer re-derives every row's checked state from the selection after each adapter change.
 * Choosing an exclusive modality clears the others. Unshuffled lists of more than 100 items are
 * sorted and get a search field that filters the list.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineModality;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.survey.R;
import com.lanrolor.survey.adapters.ModalityAdapter;
import com.lanrolor.survey.ui.widgets.ListViewUtil;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CheckBoxesQuestionFragment extends QuestionFragment implements TextWatcher {

	// TODO should be able to cope with an orientation change
	private List<String> selectedInOrder = new ArrayList<String>();

	private ListView mUiListCheckbox;
	private BaseAdapter mAdapter;
	private EditText mUiEditSearch;

	@Override
	public View getView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_single, null);
		View headerView = inflater.inflate(R.layout.include_header_list, null);

		mUiEditSearch = (EditText) view.findViewById(R.id.field_question_search);
		mUiListCheckbox = (ListView) view.findViewById(R.id.question_list);
		mUiListCheckbox.setVisibility(View.VISIBLE);
		// The header cannot be selected, and it shifts list positions by getHeaderViewsCount,
		// which the observer below accounts for.
		mUiListCheckbox.addHeaderView(headerView, null, false);
		mUiListCheckbox.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		findViews(view);

		EngineAnswer answer = ScriptAction.getInstance().getAnswer(mQuestion.getName());
		if (answer != null) {
			// A copy of the saved values, so later clicks do not change the answer object's list.
			selectedInOrder = new ArrayList<String>(answer.getValues());
		}

		// Large unshuffled lists are sorted on the modality Value and made searchable
		List<EngineModality> items = mQuestion.getModalities();

		// The search field appears only for unshuffled lists above 100 items; a shuffled list of
		// 150 keeps its order and gets no search.
		if (items.size() > 100 && !mQuestion.isShuffled()) {
			Collections.sort(items);

			mUiListCheckbox.setFastScrollEnabled(true);
			mUiEditSearch.setVisibility(View.VISIBLE);

			mUiEditSearch.addTextChangedListener(this);
			mUiListCheckbox.setTextFilterEnabled(true);
		} else {
			mUiEditSearch.setVisibility(View.GONE);
		}

		mAdapter = new ModalityAdapter(this, ModalityAdapter.TYPE_CHECKBOX, items, mMetrics, getActivity());
		mUiListCheckbox.setAdapter(mAdapter);

		// getArguments must not be null here; for "InList" the list height is set from its
		// children so every row shows.
		if (getArguments().getBoolean("InList")) {
			ListViewUtil.setListViewHeightBasedOnChildren(mUiListCheckbox);
		}

		mUiListCheckbox.setOnItemClickListener(this);

		// Checked states are rebuilt from selectedInOrder; adapter index i sits at list position i
		// plus the header count.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				for (int i = 0; i < mAdapter.getCount(); i++) {
					if (selectedInOrder.contains(((EngineModality) mAdapter.getItem(i)).getValue())) {
						mUiListCheckbox.setItemChecked(mUiListCheckbox.getHeaderViewsCount() + i, true);
					} else {
						mUiListCheckbox.setItemChecked(mUiListCheckbox.getHeaderViewsCount() + i, false);
					}
				}
			}
		});
		// Runs the observer once so the restored selection is checked on first display.
		mAdapter.notifyDataSetChanged();

		return view;
	}

	/**
	 * Toggles a value and enforces exclusives. With exclusive "none" and selection [a, b],
	 * choosing "none" gives [none]; choosing "a" next removes "none" and gives [a]; choosing
	 * "none" while it is the only selection empties the list.
	 */
	private void select(String item) {
		boolean dataSetChanged = false;

		// Defaults to an empty array, so with no exclusives this is a plain toggle.
		Serializable[] exclusives = (Serializable[]) mQuestion.getProperty("exclusiveModalities", new String[] {});

		for (Serializable exclusive : exclusives) {
			if (item.equals(exclusive.toString())) {
				// Only the exclusive item itself is kept, so the toggle below can deselect it.
				selectedInOrder.retainAll(Collections.singleton(item));
				dataSetChanged = true;
			} else if (selectedInOrder.remove(exclusive)) {
				dataSetChanged = true;
			}
		}

		if (!selectedInOrder.contains(item)) {
			selectedInOrder.add(item);
		} else {
			selectedInOrder.remove(item);
		}

		// A plain toggle relies on the ListView's own check toggle; only exclusive changes need
		// every row refreshed.
		if (dataSetChanged) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Clicks from the media adapter go to the parent; all others are modality rows.
		if (!adapter.getAdapter().equals(mAdapterMedia)) {
			// if user clicked on ListView of modalities

			EngineModality item = (EngineModality) adapter.getItemAtPosition(position);

			if (item != null) {
				// getItemAtPosition already accounts for the header, so position needs no offset.
				select(item.getValue());
			}
		} else {
			super.onItemClick(adapter, view, position, id);
		}
	}

	@Override
	public void onReceiveBroadcast(Context context, Intent intent) {
		// if loading is successful -> on notify data set changed
		if (intent.getAction().equals("com.sypiens.action.NETWORK_RESPONSE")) {
			int service = intent.getIntExtra("com.sypiens.extra.REQUEST_SERVICE", -1);
			int status = intent.getIntExtra("com.sypiens.extra.RESPONSE_STATUS", -1);

			switch (service) {
			case SERVICE_GET_MEDIA:
				if (status == HttpURLConnection.HTTP_OK) {
					// Refreshing after media loads also makes the observer reapply the checks.
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}

		// Always passed on, so the parent handles this and every other broadcast too.
		super.onReceiveBroadcast(context, intent);
	}

	// TODO Return modality Name not Value!
	private String[] getSelectedItems() {
		// Returns values rather than names, in selection order.
		return selectedInOrder.toArray(new String[] {});
	}

	@Override
	public String saveAnswer() {
		String msg = null;

		// fail if answer is mandatory but answer is empty

		Boolean mandatory = (Boolean) mQuestion.getProperty("mandatory");
		// TODO Return modality Name not Value!
		String[] selectedModalities = getSelectedItems();

		// An empty optional selection is still saved, as an empty array.
		if (mandatory && selectedModalities.length == 0) {
			msg = getString(R.string.toast_answer_mandatory);
		} else {
			// save answer
			ScriptAction.getInstance().saveAnswer(mQuestion, selectedModalities);
		}

		return msg;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty query clears the filter so the full list shows again.
		if (TextUtils.isEmpty(s)) {
			mUiListCheckbox.clearTextFilter();
		} else {
			try {
				mUiListCheckbox.setFilterText(s.toString());
			} catch (NullPointerException npe) {
			}
		}
	}
}
