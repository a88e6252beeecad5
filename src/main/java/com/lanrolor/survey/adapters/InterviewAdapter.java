/*
 * Fills list rows for interviews with the survey's title and version and the formatted start and
 * end times. Surveys are fetched by id once and then served from an in-memory map for the life of
 * the adapter.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.Survey;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;

public class InterviewAdapter extends ArrayAdapter<Interview> {
	private LayoutInflater mInflater;
	private DateFormat mDateFormatter;
	/**
	 * Kept per adapter and never cleared, so a survey changed after its first lookup still shows
	 * its old title.
	 */
	private HashMap<Long, Survey> mCacheSurveys = new HashMap<Long, Survey>();

	private class Tag {
		public TextView uiTextTitle;
		public TextView uiTextVersion;
		public TextView uiTextStart;
		public TextView uiTextEnd;
	}

	public InterviewAdapter(Context context, List<Interview> items) {
		super(context, 0, items);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_interview, null);

			Tag tag = new Tag();
			tag.uiTextTitle = (TextView) convertView.findViewById(R.id.text_title);
			tag.uiTextVersion = (TextView) convertView.findViewById(R.id.text_version);
			tag.uiTextStart = (TextView) convertView.findViewById(R.id.text_start);
			tag.uiTextEnd = (TextView) convertView.findViewById(R.id.text_end);

			convertView.setTag(tag);
		}

		Interview item = getItem(position);

		Survey survey = null;

		// containsKey is used rather than a null check, so a survey that was not found is cached
		// as null and not looked up again.
		if (mCacheSurveys.containsKey(item.getSurveyId())) {
			survey = mCacheSurveys.get(item.getSurveyId());
		} else {
			survey = Survey.getById(getContext(), item.getSurveyId());
			mCacheSurveys.put(item.getSurveyId(), survey);
		}

		// An unknown survey blanks the title and version, so a recycled row does not keep the
		// previous interview's text.
		if (survey != null) {
			((Tag) convertView.getTag()).uiTextTitle.setText(Html.fromHtml(survey.getTitle().replace("\n", "<br />")));
			((Tag) convertView.getTag()).uiTextVersion.setText(Html.fromHtml(survey.getVersion().replace("\n", "<br />")));
		}
		else {
			((Tag) convertView.getTag()).uiTextTitle.setText("");
			((Tag) convertView.getTag()).uiTextVersion.setText("");
		}

		((Tag) convertView.getTag()).uiTextStart.setText(mDateFormatter.format(item.getStartTime()));
		((Tag) convertView.getTag()).uiTextEnd.setText(mDateFormatter.format(item.getEndTime()));

		return convertView;
	}
}
