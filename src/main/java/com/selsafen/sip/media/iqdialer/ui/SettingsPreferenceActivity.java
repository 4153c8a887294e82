/*
 * Shows a settings screen filled with a preference fragment built from an XML resource, and keeps
 * a static reference to the newest instance. The fragment keeps the network-mode list preference's
 * summary in step with its value in two ways. A change listener sets the summary from the entry
 * the user picked. A shared-preferences listener, registered only between onResume and onPause,
 * reruns updateSummary on every stored change. updateSummary also stores "1" when no value is
 * saved yet.
 */
package com.selsafen.sip.media.iqdialer.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.app.iqdialer.R;
import com.selsafen.sip.media.iqdialer.utils.AppConstants;

/**
 * Settings screen whose whole content is SettingsFragment. currentActivity holds the instance
 * created most recently, until it is destroyed.
 */
public class SettingsPreferenceActivity extends PreferenceActivity {
    static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

        // Replacing android.R.id.content makes the fragment the whole window content, so no layout
        // is set with setContentView.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        currentActivity = this;

    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points at this instance, so an older instance being
        // destroyed does not drop the reference a newer one set.
        if (currentActivity == this)
            currentActivity = null;
        super.onDestroy();
    }

    public final static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_preference);
            ListPreference networkModesPref = (ListPreference) findPreference(AppConstants.networkModesKey);
            networkModesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference listPref = (ListPreference) preference;
                    // Stays 0 when no entry value matches, so an unmatched value shows the first
                    // entry. With entry values {"1","2","3"} and newValue "2", the loop stops at i
                    // = 1 and the second entry becomes the summary.
                    int prefIndex = 0;
                    for(int i=0; i<listPref.getEntryValues().length; i++) {
                        if (listPref.getEntryValues()[i].equals(newValue.toString())) {
                            prefIndex = i;
                            break;
                        }
                    }
                    preference.setSummary(listPref.getEntries()[prefIndex]);
                    // Returning true lets the preference store the new value.
                    return true;
                }
            });
            updateSummary();
        }

        @Override
        public final void onPause() {
            // Unregistering here pairs with onResume, so updateSummary runs on stored changes only
            // while the fragment is resumed.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public final void onResume() {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateSummary();
        }

        private void updateSummary() {
            ListPreference networkModesPref = (ListPreference) findPreference(AppConstants.networkModesKey);
            // Values start at "1", so value n is shown with entry n - 1
            if(networkModesPref.getValue() == null) {
                // Storing "1" is a stored change, so if the listener is registered, updateSummary
                // runs again and takes the else branch.
                networkModesPref.setValue("1");
                networkModesPref.setSummary(networkModesPref.getEntries()[0]);
            } else {
                // The stored value must parse as an integer from 1 to the entry count. For
                // example, value "3" shows entries[2].
                networkModesPref.setSummary(networkModesPref.getEntries()[Integer.parseInt(networkModesPref.getValue()) - 1]);
            }

            if(isAdded()) {
                SharedPreferences prefs = MainActivity.appContext.getSharedPreferences("user_acc_pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.commit();
            }
        }

    }

}
