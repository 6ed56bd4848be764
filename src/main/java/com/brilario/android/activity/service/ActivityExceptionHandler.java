package com.brilario.android.activity.service;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Reports an exception that a screen or its background work could not handle: it is always
 * logged, and shown to the user when an activity is in front.
 */
public class ActivityExceptionHandler {

	public static void handleException(Throwable th) {
		handleException(null, th);
	}

	/**
	 * The message, when given, heads the text shown. An exception thrown by a method called through
	 * reflection (an annotated menu handler) is reported as that method's own exception.
	 */
	public static void handleException(String message, Throwable th) {
		if (th instanceof InvocationTargetException && th.getCause() != null) {
			th = th.getCause();
		}
		Log.e("ASSISTEX", message != null ? message : "Unhandled exception", th);
		Activity activity = CurrentActivityManager.getInstance().getActivity();
		if (activity != null) {
			String text = th.getMessage() != null ? th.getMessage() : th.getClass().getSimpleName();
			MessageDisplayer.alertOnAlive(activity, message != null ? message + "\n" + text : text);
		}
	}
}
