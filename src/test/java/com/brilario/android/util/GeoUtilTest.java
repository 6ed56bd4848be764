/*
 * Tests GeoUtil's two checks through Robolectric's shadows: location counts as on when either the
 * GPS or the network provider is enabled, and GPS can be toggled only once WRITE_SECURE_SETTINGS
 * is granted.
 */
package com.brilario.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeoUtilTest {

    @Test
    public void locationIsOnWithEitherProviderAndGpsIsToggledOnlyWithPermission() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers off is the only case expected to report location off; turning on the
        // network provider alone is enough.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(GeoUtil.isGeoEnabled(app));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(GeoUtil.isGeoEnabled(app));

        // The shadow application starts without WRITE_SECURE_SETTINGS granted.
        assertFalse(GeoUtil.canToggleGPS(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        assertTrue(GeoUtil.canToggleGPS(app));
    }
}
