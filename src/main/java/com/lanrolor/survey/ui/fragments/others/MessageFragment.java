/*
 * Compose screen for a new message, with subject and body fields and a contact list from
 * Contact.findAll whose selection is kept by ContactAdapter. The send menu item saves the message
 * plus one participant row per selected contact, then calls the host through
 * MessageCompletionListener. onDetach sets OtherActivity.showMenuItems and rebuilds that
 * activity's menu. The host must therefore be both an OtherActivity and a
 * MessageCompletionListener, since both casts are unchecked.
 */
package com.lanrolor.survey.ui.fragments.others;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.adapters.ContactAdapter;
import com.lanrolor.survey.objects.Contact;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.objects.MessageParticipant;
import com.lanrolor.survey.ui.activities.OtherActivity;

import java.util.HashSet;
import java.util.List;

public class MessageFragment extends Fragment
{
    private EditText mUiEditSubject;
    private EditText mUiEditMessage;
    private ListView mUiListContacts;
    private TextView mUiTextEmpty;

    private ContactAdapter mAdapter;
    private MessageCompletionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

	/**
	 * Runs before super.onDetach(), while getActivity() is still set. It restores the host's menu
	 * items that onCreateOptionsMenu cleared. TargetApi(11) is needed because the framework's
	 * invalidateOptionsMenu exists from API 11.
	 */
	@Override
	@TargetApi(11)
	public void onDetach()
	{
		((OtherActivity)getActivity()).showMenuItems = true;
		((OtherActivity)getActivity()).invalidateOptionsMenu();
		super.onDetach();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_message, null);

        mUiEditSubject = (EditText) view.findViewById(R.id.edit_subject);
        mUiEditMessage = (EditText) view.findViewById(R.id.edit_message);
        mUiListContacts = (ListView) view.findViewById(R.id.list_contacts);
        mUiTextEmpty = (TextView) view.findViewById(R.id.text_empty);

        List<Contact> contacts = Contact.findAll(getActivity());
        mAdapter = new ContactAdapter(contacts, getActivity());
        // The empty view is shown instead of the list when the adapter has no contacts.
        mUiListContacts.setEmptyView(mUiTextEmpty);
        mUiListContacts.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // If the host activity does not implement MessageCompletionListener, this cast throws
        // ClassCastException.
        mListener = (MessageCompletionListener) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops the items the activity already added, so only the message menu
        // shows while composing.
        menu.clear();
        inflater.inflate(R.menu.message, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.menu_send:
                {
                    HashSet<Contact> contacts = mAdapter.getSelectedContacts();
                    String subject = mUiEditSubject.getText().toString();
                    String messageBody = mUiEditMessage.getText().toString();
                    // All three are required: a non-empty subject, a non-empty body and at least
                    // one selected contact. Otherwise an alert names the required fields and
                    // nothing is stored. The item counts as handled either way.
                    if( subject.length() > 0 && messageBody.length() >0 && contacts.size() > 0 )
                    {
                        // STATUS_WAIT_SEND is one of the two statuses MessagesListFragment lists as
                        // sent. The message is inserted before the participants, which take
                        // message.getId().
                        Message message = new Message(System.currentTimeMillis(), subject, messageBody, Message.STATUS_WAIT_SEND);
                        message.insert(getActivity());

                        for( Contact contact : contacts )
                        {
                            // Each selected contact becomes a DIRECTION_TO participant carrying
                            // the contact's id, name and context id, linked to the message by its
                            // id.
                            MessageParticipant participant = new MessageParticipant(contact.getId(), contact.getName(), contact.getContextId(), message.getId(), MessageParticipant.DIRECTION_TO);
                            participant.insert(getActivity());
                        }

                        // Called only after every row is inserted, so the host can leave this
                        // screen knowing the message is saved.
                        mListener.onMessageCompleted();
                    }
                    else
                        new AlertDialog.Builder(getActivity()).setTitle("").setMessage(R.string.toast_fields_requires).setPositiveButton(android.R.string.ok, null).show();

                    handled = true;
                }
                break;

            default:
            {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * The host activity implements this to be told once a message and its participants are stored.
     */
    public interface MessageCompletionListener
    {
        public void onMessageCompleted();
    }
}
