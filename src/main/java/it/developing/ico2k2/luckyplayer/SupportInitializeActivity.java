/*
 * Acts as the first-run screen: it reuses the about layout with the store, share and version rows
 * hidden, writes default settings and marks the app initialized. A Continue button then opens
 * MainActivity and closes this screen.
 */
package it.developing.ico2k2.luckyplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class SupportInitializeActivity extends ThemedActivity  {
	SettingsStore preferences;

	protected void loadThemes () {
		// Theme names that TrackUtils cannot resolve are logged and skipped, so themeIds may end
		// up shorter than themesList.
		ArrayList<String> themesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.themes)));
		ArrayList<Integer> themeIds = new ArrayList<>(themesList.size());

		for (String theme: themesList)
			try {
				themeIds.add(TrackUtils.getResourceIdByName(theme));
			} catch (Exception e) {
				e.printStackTrace();
			}

		preferences.putBoolean(getString(R.string.systemMediaKey), false);
		preferences.putInt(getString(R.string.themeKey), R.style.Theme_Dark_Red);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferences = getSettings();
		// A fixed theme is used because no theme preference has been stored yet.
		setTheme(R.style.Theme_Dark_Red);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference_about);
		findViewById(R.id.about_play_store).setVisibility(View.GONE);
		findViewById(R.id.about_share).setVisibility(View.GONE);
		findViewById(R.id.about_version).setVisibility(View.GONE);
		((TextView) findViewById(R.id.about_label)).setText(getString(R.string.app_about).replace("%s1", getString(R.string.app_name)));
		Button button = (Button) findViewById(R.id.about_continue);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackUtils.openActivity(SupportInitializeActivity.this, MainActivity.class);
				onBackPressed();
			}
		});

		loadThemes();
		// Written after loadThemes stores the defaults, so the initialized flag is set only once
		// those defaults exist.
		preferences.putBoolean(getString(R.string.initializedKey), true);
		button.setEnabled(true);
	}
}
