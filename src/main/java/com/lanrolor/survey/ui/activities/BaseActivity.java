package com.lanrolor.survey.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanrolor.survey.common.Preferences;

/**
 * Base of the main screens: applies the font style chosen in the display settings.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Before any setContentView of the subclass, so its views use the style.
		getTheme().applyStyle(Preferences.getTheme(this), true);
	}
}
