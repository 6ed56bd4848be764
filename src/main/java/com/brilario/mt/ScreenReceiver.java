package com.brilario.mt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * MT registers it for the screen going on and off; the background timer asks whether the screen
 * is on. Until the first broadcast the screen counts as on.
 */
public class ScreenReceiver extends BroadcastReceiver {

	private static volatile boolean screenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			screenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			screenOn = true;
		}
	}

	public static boolean isScreenOn() {
		return screenOn;
	}
}
