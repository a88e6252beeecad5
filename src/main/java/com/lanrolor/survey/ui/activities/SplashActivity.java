/*
 * Shows a splash screen with the version and build text and a logo that fades in, then opens
 * MainActivity when the fade ends. When launched from a URI, the URI's host is read as a unique
 * id. If that id differs from the one stored in app preferences, the sync service is asked to
 * check a login with it. A scheme other than the expected one throws. The screen also creates the
 * media directory and starts sync when auto-sync is on, and it passes title and message extras on
 * to the main screen.
 */
package com.lanrolor.survey.ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrolor.engine.EngineMedia;
import com.lanrolor.survey.R;
import com.lanrolor.survey.common.Preferences;
import com.lanrolor.survey.constants.AppConstants;
import com.lanrolor.survey.constants.ServicesConstants;
import com.lanrolor.survey.network.SyncService;

import java.util.List;

public class SplashActivity extends AppCompatActivity implements ServicesConstants, AppConstants {
	private static final String TAG = SplashActivity.class.getSimpleName();
	
	private TextView mUiTextBuild;
	private ImageView mUiImageLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getData() != null) {
			Uri uri = getIntent().getData();
			String scheme = uri.getScheme();
			// Putting the literal first also covers a null scheme, which fails the check and
			// throws.
			if (!"voxcomobile".equals(scheme)) {
				throw new IllegalArgumentException("Wrong scheme used " + scheme + " expected voxcomobile");
			}
			String uniqueId = uri.getHost();
			Log.d(TAG, "Started from url, id found: " + uniqueId );
			// TextUtils.equals treats two nulls as equal, so a missing host with no stored id also
			// skips the login check.
			if (!TextUtils.equals(Preferences.getAppDataPrefByKey(this, "com.sypiens.extra.UNIQUE_ID"), uniqueId)) {
				List<String> params = uri.getPathSegments();
				// Path segments are only logged; the login request carries just the id.
				if (params != null && params.size() > 0) {
					Log.d(TAG, "Params found: " + params);
				}
				Intent serviceIntent = new Intent(this, SyncService.class);
				serviceIntent.putExtra("com.sypiens.extra.UNIQUE_ID", uniqueId);
				serviceIntent.putExtra("com.sypiens.extra.REQUEST_SERVICE", SERVICE_CHECK_LOGIN);
				startService(serviceIntent);
			} else {
				Log.d(TAG, "Id already used to log in this application");
			}
		}
		
		setContentView(R.layout.activity_splash);
		
		// Turns off HTTP keep-alive for connections that the standard URL classes open later in
		// this process.
		System.setProperty("http.keepAlive", "false");

		// Creates the media directory up front, the same directory that audio recordings default
		// to.
		EngineMedia.DIR_MEDIAS.mkdirs();

		String textBuild = new String();	
		try{
			PackageInfo pInfos = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Example: version name 2.1 gives "2.1 - " followed by APPLICATION_BUILD; if the
			// package lookup throws, only the build text is shown.
			textBuild += pInfos.versionName + " - " + APPLICATION_BUILD;
		} catch (Exception e) {
			textBuild += APPLICATION_BUILD;
		}

		mUiTextBuild = (TextView) findViewById(R.id.text_build);
		mUiTextBuild.setText(textBuild);
		mUiImageLogo = (ImageView) findViewById(R.id.image_logo);
		
		AlphaAnimation logoAnimation = new AlphaAnimation(0f, 1f);
		logoAnimation.setAnimationListener(logoAnimationListener);
		logoAnimation.setDuration(2000);
		// The fade starts one second from now and lasts two seconds, so the main screen opens
		// about three seconds after creation.
		logoAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 1000);
		mUiImageLogo.setAnimation(logoAnimation);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (Preferences.getAutoSync(this)) {
			startService(new Intent(this, SyncService.class));
		}
	}

	Animation.AnimationListener logoAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Opening the main screen depends only on the fade ending; the login check and sync
			// started earlier run on their own.
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);

			// Only the title and message extras are copied, and each only when this screen
			// received it.
			if (getIntent().hasExtra("title")) {
				intent.putExtra("title", getIntent().getStringExtra("title"));
			}
			if (getIntent().hasExtra("message")) {
				intent.putExtra("message", getIntent().getStringExtra("message"));
			}

			startActivity(intent);
			// The splash is done: Back from the main screen must not return to it.
			finish();
		}
	};

}
