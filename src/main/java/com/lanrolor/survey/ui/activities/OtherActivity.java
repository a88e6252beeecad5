/*
 * Serves one screen for settings, help or messages, chosen by the menu id that MainActivity passes
 * in an extra; settings is the default when the extra is absent. On first creation it places the
 * matching list fragment. A two-pane layout is detected by the presence of frame_list; there the
 * first entry's detail is also shown. On a single-pane layout the list fills frame_content, and
 * each chosen entry replaces it with a back-stack step. The list fragments call the click handlers
 * here, which build transactions into frame_content. The compose-message screen runs under the
 * "new_message" back-stack name, which the message handlers pop before showing a list.
 */
package com.lanrolor.survey.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.lanrolor.survey.R;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.ui.fragments.others.AccountFragment;
import com.lanrolor.survey.ui.fragments.others.DisplayFragment;
import com.lanrolor.survey.ui.fragments.others.HelpContentFragment;
import com.lanrolor.survey.ui.fragments.others.HelpListFragment;
import com.lanrolor.survey.ui.fragments.others.MessageFragment;
import com.lanrolor.survey.ui.fragments.others.MessagesListFragment;
import com.lanrolor.survey.ui.fragments.others.MessagesMenuFragment;
import com.lanrolor.survey.ui.fragments.others.SettingsListFragment;

public class OtherActivity extends BaseActivity implements AppConstants, SettingsListFragment.OnListItemClick, HelpListFragment.OnListItemClick, MessagesMenuFragment.MenuListener, MessageFragment.MessageCompletionListener {
	/**
	 * True when the layout has a separate list frame; it decides where lists go and whether detail
	 * transactions join the back stack.
	 */
	private boolean mIsTablet;
	private int mSourceMenu;
	/**
	 * Set true in onCreate and read only when the options menu is built; the messages menu is
	 * inflated only while it is true.
	 */
	public boolean showMenuItems; 
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// The preferred theme is applied before setContentView so the inflated views use it.
		getTheme().applyStyle(Preferences.getTheme(this), true);
		
		setContentView(R.layout.activity_other);
		
		mSourceMenu = getIntent().getIntExtra("com.sypiens.extra.SOURCE_MENU", R.id.menu_settings);

		mIsTablet = findViewById(R.id.frame_list) != null;
		showMenuItems = true;
		// A non-null bundle means recreation: the fragment manager restores the fragments already
		// placed, so they are not added again.
		if(bundle == null) {
			switch(mSourceMenu)
			{
				case R.id.menu_settings:
					SettingsListFragment settingsFragment = new SettingsListFragment();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					if(mIsTablet){
						ft.replace(R.id.frame_list, settingsFragment, "settingsList");
						// This handler commits its own transaction at once, so the detail goes in
						// before the list transaction below is committed.
						onSettingsListItemClick(0);
						
					} else {
						// On a single pane the list fills the content frame with no back-stack
						// entry, so Back from it leaves the activity.
						ft.replace(R.id.frame_content, settingsFragment, "settingsList");
					}
					ft.commitAllowingStateLoss();
				break;
				case R.id.menu_help:
					HelpListFragment helpFragment = new HelpListFragment();
					ft = getSupportFragmentManager().beginTransaction();
					if(mIsTablet){
						ft.replace(R.id.frame_list, helpFragment, "helpList");
						onHelpListItemClick(0);
					} else {
						ft.replace(R.id.frame_content, helpFragment, "helpList");
					}
					ft.commitAllowingStateLoss();
					break;
				case R.id.menu_messages:
					MessagesMenuFragment messagesFragment = new MessagesMenuFragment();
					ft = getSupportFragmentManager().beginTransaction();
					if(mIsTablet) {
						ft.replace(R.id.frame_list, messagesFragment, "messagesMenu");
						onMessagesMenuItemClick(0);
					} else {
						ft.replace(R.id.frame_content, messagesFragment, "messagesMenu");
					}
					ft.commitAllowingStateLoss();
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The messages menu, with refresh and new mail, appears only when the screen was opened
		// from the messages entry.
		if (mSourceMenu == R.id.menu_messages && showMenuItems) {
			getMenuInflater().inflate(R.menu.messages, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Preferences.getAutoSync(this)) {
			syncMessages();
		}
	}
	
	public void syncMessages() {
		Intent intent = new Intent(this, SyncService.class);
		startService(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
        case R.id.menu_refresh:
			syncMessages();
			break;
		case R.id.menu_new_mail:
			MessageFragment messageFragment = new MessageFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Naming the entry lets the message handlers pop this compose screen, and anything
			// above it, in one call.
			ft.addToBackStack("new_message");
			ft.replace(R.id.frame_content, messageFragment);	
			ft.commitAllowingStateLoss();
			break;
        default:
            consumed = super.onOptionsItemSelected(item);
            break;
		} 
		return consumed;
	}

	@Override
	public void onSettingsListItemClick(int position) {
		FragmentTransaction ft;
		switch (position) {
		case 0:
			// Display settings
			DisplayFragment uiFragmentDisplay = new DisplayFragment();
			ft = getSupportFragmentManager().beginTransaction();
			// Two-pane layouts swap details in place with no back-stack entry, so Back leaves the
			// screen; a single pane gets one entry per detail, so Back returns to the list.
			if (!mIsTablet) {
				ft.addToBackStack(null);
			}
			ft.replace(R.id.frame_content, uiFragmentDisplay);
			ft.commitAllowingStateLoss();
			break;
		case 1:
			// Account settings
			AccountFragment uiFragmentAccount = new AccountFragment();
			ft = getSupportFragmentManager().beginTransaction();
			if (!mIsTablet) {
				ft.addToBackStack(null);
			}
			ft.replace(R.id.frame_content, uiFragmentAccount, "account");
			ft.commitAllowingStateLoss();
			break;
		}
	}

	@Override
	public void onHelpListItemClick(int position) {
		FragmentTransaction ft;
		switch (position) {
		case 0:
			Bundle bundle = new Bundle();
			// Each help entry passes a raw file resource and a title resource; positions 0, 1 and
			// 2 map to help, privacy and terms of use.
			bundle.putInt("com.sypiens.arg.FILE", R.raw.help);
			bundle.putInt("com.sypiens.arg.TITLE", R.string.title_help);
			HelpContentFragment uiFragmentContent = new HelpContentFragment();
			uiFragmentContent.setArguments(bundle);
			ft = getSupportFragmentManager().beginTransaction();
			if (!mIsTablet) {
				ft.addToBackStack(null);
			}
			ft.replace(R.id.frame_content, uiFragmentContent);
			ft.commitAllowingStateLoss();
			break;
		case 1:
			bundle = new Bundle();
			bundle.putInt("com.sypiens.arg.FILE", R.raw.privacy);
			bundle.putInt("com.sypiens.arg.TITLE", R.string.title_privacy);
			uiFragmentContent = new HelpContentFragment();
			uiFragmentContent.setArguments(bundle);
			ft = getSupportFragmentManager().beginTransaction();
			if (!mIsTablet) {
				ft.addToBackStack(null);
			}
			ft.replace(R.id.frame_content, uiFragmentContent);
			ft.commitAllowingStateLoss();
			break;
		case 2:
			bundle = new Bundle();
			bundle.putInt("com.sypiens.arg.FILE", R.raw.terms_of_use);
			bundle.putInt("com.sypiens.arg.TITLE", R.string.title_terms_of_use);
			uiFragmentContent = new HelpContentFragment();
			uiFragmentContent.setArguments(bundle);
			ft = getSupportFragmentManager().beginTransaction();
			if (!mIsTablet) {
				ft.addToBackStack(null);
			}
			ft.replace(R.id.frame_content, uiFragmentContent);
			ft.commitAllowingStateLoss();
			break;
		}
	}

	@Override
	public void onMessagesMenuItemClick(int position) {
		FragmentTransaction ft;
		MessagesListFragment messagesRcvdFragment, messagesStFragment;
		switch (position) {
		case 0:
			// An inclusive pop removes an open compose screen, if any, before the list is shown;
			// with no such entry the pop does nothing.
			getSupportFragmentManager().popBackStack("new_message", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// Position 0 shows received messages and position 1 sent messages, each as a new list
			// fragment instance.
			messagesRcvdFragment = MessagesListFragment.getInstance(R.string.messages_received);
			ft = getSupportFragmentManager().beginTransaction();
			if (!mIsTablet) {
				ft.addToBackStack(null);
			}
			ft.replace(R.id.frame_content, messagesRcvdFragment);
			ft.commitAllowingStateLoss();
			break;
		case 1:
			getSupportFragmentManager().popBackStack("new_message", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			messagesStFragment = MessagesListFragment.getInstance(R.string.messages_sent);
			ft = getSupportFragmentManager().beginTransaction();
			if (!mIsTablet) {
				ft.addToBackStack(null);
			}
			ft.replace(R.id.frame_content, messagesStFragment);
			ft.commitAllowingStateLoss();
			break;
		}
	}

	@Override
	public void onMessageCompleted() {
		// After a message is completed, the compose entry is popped first, so Back from the sent
		// list cannot return to the finished form.
		getSupportFragmentManager().popBackStack("new_message", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		MessagesListFragment messagesStFragment = MessagesListFragment.getInstance(R.string.messages_sent);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (!mIsTablet) {
			ft.addToBackStack(null);
		}
		ft.replace(R.id.frame_content, messagesStFragment);
		ft.commitAllowingStateLoss();
		// With auto-sync on, the new message is handed to the sync service right away; otherwise
		// it waits for a refresh or a later resume.
		if (Preferences.getAutoSync(this)) {
			syncMessages();
		}
	}

}
