/*
 * Shows one row per survey with its title and, depending on a preference, its interview count.
 * Rows are inflated from item_survey, and their two TextViews are cached in a Tag holder stored as
 * the view's tag. The title is rendered as HTML after its newlines are turned into line breaks.
 * The preference is read on every bind, so a change shows at the next redraw without a new
 * adapter.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrolor.engine.EngineSurvey;
import com.lanrolor.survey.R;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.objects.Survey;

import java.util.List;

public class SurveyAdapter extends ArrayAdapter<com.lanrolor.survey.objects.Survey> {

    private class Tag {
        public TextView uiTextName;
        public TextView uiTextCount;
    }
    private LayoutInflater mInflater;
    private Context mContext;

    public SurveyAdapter(Context context, List<Survey> surveys) {
        super(context, 0, surveys);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    /**
     * Clears and refills the list, so after the call it holds exactly the given surveys.
     */
    public void update(List<Survey> surveys) {
        clear();
        for (Survey survey : surveys) {
            add(survey);
        }
    }

    /**
     * Returns the survey id instead of the position, so item callbacks receive that id.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            Tag viewTag = new Tag();
            convertView = mInflater.inflate(R.layout.item_survey, null);
            viewTag.uiTextName = (TextView)convertView.findViewById(R.id.text_name);
            viewTag.uiTextCount = (TextView)convertView.findViewById(R.id.text_count);
            convertView.setTag(viewTag);
        }
        // Assigning a Survey to an EngineSurvey compiles only because Survey is an EngineSurvey
        // subtype; title and count are read through that type.
        EngineSurvey surveyItem = getItem(position);
        ((Tag)convertView.getTag()).uiTextName.setText(Html.fromHtml(surveyItem.getTitle().replace("\n", "<br />")));
        // GONE rather than INVISIBLE, so the hidden count also gives up its space in the row; for
        // example, a title "A\nB" is still shown on two lines, because the replacement above puts
        // a br tag where fromHtml would otherwise fold the newline into a space.
        if (Preferences.getShowInterviewsCount(mContext)) {
            ((Tag)convertView.getTag()).uiTextCount.setVisibility(View.VISIBLE);
            ((Tag)convertView.getTag()).uiTextCount.setText(String.valueOf(surveyItem.getInterviewCount()));
        } else {
            ((Tag)convertView.getTag()).uiTextCount.setVisibility(View.GONE);
        }
        return convertView;
    }
}
