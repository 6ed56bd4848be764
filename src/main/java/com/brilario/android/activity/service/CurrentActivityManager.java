package com.brilario.android.activity.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Knows which activity of the app is in front. Base activities register themselves on create and
 * resume and retire on pause and destroy. Only weak references are kept, so no activity is kept
 * alive by this.
 */
public class CurrentActivityManager implements Application.ActivityLifecycleCallbacks {

	private static final CurrentActivityManager instance = new CurrentActivityManager();

	private volatile WeakReference<Activity> current = new WeakReference<Activity>(null);

	/**
	 * The resumed activity, as the application reports it. A retire that comes after another
	 * activity has resumed (the destroy of a closed screen comes after the resume of the screen
	 * under it) leaves that activity current.
	 */
	private volatile WeakReference<Activity> resumed = new WeakReference<Activity>(null);

	/**
	 * The application of the registered activities. It stays after they retire, for messages that
	 * need no activity.
	 */
	private volatile Application application;

	public static CurrentActivityManager getInstance() {
		return instance;
	}

	public void setCurrentActivity(Activity activity) {
		synchronized (this) {
			if (application != activity.getApplication()) {
				application = activity.getApplication();
				application.registerActivityLifecycleCallbacks(this);
			}
		}
		current = new WeakReference<Activity>(activity);
	}

	public void retireActivity() {
		current = resumed;
	}

	/**
	 * The activity in front, or null when none is.
	 */
	public Activity getActivity() {
		return current.get();
	}

	public boolean haveActiveActivity() {
		return getActivity() != null;
	}

	public Context getContext() {
		return application;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumed = new WeakReference<Activity>(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (resumed.get() == activity) {
			resumed = new WeakReference<Activity>(null);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
