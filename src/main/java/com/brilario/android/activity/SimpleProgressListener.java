/*
 * Progress listener that shows a blocking delay dialog on the activity that was current when it
 * was created. It hides the dialog on end or failure, and on failure reports the error through
 * ActivityExceptionHandler or, with no activity, the log. An optional label only tags log lines.
 */
package com.brilario.android.activity;

import android.app.Activity;
import android.util.Log;

import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.activity.service.CurrentActivityManager;
import com.brilario.android.activity.service.MessageDisplayer;
import com.brilario.mt.R;

public class SimpleProgressListener<T> extends ProgressListener<T> {
	private Activity activity;
	private String label;

	public SimpleProgressListener() {
		super();
		// Captured at construction, so a listener built while no activity is registered shows no
		// dialogs at all.
		activity = CurrentActivityManager.getInstance().getActivity();
	}

	public SimpleProgressListener(String label) {
		this();
		this.label = label;
	}

	/**
	 * Forwards events to the given parent. activity stays null here, so this form shows no dialog
	 * and only logs errors.
	 */
	public SimpleProgressListener(ProgressListener<T> listener) {
		super(listener);
	}

	protected void showProgressIndeterminate(final boolean show) {
		// Skipped when there is no activity, and posted to the UI thread when there is one.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.setProgressBarIndeterminateVisibility(show);
				}
			});
		}
	}

	@Override
	public void onStart(T resultEntity) {
		super.onStart(resultEntity);
		Log.v("ASSISTEX", "onStart " + label);
		// label is null unless the String constructor was used, so logs then read "onStart null".
		if (activity != null)
			MessageDisplayer.delay(activity, true, null);
	}

	@Override
	public void onEnd(T resultEntity) {
		super.onEnd(resultEntity);
		Log.v("ASSISTEX", "onEnd " + label);
		if (activity != null)
			MessageDisplayer.delay(activity, false, null);
	}
	
	@Override
	public void onException(T resultEntity, Throwable th) {
		super.onException(resultEntity, th);
		Log.v("ASSISTEX", "onException " + label);
		if (activity != null)
			MessageDisplayer.delay(activity, false, null);
		// Also hides the title-bar spinner in case the work had shown it.
		showProgressIndeterminate(false);
		if (activity != null)
			ActivityExceptionHandler.handleException(activity.getString(R.string.exception), th);
		else
			Log.e("ASSISTEX", "onException " + label, th);
	}

}
