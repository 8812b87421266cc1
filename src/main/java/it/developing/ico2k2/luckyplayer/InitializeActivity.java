/*
 * Runs the first-start setup. It reuses the about layout with its links hidden, writes default
 * settings, marks the app as initialized and lets the continue button open MainActivity. The
 * default theme is set before super.onCreate, so initDefaults reads colorPrimary from that theme.
 */
package it.developing.ico2k2.luckyplayer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InitializeActivity extends ThemedActivity {
    SettingsStore prefs;

    /**
     * Each theme name from the themes array is resolved with TrackUtils.getResourceIdByName; a
     * name that fails is logged and skipped.
     */
    protected void initDefaults() {
        List<String> themeStrings = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.themes)));
        ArrayList<Integer> themes = new ArrayList<>(themeStrings.size());
        for (String theme : themeStrings) {
            try {
                themes.add(TrackUtils.getResourceIdByName(theme));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        prefs.putBoolean(getString(R.string.systemMediaKey), false);
        // Compatibility mode defaults to on only below Ice Cream Sandwich (API 14).
        prefs.putBoolean(getString(R.string.compatibilityModeKey), Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        prefs.putInt(getString(R.string.themeKey), R.style.Theme_Dark_Red);

        // Stores the resource id that colorPrimary points to in the current theme, not the color
        // value itself.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
        prefs.putInt(getString(R.string.notificationTintKey), tv.resourceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = getSettings();
        setTheme(R.style.Theme_Dark_Red);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_about);

        // Remove useless links
        findViewById(R.id.about_play_store).setVisibility(View.GONE);
        findViewById(R.id.about_share).setVisibility(View.GONE);
        findViewById(R.id.about_version).setVisibility(View.GONE);

        String introLabel = getString(R.string.app_about);
        // The %s1 placeholder in the about text becomes the app name.
        introLabel = introLabel.replace("%s1", getString(R.string.app_name));
        ((TextView)findViewById(R.id.about_label)).setText(introLabel);

        Button continueButton = (Button)findViewById(R.id.about_continue);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InitializeActivity.this, MainActivity.class));
                InitializeActivity.this.finish();
            }
        });

        initDefaults();

        // The initialized flag is written only after the defaults, and the button is enabled last.
        prefs.putBoolean(getString(R.string.initializedKey), true);

        continueButton.setEnabled(true);
    }

}
