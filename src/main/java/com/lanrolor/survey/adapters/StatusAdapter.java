/*
 * Shows one row per survey with its title, a status line and counts of completed and pending
 * interviews. Each row is inflated once from item_status, and its four TextViews are cached in a
 * Tag holder so that recycled rows skip findViewById. Every getView call asks the Interview and
 * Survey static helpers for pending interviews and pending medias by survey id, using the context
 * kept at construction. The status line gives a pending download first, then pending medias, and
 * otherwise shows ready.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.Survey;

import java.util.List;

public class StatusAdapter extends ArrayAdapter<Survey> {

    /**
     * View holder stored in each row's tag; it is created only together with a freshly inflated
     * row.
     */
    private class Tag {
        public TextView uiTextTitle;
        public TextView uiTextStatus;
        public TextView uiTextCompleted;
        public TextView uiTextPending;
    }
    private LayoutInflater mInflater;
    private Context mContext;

    public StatusAdapter(Context context, List<Survey> surveys) {
        super(context, 0, surveys);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    /**
     * Replaces the whole content, so the adapter ends with exactly the given surveys in their
     * order; an empty list leaves it empty.
     */
    public void updateSurveys(List<Survey> surveys) {
        clear();
        for (Survey survey : surveys) {
            add(survey);
        }
    }

    /**
     * The item id is the survey's id, so list callbacks receive that id rather than the row
     * position.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no row is being recycled, and only then are the view and its
        // Tag built, so every later getTag cast finds a Tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_status, null);
            Tag viewTag = new Tag();
            viewTag.uiTextTitle = (TextView)convertView.findViewById(R.id.text_title);
            viewTag.uiTextStatus = (TextView)convertView.findViewById(R.id.text_status);
            viewTag.uiTextCompleted = (TextView)convertView.findViewById(R.id.text_completed);
            viewTag.uiTextPending = (TextView)convertView.findViewById(R.id.text_pending);
            convertView.setTag(viewTag);
        }
        Survey surveyItem = getItem(position);
        String title = surveyItem.getTitle();
        int completedInterviews = surveyItem.getInterviewCount();
        // Only the size of the returned list is used, as the number of pending interviews.
        int pendingInterviews = Interview.findNotSyncedBySurvey(mContext, surveyItem.getId()).size();
        // A result above zero is formatted into the status text; for example, 3 gives the
        // waiting-medias message filled with 3.
        int pendingMedias = Survey.checkMedias(mContext, surveyItem.getId());
        ((Tag)convertView.getTag()).uiTextTitle.setText(title);
        // The checks go in order, so a survey still waiting for download shows that status even if
        // medias are pending too.
        if (surveyItem.isToDownload()) {
            ((Tag)convertView.getTag()).uiTextStatus.setText(mContext.getString(R.string.text_status_wait_download));
        } else if (pendingMedias > 0) {
            ((Tag)convertView.getTag()).uiTextStatus.
                setText(mContext.getString(R.string.text_status_waiting_medias, pendingMedias));
        } else {
            ((Tag)convertView.getTag()).uiTextStatus.setText(mContext.getString(R.string.text_status_ready));
        }
        ((Tag)convertView.getTag()).uiTextCompleted.
            setText(mContext.getString(R.string.label_completed_interviews, completedInterviews));
        ((Tag)convertView.getTag()).uiTextPending.
            setText(mContext.getString(R.string.label_pending_interviews, pendingInterviews));
        return convertView;
    }
}
