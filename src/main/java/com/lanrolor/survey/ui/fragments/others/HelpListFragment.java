package com.lanrolor.survey.ui.fragments.others;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.constants.AppConstants;

import java.util.ArrayList;

/**
 * A list of three help entries: help, privacy and terms of use, at positions 0, 1 and 2 in that
 * order. Each click position is forwarded to the host activity through OnListItemClick.
 */
public class HelpListFragment extends ListFragment implements AppConstants
{
    private OnListItemClick mListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ArrayList<String> helps = new ArrayList<String>();
        helps.add(getString(R.string.help_help));
        helps.add(getString(R.string.help_privacy));
        helps.add(getString(R.string.help_terms_of_use));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_simple, helps);
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A transparent cache color hint keeps the list's background from being filled with a
        // solid color while it scrolls.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        // If the host activity does not implement OnListItemClick, this cast throws
        // ClassCastException.
        mListener = (OnListItemClick) getActivity();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Only the position is passed on, so the host must map 0, 1 and 2 to the order of the
        // entries added in onCreate.
        mListener.onHelpListItemClick(position);
    }

    // Container Activity must implement this interface
    public interface OnListItemClick
    {
        public void onHelpListItemClick(int position);
    }
}
