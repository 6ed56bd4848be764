package com.brilario.android.activity.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brilario.mt.R;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Messages to the user. Every method may be called from any thread: the dialogs are built on the
 * activity's UI thread.
 */
public class MessageDisplayer {

	/**
	 * One wait dialog per activity, touched only on the UI thread. Showing it again only changes
	 * its text, and hiding it when it is not shown does nothing. The dialog is held weakly too, as
	 * it refers to its activity and would keep the key alive.
	 */
	private static final Map<Activity, WeakReference<ProgressDialog>> delayDialogs = new WeakHashMap<Activity, WeakReference<ProgressDialog>>();

	/**
	 * Shows a non-cancelable wait dialog with the message, or the default wait text when it is
	 * null, or hides it. A finishing activity gets no new dialog.
	 */
	public static void delay(final Activity activity, final boolean show, final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialog dialog = delayDialogs.containsKey(activity) ? delayDialogs.get(activity).get() : null;
				if (show) {
					if (dialog == null) {
						if (activity.isFinishing()) {
							return;
						}
						dialog = new ProgressDialog(activity);
						dialog.setIndeterminate(true);
						dialog.setCancelable(false);
						delayDialogs.put(activity, new WeakReference<ProgressDialog>(dialog));
					}
					dialog.setMessage(message == null ? activity.getString(R.string.pleas_wait) : message);
					if (!dialog.isShowing()) {
						dialog.show();
					}
				} else if (dialog != null) {
					delayDialogs.remove(activity);
					try {
						dialog.dismiss();
					} catch (Throwable t) {
						// the activity's window is already gone
					}
				}
			}
		});
	}

	/**
	 * A message that can only be closed with Ok; the listener, if any, is called then.
	 */
	public static void alert(Activity activity, String message, OnClickListener listener) {
		show(activity, message, listener, false);
	}

	/**
	 * Like alert, but nothing is shown once the activity is finishing (it may be closing while the
	 * message is on its way).
	 */
	public static void alertOnAlive(Activity activity, String message) {
		show(activity, message, null, true);
	}

	private static void show(final Activity activity, final String message, final OnClickListener listener, final boolean onlyAlive) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (onlyAlive && activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
						.setPositiveButton("Ok", listener).create().show();
			}
		});
	}

	/**
	 * A question with Yes and No. A null listener only closes the dialog.
	 */
	public static void yesOrNoDialog(final Activity activity, final String message, final OnClickListener listenerYes, final OnClickListener listenerNo) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message)
						.setPositiveButton(activity.getString(R.string.yes), listenerYes)
						.setNegativeButton(activity.getString(R.string.no), listenerNo).create().show();
			}
		});
	}

	/**
	 * Shows a toast through the application, so it needs no activity and may come from any thread.
	 * Nothing is shown before the first activity has started.
	 */
	public static void toast(final String label, final int longTime) {
		final Context context = CurrentActivityManager.getInstance().getContext();
		if (context != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, label, longTime).show();
				}
			});
		}
	}
}
