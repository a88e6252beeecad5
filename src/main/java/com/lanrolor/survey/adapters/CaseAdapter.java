/*
 * Fills list rows for cases. The call count, phone, call date, completed status and interview
 * start date are set straight away. The case's extra values are loaded by an AsyncTask and added
 * to the row's info layout when the task finishes. Because rows are recycled, each row holder
 * records which case it currently shows. A finished task writes into the row only if that record
 * still matches its case.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.objects.Case;
import com.lanrolor.survey.objects.CaseValue;
import com.lanrolor.survey.objects.Interview;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class CaseAdapter extends ArrayAdapter<Case> {
	private LayoutInflater mInflater;
	private DateFormat mDateFormat;
	/**
	 * This flag is read when each row's task finishes, so a change affects rows whose values
	 * arrive afterwards.
	 */
	public boolean hideCaseId = false;

	private class Tag {
		public LinearLayout uiLinearInfos;
		public TextView uiTextCount;
		public TextView uiTextPhone;
		public TextView uiTextDate;
		public TextView uiTextStatus;
		public TextView uiTextStartDate;

		/**
		 * This is overwritten on every bind and compared in onPostExecute, so a task for a case no
		 * longer shown leaves the row alone.
		 */
		public long currentCaseId;
	}

	public CaseAdapter(Context context, List<Case> items) {
		super(context, 0, items);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are looked up once per inflated row and kept in the Tag, so a recycled row reuses
		// them.
		if (convertView == null) {
			Tag tag = new Tag();
			convertView = mInflater.inflate(R.layout.item_case, null);
			convertView.setTag(tag);
			tag.uiLinearInfos = (LinearLayout) convertView.findViewById(R.id.linear_infos);
			tag.uiTextCount = (TextView) convertView.findViewById(R.id.text_count);
			tag.uiTextDate = (TextView) convertView.findViewById(R.id.text_date);
			tag.uiTextPhone = (TextView) convertView.findViewById(R.id.text_phone);
			tag.uiTextStatus = (TextView) convertView.findViewById(R.id.text_status);
			tag.uiTextStartDate = (TextView) convertView.findViewById(R.id.text_start_date);
		}

		Case item = getItem(position);
		Tag tag = (Tag) convertView.getTag();
		tag.uiTextCount.setText(getContext().getString(R.string.label_cases_count, item.getCallCount()));
		tag.uiTextPhone.setText(item.getCallPhone());
		tag.currentCaseId = item.getId();
		// A new task is started on every bind. Its result may arrive after the row has been
		// rebound to another case.
		new InfosManager(tag).execute(item);

		// A call date of 0 or less counts as never called, and the line is hidden.
		if (item.getCallDate() > 0)
		{
			tag.uiTextDate.setText(getContext().getString(R.string.label_cases_date, mDateFormat.format(item.getCallDate())));
			tag.uiTextDate.setVisibility(View.VISIBLE);
		}
		else
			tag.uiTextDate.setVisibility(View.GONE);
		if (item.getCallCount() == 0)
			tag.uiTextCount.setVisibility(View.GONE);
		else
			tag.uiTextCount.setVisibility(View.VISIBLE);
		// An empty phone string hides the phone line.
		if (item.getCallPhone().length() == 0)
			tag.uiTextPhone.setVisibility(View.GONE);
		else
			tag.uiTextPhone.setVisibility(View.VISIBLE);

		if (item.isCompleted())
		{
			tag.uiTextStatus.setText(R.string.label_completed);
			tag.uiTextStatus.setVisibility(View.VISIBLE);
		}
		else
		{
			tag.uiTextStatus.setVisibility(View.GONE);
		}

		// This lookup runs on the calling thread during getView. A missing interview, or a start
		// time of 0 or less, hides the start date.
		Interview interview = Interview.getByCaseId(getContext(), item.getId());

		if (interview != null && interview.getStartTime() > 0)
		{
			String startDate = mDateFormat.format(new Date(interview.getStartTime()));
			tag.uiTextStartDate.setText(getContext().getString(R.string.label_start_date, startDate));
			tag.uiTextStartDate.setVisibility(View.VISIBLE);
		}
		else
			tag.uiTextStartDate.setVisibility(View.GONE);

		return convertView;
	}

	private class InfosManager extends AsyncTask<Case, Void, List<CaseValue>> {
		private Tag mTag;
		private Case mCase;

		public InfosManager(Tag tag) {
			this.mTag = tag;
		}

		@Override
		protected void onPostExecute(List<CaseValue> result) {
			// mCase was set in doInBackground, which finishes before onPostExecute runs.
			if (mCase.getId() == mTag.currentCaseId) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// This clears the values a recycled row showed for its previous case.
				mTag.uiLinearInfos.removeAllViews();

				DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
				TypedValue fontSizeValue = new TypedValue();
				// The theme size is resolved to pixels by getDimension and then set in pixels, so
				// it is not scaled a second time.
				getContext().getTheme().resolveAttribute(R.attr.fontSizeDefault, fontSizeValue, true);

				//Add Case Id
				if(!hideCaseId)
				{
					TextView textView = new TextView(getContext());
					textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					textView.setText(mCase.getLanrolorId());
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeValue.getDimension(metrics));
					mTag.uiLinearInfos.addView(textView, params);
				}

				for (CaseValue caseValue : result) {
					String displayName = caseValue.getDisplayName();
					// Brackets and double quotes are stripped, so ["Paris","Lyon"] is shown as
					// Paris,Lyon.
					String displayValue = caseValue.getAnswers().replace("[", "").replace("]", "").replace("\"", "");

					// Values with an empty display name are not shown.
					if (displayName.length() > 0) {
						TextView textView = new TextView(getContext());
						textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
						textView.setText(displayName + ": " + displayValue);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeValue.getDimension(metrics));
						mTag.uiLinearInfos.addView(textView, params);
					}
				}
			}
		}

		@Override
		protected List<CaseValue> doInBackground(Case... params) {
			mCase = params[0];
			List<CaseValue> values = CaseValue.findByCase(getContext(), mCase.getId());
			return values;
		}
	}
}
