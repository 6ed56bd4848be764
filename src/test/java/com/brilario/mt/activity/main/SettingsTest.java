/*
 * Checks how preferences sent by the server shape MTPreferencesActivity. A Preferences XML is
 * configured into MT.config() before the screen is built. It sets useWbXML to false and currency
 * to EUR, and both preferences must show disabled, with the currency summary formatted from
 * R.string.currency, while allowBackgroundSync stays enabled. The theme ListPreference is then
 * driven to value 1, after which the screen must finish and start a new instance that runs
 * R.style.BlackTheme.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.MTPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Device settings from the server set their values and lock their preferences; the others stay
 * editable, and a new theme restarts the settings screen in it.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

    @Test
    public void serverSettingsAreAppliedAndLocked() throws Exception {
        Enrolled.open();
        // The XML is encoded as UTF-8 because configure takes bytes. Only the two named
        // preferences are sent, which is why allowBackgroundSync is expected to stay enabled.
        MT.config().configure(("<Preferences><Preference name=\"useWbXML\" value=\"false\"/>"
                + "<Preference name=\"currency\" value=\"EUR\"/></Preferences>").getBytes("UTF-8"));

        MTPreferencesActivity a = Robolectric.buildActivity(MTPreferencesActivity.class).setup().get();
        CheckBoxPreference wbxml = (CheckBoxPreference) a.findPreference("useWbXML");
        assertFalse(wbxml.isChecked());
        assertFalse(wbxml.isEnabled());
        assertFalse(a.findPreference("currency").isEnabled());
        assertEquals(a.getString(R.string.currency, "EUR"), a.findPreference("currency").getSummary().toString());
        assertTrue(a.findPreference("allowBackgroundSync").isEnabled());

        ListPreference theme = (ListPreference) a.findPreference("theme");
        // The listener is called directly and then setValue is called, because setting a value
        // from code does not invoke the change listener. The listener must return true to accept
        // the change.
        assertTrue(theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "1"));
        theme.setValue("1");
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        MTPreferencesActivity black = Robolectric.buildActivity(MTPreferencesActivity.class, again).setup().get();
        // The theme is read from the instance built from the captured intent, so this shows the
        // restart carries the chosen theme.
        assertEquals((long) R.style.BlackTheme, (long) shadowOf(black).callGetThemeResId());
    }
}
