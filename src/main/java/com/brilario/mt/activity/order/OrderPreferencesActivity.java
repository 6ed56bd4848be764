/*
 * Settings screen for orders built from order_preferences, where each of three settings can be
 * disabled by a "<key>.enabled" flag in the default preferences.
 */
package com.brilario.mt.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.brilario.mt.R;

public class OrderPreferencesActivity extends PreferenceActivity {
    
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, OrderPreferencesActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate builds the window; "theme" of 1 selects the
        // dark style.
        if (Integer.parseInt(preferences.getString("theme", "0")) == 1) {
            this.setTheme(R.style.BlackTheme);
        }
        super.onCreate(savedInstanceState);
 
        //noinspection deprecation
        addPreferencesFromResource(R.xml.order_preferences);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (String pref : new String[] {"stockVisibility", 
                                    "orderExcludeZeroStocks",
                                    "onlyPacks"}) {
            // Flags default to true, so a setting stays enabled unless its flag was explicitly
            // stored as false.
            boolean enabled = prefs.getBoolean(pref + ".enabled", true);
            findPreference(pref).setEnabled(enabled);
        }
    }
    
    @Override
    public void onBackPressed() {
        // The caller started this screen with startActivityForResult and receives result code 1 on
        // back.
        this.setResult(1);
        finish();
    }
    

}
