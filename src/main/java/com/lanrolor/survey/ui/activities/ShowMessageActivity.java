package com.lanrolor.survey.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows a push message opened from its notification: the "title" extra as screen title and the
 * "message" extra as text.
 */
public class ShowMessageActivity extends AppCompatActivity {
	private TextView mUiTextMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUiTextMessage = new TextView(this);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		mUiTextMessage.setPadding(padding, padding, padding, padding);
		setContentView(mUiTextMessage);

		showMessage(getIntent());
	}

	// The notification uses SINGLE_TOP, so a later message may arrive here while on top.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showMessage(intent);
	}

	private void showMessage(Intent intent) {
		setTitle(intent.getStringExtra("title"));
		mUiTextMessage.setText(intent.getStringExtra("message"));
	}
}
