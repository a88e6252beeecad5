/*
 * Renders quota rows: a label, the global limit and count, and the local user limit and count,
 * each prefixed with a localized label. The hideGlobalQuota flag, fixed at construction, hides the
 * global block when a row is inflated. Because the flag never changes, recycled rows stay
 * consistent.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.objects.Quota;

import java.util.List;

public class QuotaAdapter extends ArrayAdapter<Quota>
{
    private LayoutInflater mInflater;
    private Context        mContext;
    /**
     * Set only by the constructor, so hiding at inflation time covers every row.
     */
    private boolean hideGlobalQuota = false;

    public QuotaAdapter(Context context, List<Quota> quotas, boolean hideGlobalQuota)
    {
        super(context, 0, quotas);
        
        this.hideGlobalQuota = hideGlobalQuota;
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids follow the quota id rather than the position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup group)
    {
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_quota, null);
            
            Tag tag = new Tag();
            tag.uiTextLabel = (TextView)convertView.findViewById(R.id.text_label);
            tag.uiTextGlobalLimit = (TextView)convertView.findViewById(R.id.text_global_limit);
            tag.uiTextGlobalCurrent = (TextView)convertView.findViewById(R.id.text_global_current);
            tag.uiTextLocalLimit = (TextView)convertView.findViewById(R.id.text_local_limit);
            tag.uiTextLocalCurrent = (TextView)convertView.findViewById(R.id.text_local_current);
            // The global section is hidden once per inflated view, and the flag cannot change
            // afterwards.
            if(hideGlobalQuota)
                convertView.findViewById(R.id.global).setVisibility(View.GONE);
            
            convertView.setTag(tag);
        }

        Quota quota = getItem(position);
        Tag tag = (Tag)convertView.getTag();
        
        tag.uiTextLabel.setText(quota.getLabel());
        // Global values are still filled in when the section is hidden.
        tag.uiTextGlobalLimit.setText(mContext.getString(R.string.label_global_limit) + ": " + quota.getTotalQuota());
        tag.uiTextGlobalCurrent.setText(mContext.getString(R.string.label_global_current) + ": " + quota.getTotalFrequency());        
        tag.uiTextLocalLimit.setText(mContext.getString(R.string.label_local_limit) + ": " + quota.getUserQuota());
        tag.uiTextLocalCurrent.setText(mContext.getString(R.string.label_local_current) + ": " + quota.getUserFrequency());
        
        return convertView;
    }

    private class Tag
    {
        public TextView uiTextLabel;
        public TextView uiTextGlobalLimit;
        public TextView uiTextGlobalCurrent;
        public TextView uiTextLocalLimit;
        public TextView uiTextLocalCurrent;
    }
}
