/*
 * Shows the settings from the preferences XML resource and derives the notification preference's
 * summary text, and whether the ringing option is enabled, from the stored notification value.
 * updateSummaries runs once on creation and again on every preference change while the fragment is
 * resumed, whatever key changed.
 */
package com.mellezo.board;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
    SharedPreferences sharedPreferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Cached once here; updateSummaries reads every value from this object.
        sharedPreferences = getPreferenceScreen().getSharedPreferences();
        updateSummaries();
    }

    @Override
    public void onResume(){
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummaries();
    }



    /**
     * Both preferences must exist in the XML, since their lookups are used without a null check.
     * The notification value defaults to "d" when unset. The letter tests run in the order a, s,
     * n, d, and the first match wins: "a" gives "All notices" with ringing enabled, and "n" gives
     * the none text with ringing disabled. The "d" branch, and any value matching none of the
     * letters, leave the ringing option's enabled state as it was.
     */
    void updateSummaries(){
        PreferenceScreen prefScreen = getPreferenceScreen();
        Preference notification = prefScreen.findPreference(prefScreen.getContext().getString(R.string.preferences_notification));
        Preference ringingAllowed = getPreferenceScreen().findPreference(notification.getContext().getString(R.string.preferences_ringing_allowed));
        Log.e("SP",notification.getKey()+" ");
        String notificationValue = sharedPreferences.getString(notification.getKey(),"d");
        if(notificationValue.contains("a")){
            notification.setSummary("All notices");
            ringingAllowed.setEnabled(true);
        }
        else if(notificationValue.contains("s")){
            notification.setSummary("Subscribed channels");
            ringingAllowed.setEnabled(true);
        }

        else if(notificationValue.contains("n")){
            notification.setSummary("None. Tap to change");
            ringingAllowed.setEnabled(false);
        }
        else if(notificationValue.contains("d")) {
            notification.setSummary("Error. Please report to support@company.example");
        }
    }
}
