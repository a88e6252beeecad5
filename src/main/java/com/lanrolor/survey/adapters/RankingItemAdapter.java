/*
 * Lets the user rank items by picking a number from a spinner in each row. Every row uses one
 * shared RankingSpinnerAdapter holding "-" and then 1 to n, so a spinner position equals a rank.
 * onItemSelected marks the item's old rank enabled and the new one disabled in that shared adapter
 * before storing it. A click anywhere on the row opens that row's spinner.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrolor.survey.R;

import java.util.List;

public class RankingItemAdapter extends ArrayAdapter<RankingItem> implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
    private LayoutInflater        mInflater;
    private RankingSpinnerAdapter mSpinnerAdapter;
    
    public RankingItemAdapter(Context context, List<RankingItem> rankingItems)
    {
        super(context, 0, rankingItems);
        
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One spinner adapter for all rows, so enabling or disabling a rank affects every row.
        mSpinnerAdapter = new RankingSpinnerAdapter(context, android.R.layout.simple_spinner_item);
        
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        
        mSpinnerAdapter.add("-");
        // Entries follow the initial list size; for example three items give "-", "1", "2", "3".
        for (int i = 0; i < rankingItems.size(); i++)
        {
            mSpinnerAdapter.add(String.valueOf(i+1));
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        RankingItem item = getItem(position);
        
        if (convertView == null)
        {
            Tag tag = new Tag();
            
            convertView = mInflater.inflate(R.layout.item_ranking, null);
            tag.mUiSpinnerRank  = (Spinner) convertView.findViewById(R.id.spinner_rank);
            tag.mUiSpinnerRank.setAdapter(mSpinnerAdapter);
            tag.mUiTextModality = (TextView) convertView.findViewById(R.id.text_modality);
            
            convertView.setTag(tag);
        }
        
        ((Tag)convertView.getTag()).mUiSpinnerRank.setOnItemSelectedListener(null);
        ((Tag)convertView.getTag()).mUiSpinnerRank.setTag(position);
        ((Tag)convertView.getTag()).mUiTextModality.setText(Html.fromHtml(item.getLabel().replace("\n", "<br />")));
        ((Tag)convertView.getTag()).mUiSpinnerRank.setSelection(item.getRank());
        ((Tag)convertView.getTag()).mUiSpinnerRank.setOnItemSelectedListener(this);
        
        // The adapter receives row clicks and forwards them to the row's spinner in onClick.
        convertView.setOnClickListener(this);
        convertView.setClickable(true);
        
        return convertView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // The spinner's tag holds the row position set during getView, which maps the selection
        // back to its item.
        RankingItem item = getItem((Integer)parent.getTag());
        
        // The previous rank is released first. For example an item at rank 2 picking 3 enables 2,
        // disables 3 and stores 3; picking "-" (0) only releases the old rank.
        mSpinnerAdapter.setEnabled(item.getRank(), true);
        if (pos > 0)
        {
            mSpinnerAdapter.setEnabled(pos, false);
        }
        item.setRank(pos);
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        return;
    }

    /**
     * The clicked view is a row whose tag is a Tag, so it opens that row's spinner as if it had
     * been tapped.
     */
    @Override
    public void onClick(View v)
    {
        ((Tag)v.getTag()).mUiSpinnerRank.performClick();
    }
    
    /**
     * Holds the row's rank spinner and label, found once per inflated row.
     */
    private class Tag
    {
        public Spinner  mUiSpinnerRank;
        public TextView mUiTextModality;
    }
}
