/*
 * Binds interview media records to list rows, showing the owning survey's title and version, the
 * media type and question, and an upload progress bar. The survey is found in two steps: media to
 * interview id, then Interview.getById, then Survey.getById. Results are kept per interview id for
 * the adapter's lifetime. Upload progress comes from outside through setProgress and
 * removeProgress, which store values by media id and redraw the list. getView reads those values
 * back to decide whether each row's bar is shown.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.objects.Interview;
import com.lanrolor.survey.objects.InterviewMedia;
import com.lanrolor.survey.objects.Survey;

import java.util.HashMap;
import java.util.List;

public class InterviewMediaAdapter extends ArrayAdapter<InterviewMedia>
{
    private   LayoutInflater        mInflater;
    /**
     * Survey lookups keyed by interview id; a survey lookup that returns null is also stored, so
     * that interview keeps showing blank title and version without querying again.
     */
    private   HashMap<Long, Survey> mCacheSurveys = new HashMap<Long, Survey>();
    
    /**
     * Upload progress by media id; a key being present is what marks an upload as in progress for
     * that row.
     */
    private SparseIntArray           mProgresses  = new SparseIntArray();

    public InterviewMediaAdapter(Context context, List<InterviewMedia> interviewsMedias)
    {
        super(context, 0, interviewsMedias);
        
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The key is an int while media ids are long, so getView casts the id the same way to find the
     * entry; the redraw makes the bar appear or move at once.
     */
    public void setProgress(int id, int progress)
    {
        mProgresses.put(id, progress);
        notifyDataSetChanged();
    }

    /**
     * Deleting the key makes getView hide the bar on the next redraw.
     */
    public void removeProgress(int id)
    {
        mProgresses.delete(id);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids follow the stored media id rather than the list position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        
        if (convertView == null)
        {
            // The row is inflated only when no recycled view is offered, and its child views are
            // looked up once and kept in a Tag.
            convertView = mInflater.inflate(R.layout.item_interview_media, null);
            
            Tag tag = new Tag();
            tag.uiTextTitle = (TextView)convertView.findViewById(R.id.text_title);
            tag.uiTextVersion = (TextView)convertView.findViewById(R.id.text_version);
            tag.uiTextType = (TextView)convertView.findViewById(R.id.text_type);
            tag.uiTextQuestion = (TextView)convertView.findViewById(R.id.text_question);
            tag.uiProgressUpload = (ProgressBar)convertView.findViewById(R.id.progress_upload);
            
            convertView.setTag(tag);
        }
        
        InterviewMedia interviewMedia = getItem(position);
        
        //Use cached survey if present
        Survey survey = null;
        // containsKey is used instead of a null check so that stored null surveys count as already
        // looked up.
        if (mCacheSurveys.containsKey(interviewMedia.getInterview()))
        {
            survey = mCacheSurveys.get(interviewMedia.getInterview());
        }
        else
        {
            // If the interview no longer exists nothing is stored, so the lookup is tried again on
            // every bind of that row.
            Interview interview = Interview.getById(getContext(), interviewMedia.getInterview());
            if (interview != null)
            {
                survey = Survey.getById(getContext(), interview.getSurveyId());
                
                mCacheSurveys.put(interviewMedia.getInterview(), survey);
            }
        }
        if (survey != null)
        {
            ((Tag)convertView.getTag()).uiTextTitle.setText(Html.fromHtml(survey.getTitle().replace("\n", "<br />")));
            ((Tag)convertView.getTag()).uiTextVersion.setText(Html.fromHtml(survey.getVersion().replace("\n", "<br />")));
        }
        else
        {
            ((Tag)convertView.getTag()).uiTextTitle.setText("");
            ((Tag)convertView.getTag()).uiTextVersion.setText("");
        }
        
        // Integer.MIN_VALUE is the "absent" value for the lookup, so a progress stored as exactly
        // that value would hide the bar; for example a stored 40 shows the bar at 40.
        if (mProgresses.get((int)interviewMedia.getId(), Integer.MIN_VALUE) != Integer.MIN_VALUE) //Check if upload is in progress
        {
            ((Tag)convertView.getTag()).uiProgressUpload.setProgress(mProgresses.get((int)interviewMedia.getId()));
            ((Tag)convertView.getTag()).uiProgressUpload.setVisibility(View.VISIBLE);
        }
        else
        {
            ((Tag)convertView.getTag()).uiProgressUpload.setVisibility(View.GONE);
        }
        
        ((Tag)convertView.getTag()).uiTextType.setText(Html.fromHtml(interviewMedia.getType() != null ? interviewMedia.getType()
                .replace("\n", "<br />") : ""));
        
        ((Tag)convertView.getTag()).uiTextQuestion.setText(Html.fromHtml(interviewMedia.getQuestion().replace("\n", "<br />")));
        
        // The recycled view is always returned with title, version, type, question and bar all
        // reset, so no state from an earlier item remains.
        return convertView;
    }

    /**
     * Holds the row's views so rebinding avoids repeated findViewById calls.
     */
    private class Tag
    {
        public TextView    uiTextTitle;
        public TextView    uiTextVersion;
        public TextView    uiTextType;
        public TextView    uiTextQuestion;
        public ProgressBar uiProgressUpload;
    }
    
}
