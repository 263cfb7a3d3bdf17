package com.peldaro.android.safe.Ranger;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.peldaro.android.safe.RangerTablet.R;

/**
 * The lock settings, kept in the default shared preferences that RangerApp.prefs reads.
 */
public class RangerSettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
