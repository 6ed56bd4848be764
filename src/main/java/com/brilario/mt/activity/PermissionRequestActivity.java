package com.brilario.mt.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Started by the controller and the background timer when the location permission is missing:
 * asks the user for it and closes. Locating starts again on the timer's next run.
 */
public class PermissionRequestActivity extends Activity {

	private static final int RC_LOCATION = 1;
	private static final String[] PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			finish();
		} else if (savedInstanceState == null) {
			// a recreated screen has its request still open
			ActivityCompat.requestPermissions(this, PERMISSIONS, RC_LOCATION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		finish();
	}
}
