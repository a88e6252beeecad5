/*
 * Wraps a list of strings for a spinner and keeps an enabled flag for each position in a
 * SparseBooleanArray, where a position never set counts as enabled. isEnabled and getDropDownView
 * read the same flags, so a setEnabled call changes both whether a row can be picked and its text
 * color the next time the list redraws. The three theme colors are resolved once, in the
 * constructor, and reused for every row.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrolor.survey.R;

/**
 * Spinner adapter whose items can be disabled; disabled items are shown
 * with the theme's disabled text color.
 */
public class RankingSpinnerAdapter extends ArrayAdapter<String> {

    private SparseBooleanArray mEnabled = new SparseBooleanArray();
    private TypedValue mFontColor = new TypedValue();
    private TypedValue mBackgroundColor = new TypedValue();
    private TypedValue mFontDisabledColor = new TypedValue();

    public RankingSpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        // With resolveRefs true, references are followed to the final value, so data holds the
        // color itself when the attribute resolves to a plain color.
        context.getTheme().resolveAttribute(R.attr.fontColorDisabled, mFontDisabledColor, true);
        context.getTheme().resolveAttribute(R.attr.fontColorDefault, mFontColor, true);
        context.getTheme().resolveAttribute(R.attr.backgroundColor, mBackgroundColor, true);
    }

    public void setEnabled(int position, boolean enabled) {
        mEnabled.put(position, enabled);
    }

    @Override
    public boolean isEnabled(int position) {
        // Defaults to true, so only positions explicitly disabled through setEnabled are refused.
        return mEnabled.get(position, true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The superclass reuses convertView when it can, and the cast below needs the row resource
        // to be a bare TextView.
        View dropDownView = super.getDropDownView(position, convertView, parent);
        ((TextView) dropDownView).setBackgroundColor(mBackgroundColor.data);
        // Both branches set a color because a recycled view still carries whatever color its
        // previous position gave it.
        if (mEnabled.get(position, true)) {
            ((TextView) dropDownView).setTextColor(mFontColor.data);
        } else {
            ((TextView) dropDownView).setTextColor(mFontDisabledColor.data);
        }
        return dropDownView;
    }

}
