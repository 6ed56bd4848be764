/*
 * Drives MainActivity's menu item 0 through three location states, in order, on one activity under
 * Robolectric. With mock locations allowed it must show the mock-location warning. With mock
 * locations off but both providers disabled it must ask to enable geolocation. Once the network
 * provider is on, it must start RetailsActivity. Each step keeps the settings and provider state
 * the previous step left. message() reads the text of the dialog each step leaves showing.
 */
package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.brilario.mt.R;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.activity.RetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Visits item warns of mock locations, then of location off, and only then opens the route list. */
@RunWith(RobolectricTestRunner.class)
public class VisitsItemTest {

    @Test
    public void mockLocationsThenLocationOffThenRouteList() throws Exception {
        Visits.open();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager lm = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both providers start off, so once mock locations are disallowed the second call gets the
        // enable-location prompt rather than the route list.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // The mock-location warning is expected even though the providers are also off, so the
        // mock check must come before the provider check.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        main.menuDispatcher(0);
        assertEquals(main.getString(R.string.mock_location_enabled), message());

        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        main.menuDispatcher(0);
        assertEquals(main.getString(R.string.enable_geo), message());

        // Only the network provider is turned on while GPS stays off, and that alone must be
        // enough to open the route list.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Drops activities queued by setup or earlier steps, so getNextStartedActivity returns the
        // one this menu call starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.menuDispatcher(0);
        assertEquals(RetailsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fails unless the latest dialog is still showing, then returns the text of its standard
     * message view; the cast expects an AlertDialog.
     */
    private static String message() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
