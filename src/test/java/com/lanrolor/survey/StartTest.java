/*
 * Launches the splash screen with the launcher's intent, lets it hand over to MainActivity, then
 * checks the main screen's two tabs and how it answers a partly refused permission request.
 */
package com.lanrolor.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.lanrolor.survey.ui.activities.MainActivity;
import com.lanrolor.survey.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void splashLeadsToMainWithTabsAndARefusedPermissionShowsTheDialog() throws Exception
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The splash's build text must read exactly this string.
		assertEquals("1.0 - 20180228", ((TextView) splash.findViewById(R.id.text_build)).getText().toString());
		// 3500 ms of animation on the logo is enough for the splash to have started MainActivity,
		// which the next line expects.
		Host.play(3500, splash.findViewById(R.id.image_logo));
		MainActivity main = Host.openStarted();
		assertTrue(splash.isFinishing()); // Back from the main screen does not return to the splash

		ActionBar bar = main.getSupportActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Surveys", bar.getTabAt(0).getText());
		assertEquals("Interviews", bar.getTabAt(1).getText());

		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		// MainActivity asks for six permissions in a single request.
		assertEquals(6, asked.length);
		// Only the second answer is a refusal (0 is PERMISSION_GRANTED), and that one refusal is
		// enough to raise the authorizations dialog.
		main.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, 0, 0, 0, 0 });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.authorizations_title), shadowOf(dialog).getTitle().toString());
	}
}
