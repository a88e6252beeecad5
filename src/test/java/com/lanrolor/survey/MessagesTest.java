/*
 * Drives messaging from the main screen through a sync against the WithServer server, checking the
 * menu icon, the received and sent lists, the compose screen and delivery. The icon helper,
 * content, clickRow and row read the current state through the views and adapters, idling the main
 * looper where a click or a refresh is posted. The last part switches the stored user and syncs so
 * that the recipient's own list shows the sent message.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.activities.OtherActivity;
import com.lanrolor.survey.ui.fragments.others.MessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Messages: the lists, the new-messages icon, compose and send through the sync to the other user. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends WithServer
{
	@Test
	public void receivedAndSentListsIconComposeAndSendToTheOtherUser() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Host.runServices();
		sync();
		// The pause and resume make the main screen check messages again, and the services started
		// by that check are run before reading the icon.
		controller.pause().resume();
		Host.runServices();
		assertEquals(R.drawable.ic_menu_new_messages, messagesIcon(main));

		shadowOf(main).clickMenuItem(R.id.menu_messages);
		OtherActivity other = Host.openStarted();
		// Opening the received message marks it read, so the next resume shows the normal icon
		// again.
		clickRow(other, 0);
		assertTrue(row(other, 0, R.id.text_subject).endsWith("Welcome"));
		controller.pause().resume();
		assertEquals(R.drawable.ic_menu_messages, messagesIcon(main));

		shadowOf(other).clickMenuItem(R.id.menu_new_mail);
		shadowOf(Looper.getMainLooper()).idle();
		MessageFragment compose = (MessageFragment) content(other);
		// Sending with empty fields only raises an alert, and no message is queued with status 1.
		shadowOf(other).clickMenuItem(R.id.menu_send);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(other.getString(R.string.toast_fields_requires), shadowOf(alert).getMessage().toString());
		alert.dismiss();
		assertEquals(0, Message.findByStatus(other, 1).size());

		((EditText) other.findViewById(R.id.edit_subject)).setText("Visit");
		((EditText) other.findViewById(R.id.edit_message)).setText("Shop closed on Monday");
		ListView contacts = (ListView) compose.getView().findViewById(R.id.list_contacts);
		// Each contact row is built through the adapter as a CheckBox; only the row whose text
		// matches the recipient is checked.
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			CheckBox contact = (CheckBox) contacts.getAdapter().getView(i, null, contacts);
			if (contact.getText().toString().equals("Paul Martin"))
				contact.performClick();
		}
		shadowOf(other).clickMenuItem(R.id.menu_send);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(other.getString(R.string.title_sent_messages), ((TextView) content(other).getView().findViewById(R.id.text_title)).getText().toString());
		// A sent message shows as sending until the services run and deliver it.
		assertEquals(other.getString(R.string.label_sending), row(other, 0, R.id.text_status));
		Host.runServices();
		// The server keeps the messages it receives; index 1 is the one just sent, recorded with
		// its sender id and recipient ids.
		JsonNode sent = server.messages().get(1);
		assertEquals("Visit", sent.get("subject").asText());
		assertEquals(11, sent.get("from").asLong());
		assertEquals(12, sent.get("to").get(0).asLong());
		assertEquals(other.getString(R.string.label_sent), row(other, 0, R.id.text_status));

		Preferences.saveUser(RuntimeEnvironment.getApplication(), "paul", "paul2024", "82");
		// After the stored user is switched, the first sync logs in and the second brings that
		// user's messages.
		sync();
		sync();
		// The extra opens OtherActivity straight on the messages screen, as the main menu item
		// does.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherActivity.class).putExtra("com.sypiens.extra.SOURCE_MENU", R.id.menu_messages);
		OtherActivity paul = Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
		clickRow(paul, 0);
		assertTrue(row(paul, 0, R.id.text_subject).endsWith("Visit"));
		assertTrue(row(paul, 0, R.id.text_body).endsWith("Shop closed on Monday"));
	}

	private static int messagesIcon(MainActivity main)
	{
		shadowOf(Looper.getMainLooper()).idle();
		// The shadow of the icon drawable tells which resource id it was created from.
		return shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.menu_messages).getIcon()).getCreatedFromResId();
	}

	private static android.support.v4.app.Fragment content(OtherActivity other)
	{
		return other.getSupportFragmentManager().findFragmentById(R.id.frame_content);
	}

	private static void clickRow(OtherActivity other, int position)
	{
		ListView list = ((ListFragment) content(other)).getListView();
		// The row view built by the adapter is passed so that the list's click listener gets a
		// real view.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A text of a row of the message list shown. */
	private static String row(OtherActivity other, int position, int id)
	{
		ListView list = (ListView) content(other).getView().findViewById(R.id.list_messages);
		// Each row is built fresh through the adapter, so rows not laid out can still be read.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
