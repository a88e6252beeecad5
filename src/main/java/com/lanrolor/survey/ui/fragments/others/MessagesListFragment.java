/*
 * Shows either received or sent messages. The choice comes from a direction argument holding a
 * string resource id, messages_received or messages_sent, which also picks the title. populateList
 * builds a MessageAdapter from Message queries by status and sets it on the list view. It runs in
 * onCreateView and again from onReceiveBroadcast. getInstance sets the arguments that onCreateView
 * reads through getArguments().
 */
package com.lanrolor.survey.ui.fragments.others;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.adapters.MessageAdapter;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.ui.fragments.BaseFragment;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Received or sent message list. It reloads when a network response for SERVICE_MESSAGES arrives
 * with status HTTP_OK.
 */
public class MessagesListFragment extends BaseFragment implements AppConstants, ServicesConstants
{
    private int mDirection;
    private TextView mUiTextTitle;
    private ListView mUiListMessages;
    private MessageAdapter mAdapter;

    /**
     * direction should be R.string.messages_received or R.string.messages_sent. Any other value
     * leaves the title unset and gives populateList no branch to run.
     */
    public static MessagesListFragment getInstance(int direction)
    {
        MessagesListFragment fragment = new MessagesListFragment();
        Bundle args = new Bundle();
        args.putInt("com.sypiens.extra.DIRECTION", direction);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // If the key is missing, the received list is used.
        mDirection = getArguments().getInt("com.sypiens.extra.DIRECTION", R.string.messages_received);

        View view = inflater.inflate(R.layout.fragment_messages, null);

        mUiListMessages = (ListView) view.findViewById(R.id.list_messages);
        mUiTextTitle = (TextView) view.findViewById(R.id.text_title);

        if( mDirection == R.string.messages_received )
            mUiTextTitle.setText(R.string.title_received_messages);
        else if( mDirection == R.string.messages_sent )
            mUiTextTitle.setText(R.string.title_sent_messages);

        populateList();

        return view;
    }

    private void populateList()
    {
        // For a direction matching neither case, mAdapter keeps its previous value (null on the
        // first call), and that value is set on the list.
        switch(mDirection)
        {
            case R.string.messages_received:
                // Opening the received list stores the greatest message id in preferences before
                // loading received messages.
                Preferences.setGreaterMessageId(getActivity(), Message.getGreatestId(getActivity()));
                // Only STATUS_RECEIVED messages are shown, even though the greatest id stored
                // above is taken over all messages.
                List<Message> messages = Message.findByStatus(getActivity(), Message.STATUS_RECEIVED);
                mAdapter = new MessageAdapter(messages, getActivity());
                break;
            case R.string.messages_sent:
                // The sent list shows sent messages first, then those waiting to be sent appended
                // after them.
                messages = Message.findByStatus(getActivity(), Message.STATUS_SENT);
                // Example: 2 sent and 1 waiting message give a 3-row list with the waiting one
                // last.
                messages.addAll(Message.findByStatus(getActivity(), Message.STATUS_WAIT_SEND));
                mAdapter = new MessageAdapter(messages, getActivity());
                break;
        }
        mUiListMessages.setAdapter(mAdapter);
    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent)
    {
        // Broadcasts with another action are ignored, and so are messages-service responses whose
        // status is not HTTP_OK.
        if( intent.getAction().equals("com.sypiens.action.NETWORK_RESPONSE") )
        {
            int service = intent.getExtras().getInt("com.sypiens.extra.REQUEST_SERVICE");
            int status = intent.getExtras().getInt("com.sypiens.extra.RESPONSE_STATUS");

            switch(service)
            {
                case SERVICE_MESSAGES :
                    switch(status)
                    {
                        case HttpURLConnection.HTTP_OK :
                            // A reload rebuilds the adapter. For the received list it also stores
                            // the greatest message id again.
                            populateList();
                            break;
                    }
                    break;
            }
        }
    }
}
