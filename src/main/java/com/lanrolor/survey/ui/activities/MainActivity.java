/*
 * Hosts the main screen: two action-bar tabs that swap list fragments into one frame, an options
 * menu leading to other screens, and startup work. onCreate starts crash reporting tagged with the
 * user's login and client id, builds the tabs, and asks in one request for any of six runtime
 * permissions not yet granted. onRequestPermissionsResult then ends the process after a dialog if
 * any was refused. onPostCreate registers for push messages when no registration id is stored.
 * onResume starts the sync service when auto-sync is on and rebuilds the menu, whose messages icon
 * shows whether newer messages exist than the id saved in preferences.
 */
package com.lanrolor.survey.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gcm.GCMRegistrar;
import com.lanrolor.survey.R;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.network.SyncService;
import com.lanrolor.survey.objects.Message;
import com.lanrolor.survey.ui.fragments.StatusListFragment;
import com.lanrolor.survey.ui.fragments.SurveysListFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements AppConstants, ActionBar.TabListener {
	
	/**
	 * Read only in onDestroy, where it gates reporting and printing of a failed push unregister.
	 */
	public static boolean DEBUG_MODE = false;
	public static int PACKET_SIZE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        // Extra data added after the session starts is attached to later crash reports, tying a
        // crash to the account and client.
        BugSenseHandler.addCrashExtraData("login", Preferences.getUserLogin(MainActivity.this));
        BugSenseHandler.addCrashExtraData("clientId", Preferences.getClientId(MainActivity.this));

		setContentView(R.layout.activity_main);
		
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText(getString(R.string.tab_surveys));
		tab.setTabListener(this);
		// The tags hold string ids, but selection is dispatched on position, so addTab order
		// decides the content: the first tab added is position 0, surveys.
		tab.setTag(R.string.tab_surveys);
		getSupportActionBar().addTab(tab);

		tab = getSupportActionBar().newTab();
		tab.setText(getString(R.string.tab_interviews));
		tab.setTabListener(this);
		tab.setTag(R.string.tab_interviews);
		getSupportActionBar().addTab(tab);
		
		// Collects only permissions not yet granted, so with all six granted no request is made;
		// if only camera and audio are missing, the request array holds those two.
		List<String> permissionsToAsk = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			permissionsToAsk.add(Manifest.permission.CAMERA);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			permissionsToAsk.add(Manifest.permission.RECORD_AUDIO);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			permissionsToAsk.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			permissionsToAsk.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			permissionsToAsk.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			permissionsToAsk.add(Manifest.permission.READ_PHONE_STATE);
		if (permissionsToAsk.size() > 0) {
		    // Request code 0 is not checked in the result callback.
		    ActivityCompat.requestPermissions(this, permissionsToAsk.toArray(new String[0]), 0);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single denial, or an empty result array, counts as a refusal.
        boolean shouldContinue = true;
	    if (grantResults.length > 0) {
            for (int result : grantResults)
                if (result != PackageManager.PERMISSION_GRANTED)
                    shouldContinue = false;
        } else
            shouldContinue = false;
	    if (!shouldContinue) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.authorizations_title);
            dialog.setIcon(R.drawable.ic_launcher_lanrolor);
            dialog.setMessage(R.string.authorizations_message);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) { 
                    // The dialog's only button ends the whole process, so the app does not go on
                    // with a refused permission.
                    System.exit(0);
                }
            });
            dialog.show();
        }
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		try {
			// These checks throw when push is unsupported or misconfigured; the catch prints the
			// trace and skips registration so the screen still opens.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			// An empty id means the device is not yet registered; a stored id is kept and register
			// is not called.
			if (regId.equals("")) {
			  GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}
		} catch (Exception uoe){
			uoe.printStackTrace();
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			GCMRegistrar.onDestroy(this);
		} catch(Exception e){
			// A failed unregister is reported and printed only with DEBUG_MODE set; otherwise it
			// is ignored.
			if(DEBUG_MODE)
				BugSenseHandler.sendException(e);
			if(DEBUG_MODE)
				System.out.println("GCM Registrar not registered");
		}
	}

	@TargetApi(11)
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every return to this screen, so each resume with auto-sync on starts the service
		// again.
		if (Preferences.getAutoSync(this)) {
			Intent intent = new Intent(this, SyncService.class);
			startService(intent);
		}

		// Makes onCreateOptionsMenu run again, so the messages icon reflects messages that arrived
		// since the menu was last built.
		invalidateOptionsMenu();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// When Preferences.isCAMI is true, the messages item is hidden and no message ids are
		// read.
		if(Preferences.isCAMI(MainActivity.this)){
			menu.findItem(R.id.menu_messages).setVisible(false);			
		} else {
		
			long savedMaxId = Preferences.getGreatestMessageId(this);
			long dbMaxId = Message.getGreatestId(this);
			// Equal ids mean nothing newer; any difference, e.g. saved 41 and database 42, shows
			// the new-messages icon.
			if (dbMaxId == savedMaxId) {
				menu.findItem(R.id.menu_messages).setIcon(R.drawable.ic_menu_messages);
			} else {
				menu.findItem(R.id.menu_messages).setIcon(R.drawable.ic_menu_new_messages);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		// Settings, help and messages all open OtherActivity, which reads the clicked item id from
		// this extra to choose its first fragment.
		if(item.getItemId() == R.id.menu_settings || item.getItemId() == R.id.menu_help || item.getItemId() == R.id.menu_messages) {
			Intent otherIntent = new Intent(this, OtherActivity.class);
			otherIntent.putExtra("com.sypiens.extra.SOURCE_MENU", item.getItemId());
			startActivity(otherIntent);
		} else if(item.getItemId() == R.id.menu_about) {
			try {
				// Looks up this app's own package; if that fails, only the stack trace is printed
				// and no dialog is shown.
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				new AlertDialog.Builder(this).setTitle("CC Mobile").setMessage("CC Mobile " + pi.versionName).setPositiveButton(android.R.string.ok, null).show();	
			} catch(PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Position 0 is the surveys tab and 1 the interviews tab, matching the order the tabs were
		// added.
		switch (tab.getPosition()) {
		case 0:
			// Skipping the replace when the tagged fragment exists keeps that instance, e.g. one
			// restored after rotation, instead of adding a fresh one.
			if (getSupportFragmentManager().findFragmentByTag("surveys") == null) {
				ft.replace(R.id.frame_list, new SurveysListFragment(), "surveys");
			}
			break;
		case 1:
			if (getSupportFragmentManager().findFragmentByTag("interviews") == null) {
				ft.replace(R.id.frame_list, new StatusListFragment(), "interviews");
			}
			break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

}
