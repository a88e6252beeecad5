/*
 * Shows messages as rows with body, subject, a status line and a from/to line of participant
 * names. The names are loaded off the UI thread by a ParticipantsTask started on every bind.
 * Because rows are recycled, the Tag records the id of the message last bound, and the task writes
 * its result only if that id still matches. Received messages list their senders; waiting and sent
 * messages list their recipients.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrolor.survey.R;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.objects.MessageParticipant;

import java.util.Iterator;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message>
{
    private LayoutInflater mInflater;
    /**
     * Kept for string lookups, including from the background task.
     */
    private Context        mContext;

    public MessageAdapter(List<Message> messages, Context context)
    {
        super(context, 0, messages);
        
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }

    @Override
    public long getItemId(int position)
    {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_message, null);
            
            Tag tag = new Tag();
            tag.uiTextBody = (TextView)convertView.findViewById(R.id.text_body);
            tag.uiTextFromTo = (TextView)convertView.findViewById(R.id.text_from_to);
            tag.uiTextSubject = (TextView)convertView.findViewById(R.id.text_subject);
            tag.uiTextStatus = (TextView)convertView.findViewById(R.id.text_status);
            
            convertView.setTag(tag);
            
        }
        
        Message message = getItem(position);
        // The message id is stored on the row before the task starts, so a task finishing after
        // the row was rebound can tell it is stale.
        Tag tag = (Tag)convertView.getTag();
        
        tag.messageId = message.getId();
        
        // Newlines become <br /> because Html.fromHtml would otherwise collapse them.
        tag.uiTextBody.setText(Html.fromHtml(mContext.getString(R.string.label_message) + ": " + message.getBody().replace("\n", "<br />")));
        tag.uiTextSubject.setText(Html.fromHtml(mContext.getString(R.string.label_subject) + ": " + message.getSubject().replace("\n", "<br />")));
        
        // For a status other than these three, the status view keeps whatever a previous bind set
        // on the recycled row.
        switch (message.getStatus())
        {
            case Message.STATUS_RECEIVED:
                tag.uiTextStatus.setVisibility(View.GONE);
                break;
            case Message.STATUS_WAIT_SEND:
                tag.uiTextStatus.setText(R.string.label_sending);
                tag.uiTextStatus.setVisibility(View.VISIBLE);
                break;
            case Message.STATUS_SENT:
                tag.uiTextStatus.setText(R.string.label_sent);
                tag.uiTextStatus.setVisibility(View.VISIBLE);
                break;
        }
        
        // The from/to text is not cleared here, so a recycled row shows its previous names until
        // this task finishes.
        new ParticipantsTask(message).execute(tag);
        
        return convertView;
    }
    
    /**
     * Joins names with ", " and no trailing separator; for example A, B, C gives "A, B, C", and an
     * empty list gives "".
     */
    private String joinNames(List<MessageParticipant> participants)
    {
        Iterator<MessageParticipant> participantsIt = participants.iterator();
        StringBuffer stb = new StringBuffer();
        
        MessageParticipant participant;
        
        while(participantsIt.hasNext())
        {
            participant = participantsIt.next();
            stb.append(participant.getName());
            
            if (participantsIt.hasNext()) stb.append(", ");
        }
        return stb.toString();
    }

    /**
     * Loads participant names for one message in the background and writes them to the row in
     * onPostExecute.
     */
    private class ParticipantsTask extends AsyncTask<Tag, Void, String>
    {
        private Tag mTag;
        private Message mMessage;
        
        public ParticipantsTask(Message message)
        {
            mMessage = message;
        }
        
        @Override
        protected String doInBackground(Tag... params)
        {
            // The tag is only read in onPostExecute, which AsyncTask runs after doInBackground
            // completes.
            mTag = params[0];
            String names;
            
            // Direction depends on status: senders for received messages, recipients for messages
            // waiting to send or sent.
            switch (mMessage.getStatus())
            {
                case Message.STATUS_RECEIVED:
                    List<MessageParticipant> participants = MessageParticipant.findByMessageAndDirection(mContext, mMessage.getId(), MessageParticipant.DIRECTION_FROM);
                    names = joinNames(participants);
                    break;
                case Message.STATUS_WAIT_SEND:
                    participants = MessageParticipant.findByMessageAndDirection(mContext, mMessage.getId(), MessageParticipant.DIRECTION_TO);
                    names = joinNames(participants);
                    break;
                case Message.STATUS_SENT:
                    participants = MessageParticipant.findByMessageAndDirection(mContext, mMessage.getId(), MessageParticipant.DIRECTION_TO);
                    names = joinNames(participants);
                    break;
                default:
                    // Unknown statuses yield an empty string, and onPostExecute then leaves the
                    // text untouched.
                    names = new String();
                    break;
            }
                
            return names;
        }
        
        /**
         * Writes only if the row still shows this message, so a slow lookup cannot overwrite the
         * names of a different message now in the recycled row.
         */
        @Override
        protected void onPostExecute(String result)
        {
            //Verify tag
            if (mTag.messageId == mMessage.getId())
            {
                switch (mMessage.getStatus())
                { 
                    case Message.STATUS_RECEIVED:
                        mTag.uiTextFromTo.setText(mContext.getString(R.string.label_from) + ": " + result);
                        break;
                    case Message.STATUS_WAIT_SEND:
                        mTag.uiTextFromTo.setText(mContext.getString(R.string.label_to) + ": " + result);
                        break;
                    case Message.STATUS_SENT:
                        mTag.uiTextFromTo.setText(mContext.getString(R.string.label_to) + ": " + result);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    private class Tag
    {
        /**
         * Id of the message most recently bound to this row, compared by ParticipantsTask.
         */
        public long messageId;
        public TextView uiTextBody;
        public TextView uiTextFromTo;
        public TextView uiTextSubject;
        public TextView uiTextStatus;
    }
}
