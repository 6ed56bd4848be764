package com.brilario.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Whether the device can locate itself, and switching GPS on where the app is allowed to.
 */
public class GeoUtil {

	/**
	 * Location is on when the GPS or the network provider is enabled.
	 */
	public static boolean isGeoEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Only an app granted WRITE_SECURE_SETTINGS (a system or pre-installed build) may switch a
	 * location provider itself; any other app must send the user to the location settings.
	 */
	public static boolean canToggleGPS(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Switches the GPS provider on if it is off: from Android 4.4 by setting the location mode that
	 * uses GPS and network, before that the provider itself. Without WRITE_SECURE_SETTINGS this
	 * throws SecurityException.
	 */
	public static void turnGPSOn(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
			} else {
				Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER, true);
			}
		}
	}
}
