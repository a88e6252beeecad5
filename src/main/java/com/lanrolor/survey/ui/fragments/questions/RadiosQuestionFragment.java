/*
 * Single-choice question shown as a ListView of radio rows, fed in one of two ways. With no
 * queryDestination, the fixed modalities go through a ModalityAdapter. Otherwise an
 * EngineQueryAdapter cursor is narrowed by the search text through EngineQueryFilter, and by an
 * AdvancedFilterFragment whose result arrives in onActivityResult. checkedValue keeps the chosen
 * value across adapter refreshes: a data-set observer updates the row count and re-checks the row
 * holding that value. saveAnswer writes checkedValue through ScriptAction, and onItemClick can
 * save and advance on its own when the survey uses auto-next.
 */
package com.lanrolor.survey.ui.fragments.questions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrolor.engine.EngineAnswer;
import com.lanrolor.engine.EngineModality;
import com.lanrolor.engine.ScriptAction;
import com.lanrolor.engine.ScriptInterpreter;
import com.lanrolor.survey.R;
import com.lanrolor.survey.adapters.EngineQueryAdapter;
import com.lanrolor.survey.adapters.EngineQueryFilter;
import com.lanrolor.survey.adapters.ModalityAdapter;
import com.lanrolor.survey.ui.widgets.ListViewUtil;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;

public class RadiosQuestionFragment extends QuestionFragment implements
		TextWatcher {
	/**
	 * Header text showing the adapter's row count, refreshed by the data-set observer.
	 */
	private TextView itemCount;
	/**
	 * Either a ModalityAdapter or an EngineQueryAdapter. The cast to CursorAdapter in
	 * onActivityResult relies on the filter request code being set only in query mode.
	 */
	private BaseAdapter mAdapter;
	/**
	 * Value of the chosen row, seeded from the stored answer; null means nothing is chosen.
	 */
	private String checkedValue;
	/**
	 * Set only in query mode; it builds cursors from search text or from the advanced filter's
	 * extras.
	 */
	private EngineQueryFilter engineQueryFilter;
	private EditText mUiEditSearch;
	private ListView mUiListRadio;

	/**
	 * Picks the list, header and adapter from queryDestination and screen size. It registers the
	 * observer before setting the adapter so that the first notify already fills the count and
	 * restores the check.
	 */
	public View getView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_question_single, null);

		View headerView = inflater.inflate(R.layout.include_header_list, null);

		this.itemCount = ((TextView) headerView
				.findViewById(R.id.item_count));

		this.mUiEditSearch = ((EditText) view
				.findViewById(R.id.field_question_search));

		// On large screens, query results use the horizontally scrolling list, and that list's
		// parent is made visible; every other case uses the standard list.
		if ((this.mQuestion.queryDestination != null)
				&& (ScriptInterpreter.isLarge(getActivity()))) {
			this.mUiListRadio = ((ListView) view
					.findViewById(R.id.horizontal_scroll_question_list));
			((View) this.mUiListRadio.getParent()).setVisibility(View.VISIBLE);
		} else {
			this.mUiListRadio = ((ListView) view
					.findViewById(R.id.question_list));
		}

		this.mUiListRadio.setVisibility(View.VISIBLE);
		this.mUiListRadio.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.mUiListRadio.setOnItemClickListener(this);

		EngineAnswer answer = ScriptAction.getInstance().getAnswer(
				this.mQuestion.getName());
		if (answer != null) {
			this.checkedValue = answer.getValue();
		}
		if (this.mQuestion.queryDestination == null) {
			this.mUiListRadio.addHeaderView(headerView, null, false);

			List<EngineModality> items = this.mQuestion.getModalities();
			// Example: 150 unshuffled modalities are sorted and get fast scroll and a visible
			// search field. 100 or fewer, or any shuffled order, hide the search field.
			if ((items.size() > 100) && (!this.mQuestion.isShuffled())) {
				Collections.sort(items);
				this.mUiListRadio.setFastScrollEnabled(true);

				this.mUiEditSearch.setVisibility(View.VISIBLE);
				this.mUiEditSearch.addTextChangedListener(this);
				this.mUiListRadio.setTextFilterEnabled(true);
			} else {
				this.mUiEditSearch.setVisibility(View.GONE);
			}

			this.mAdapter = new ModalityAdapter(this, ModalityAdapter.TYPE_RADIO, items, this.mMetrics,
					getActivity());
		} else {
			this.itemCount.setVisibility(View.VISIBLE);
			final AdvancedFilterFragment fragment = new AdvancedFilterFragment();
			Bundle args = new Bundle();
			args.putSerializable("EngineQuestion", this.mQuestion);
			fragment.setArguments(args);

			// REQUEST_CODE_FILTER is matched in onActivityResult, which swaps in the filtered cursor.
			fragment.setFragmentToCall(this, REQUEST_CODE_FILTER);

			// The orientation is passed to EngineQueryAdapter for its row layout: horizontal on
			// large screens, vertical otherwise.
			int orientation = LinearLayout.VERTICAL;
			if (ScriptInterpreter.isLarge(getActivity())) {
				orientation = LinearLayout.HORIZONTAL;

				// On large screens, the count header sits above the list, and the filter fragment
				// is embedded as the list's first header. It lives in a FrameLayout given id 42 so
				// the transaction can target it, and the search box is hidden.
				ViewGroup longTableHeader = (ViewGroup) view
						.findViewById(R.id.long_table_header);
				longTableHeader.addView(headerView);

				FrameLayout v = new FrameLayout(getActivity());
				v.setId(42);
				this.mUiListRadio.addHeaderView(v, null, false);

				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.add(v.getId(),
								fragment).commit();

				view.findViewById(R.id.search_container).setVisibility(View.GONE);
			} else {
				// On smaller screens the filter opens as a dialog from the advanced filter button,
				// and only if no dialog is already open under the "advanced_filter" tag.
				this.mUiListRadio.addHeaderView(headerView, null, false);

				view.findViewById(R.id.search_container).setVisibility(
						View.VISIBLE);
				this.mUiEditSearch.addTextChangedListener(this);
				View advancedFilterButton = view
						.findViewById(R.id.advanced_filter);
				advancedFilterButton.setVisibility(View.VISIBLE);
				advancedFilterButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						FragmentManager fm = RadiosQuestionFragment.this
								.getChildFragmentManager();
						if (fm.findFragmentByTag("advanced_filter") == null) {
							fragment.show(fm, "advanced_filter");
						}
					}
				});
				this.mUiListRadio.setTextFilterEnabled(true);
			}

			this.engineQueryFilter = new EngineQueryFilter(
					this.mQuestion.queryDestination);
			// The first cursor comes from an empty-text query. The filter query provider routes
			// later text filtering through engineQueryFilter as well.
			CursorAdapter cursorAdapter = new EngineQueryAdapter(getActivity(),
					this.engineQueryFilter.runQuery(""), orientation,
					this.mQuestion.queryDestination);

			cursorAdapter.setFilterQueryProvider(this.engineQueryFilter);

			this.mAdapter = cursorAdapter;
		}

		this.mAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				// A detached fragment has no resources to format the count with, so nothing is
				// updated.
				if (RadiosQuestionFragment.this.getActivity() == null) {
					return;
				}

				RadiosQuestionFragment.this.itemCount.setText(RadiosQuestionFragment.this
						.getResources().getString(R.string.filter_count,
								new Object[] { Integer
										.valueOf(RadiosQuestionFragment.this.mAdapter
												.getCount()) }));

				if ((RadiosQuestionFragment.this.checkedValue == null)) {
					return;
				}

				int curPos = RadiosQuestionFragment.this.mUiListRadio
						.getCheckedItemPosition();

				String textValue = RadiosQuestionFragment.this
						.getValueAtPosition(RadiosQuestionFragment.this.mUiListRadio, curPos);

				// re-check the previously chosen value when it is not the checked row anymore
				if ((curPos == AdapterView.INVALID_POSITION)
						|| (!RadiosQuestionFragment.this.checkedValue
								.equals(textValue))) {
					// Adapter row i sits at list position i plus the header count; with one
					// header, adapter row 3 is list position 4. The first matching row is checked,
					// and the search stops there.
					for (int i = 0; RadiosQuestionFragment.this.mAdapter
							.getCount() > i; i++) {
						if (RadiosQuestionFragment.this.checkedValue
								.equals(RadiosQuestionFragment.this
										.getValueAtPosition(
												RadiosQuestionFragment.this.mUiListRadio,
												i + RadiosQuestionFragment.this.mUiListRadio
														.getHeaderViewsCount()))) {
							RadiosQuestionFragment.this.mUiListRadio
									.setItemChecked(
											i
													+ RadiosQuestionFragment.this.mUiListRadio
															.getHeaderViewsCount(),
											true);
							return;
						}
					}
				}
			}
		});
		// The explicit notify fills the count and restores the check right after the adapter is
		// attached.
		this.mUiListRadio.setAdapter(this.mAdapter);
		this.mAdapter.notifyDataSetChanged();

		findViews(view);

		return view;
	}

	/**
	 * Inside a question list, ListViewUtil sets the list's height from its rows, here and again
	 * after each configuration change.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments().getBoolean("InList"))
			ListViewUtil.setListViewHeightBasedOnChildren(this.mUiListRadio);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getArguments().getBoolean("InList"))
			ListViewUtil.setListViewHeightBasedOnChildren(this.mUiListRadio);
	}

	public void onReceiveBroadcast(Context context, Intent intent) {
		if (intent.getAction().equals(
				"com.sypiens.action.NETWORK_RESPONSE")) {
			// A missing service or status extra reads as -1, which matches no case.
			int service = intent
					.getIntExtra(
							"com.sypiens.extra.REQUEST_SERVICE", -1);
			int status = intent
					.getIntExtra(
							"com.sypiens.extra.RESPONSE_STATUS", -1);
			// Only an HTTP_OK status for SERVICE_GET_MEDIA refreshes the rows. The broadcast is passed
			// to the parent in every case.
			switch (service) {
			case SERVICE_GET_MEDIA:
				if (status == HttpURLConnection.HTTP_OK)
					this.mAdapter.notifyDataSetChanged();
				break;
			}
		}
		super.onReceiveBroadcast(context, intent);
	}

	/**
	 * Clicks on the media adapter go to the parent. Other clicks record the row's value. When
	 * auto-next is on and this question is the current one, a successful save dismisses a dialog,
	 * or advances a standalone question; inside a list it stays put.
	 */
	public synchronized void onItemClick(AdapterView<?> adapter, View view,
			int position, long id) {
		if (!adapter.getAdapter().equals(this.mAdapterMedia)) {
			this.checkedValue = getValueAtPosition(adapter, position);
			if ((ScriptAction.getInstance().getCurrentSurvey().hasAutoNext())
					&& (ScriptAction.getInstance().getCurrentQuestion().getName()
							.equals(this.mQuestion.getName())))
				if (saveAnswer() == null) {
					if (getShowsDialog()) {
						dismiss();
					} else if (!getArguments().getBoolean("InList")) {
						readToNext();
					}
				}
		} else {
			super.onItemClick(adapter, view, position, id);
		}
	}

	/**
	 * Positions at or past the count give null, and so do header rows, whose item is null. A
	 * cursor row gives its first column, and a modality gives its value.
	 */
	private String getValueAtPosition(AdapterView<?> adapter, int position) {
		if (position >= adapter.getCount())
			return null;
		Object checked = adapter.getItemAtPosition(position);

		if ((checked instanceof Cursor))
			return ((Cursor) checked).getString(0);
		if ((checked instanceof EngineModality)) {
			return ((EngineModality) checked).getValue();
		}
		return null;
	}

	/**
	 * A mandatory question with no choice returns the message and saves nothing. A non-mandatory
	 * one with no choice returns null without saving.
	 */
	public String saveAnswer() {
		String result = null;
		Boolean mandatory = (Boolean) this.mQuestion.getProperty("mandatory");
		if ((mandatory.booleanValue()) && (this.checkedValue == null))
			result = getString(R.string.toast_answer_mandatory);
		else if (this.checkedValue != null) {
			ScriptAction.getInstance().saveAnswer(this.mQuestion,
					this.checkedValue);
		}
		return result;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// changeCursor swaps in the cursor built from the advanced filter's extras and closes the
		// previous one.
		if (requestCode == REQUEST_CODE_FILTER)
			((CursorAdapter) this.mAdapter)
					.changeCursor(this.engineQueryFilter.runQuery(data
							.getExtras()));
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Empty text clears the list filter; any other text is handed to the ListView, which
		// passes it to the adapter's filter.
		if (TextUtils.isEmpty(s)) {
			this.mUiListRadio.clearTextFilter();
		} else
			try {
				this.mUiListRadio.setFilterText(s.toString());
			} catch (NullPointerException e) {
			}
	}
}
