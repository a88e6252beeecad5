/*
 * Two-entry menu, received messages at position 0 and sent at position 1, that forwards each click
 * position to the host activity. Its labels reuse the messages_received and messages_sent strings,
 * whose ids MessagesListFragment takes as its direction values.
 */
package com.lanrolor.survey.ui.fragments.others;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrolor.survey.R;

import java.util.ArrayList;

public class MessagesMenuFragment extends ListFragment
{
    private MenuListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ArrayList<String> menu = new ArrayList<String>();
        menu.add(getString(R.string.messages_received));
        menu.add(getString(R.string.messages_sent));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_simple, menu);
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A transparent cache color hint keeps the list's background from being filled with a
        // solid color while it scrolls.
        getListView().setCacheColorHint(Color.TRANSPARENT);
        // If the host activity does not implement MenuListener, this cast throws
        // ClassCastException.
        mListener = (MenuListener) getActivity();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The host receives 0 for received and 1 for sent, following the order of the entries
        // added in onCreate.
        mListener.onMessagesMenuItemClick(position);
    }

    // Container Activity must implement this interface
    public interface MenuListener
    {
        public void onMessagesMenuItemClick(int position);
    }
}
