/*
 * Base activity that registers itself with CurrentActivityManager while in the foreground. It
 * applies a light or black theme taken from the default shared preferences. A ViewBinder, driven
 * by the subclass's annotations, sets its layout, fills view fields and handles menus. Options and
 * context item selections go only through the binder, so a subclass handles a menu item by
 * annotating a public method rather than overriding the callbacks. The show* helpers forward to
 * MessageDisplayer with this activity as context.
 */
package com.brilario.android.activity;

import android.app.Activity;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.brilario.android.activity.service.CurrentActivityManager;
import com.brilario.android.activity.service.MessageDisplayer;
import com.brilario.mt.R;

public class BaseActivity extends Activity {

	protected int theme;

	protected ViewBinder viewBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate, so anything built during creation that asks the
		// manager for the current activity already gets this one.
		CurrentActivityManager.getInstance().setCurrentActivity(this);
		// The "theme" preference is stored as a string. "1" selects the black theme, and any other
		// number, including the "0" default when unset, selects the light one. A non-numeric value
		// makes parseInt throw and creation fail.
		theme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "0")) == 1 ? R.style.BlackTheme : R.style.LightTheme;
		// Set before super.onCreate and before the binder inflates the layout, so the views are
		// built with the chosen style.
		setTheme(theme);
		super.onCreate(savedInstanceState);
		Log.d("ASSISTEX", "Create activity " + getClass().getSimpleName());
		// Must come before the binder's setContentView, because window features cannot be
		// requested once content is set. It makes setProgressBarIndeterminateVisibility usable by
		// subclasses and listeners.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		viewBinder = new ViewBinder(this);
		// Sets the content view, fills @BindView fields and indexes annotated menu handlers.
		// Subclasses can use bound views only after super.onCreate returns.
		viewBinder.onCreateBind();
	}

	@Override
	protected void onStart() {
		Log.d("ASSISTEX", "Start activity " + getClass().getSimpleName());
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d("ASSISTEX", "Stop activity " + getClass().getSimpleName());
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.d("ASSISTEX", "Pause activity " + getClass().getSimpleName());
		super.onPause();
		// Paired with the registration in onResume, so the manager is told each time this activity
		// leaves the foreground.
		CurrentActivityManager.getInstance().retireActivity();
	}

	@Override
	protected void onResume() {
		Log.d("ASSISTEX", "Resume activity " + getClass().getSimpleName());
		super.onResume();
		CurrentActivityManager.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		Log.d("ASSISTEX", "Destroy activity " + getClass().getSimpleName());
		super.onDestroy();
		CurrentActivityManager.getInstance().retireActivity();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// An annotation-declared menu wins. The platform default is consulted only when the binder
		// inflated nothing.
		return viewBinder.onCreateOptionsMenuBind(menu) || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// super is never consulted. An item with no @OnOptionsItemSelected method returns false,
		// as does one whose handler threw.
		return viewBinder.onOptionItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Inflates the @ContentView context menu before super adds anything.
		viewBinder.onCreateContextMenuBind(menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return viewBinder.onContextItemSelectedBind(item);
	}

	protected void showDelayDlg(boolean show){
		showDelayDlg(show, null);
	}


	protected void showDelayDlg(boolean show, String message){
		MessageDisplayer.delay(this, show, message);
	}

	protected void showAlert(int resource) {
		showAlert(getString(resource), null);
	}

	protected void showAlert(String message) {
		showAlert(message, null);
	}

	protected void showAlert(String message, OnClickListener listener) {
		MessageDisplayer.alert(this, message, listener);
	}

	protected void showYesNoDialog(String message, OnClickListener listenerYes, OnClickListener listenerNo) {
		MessageDisplayer.yesOrNoDialog(this, message, listenerYes, listenerNo);
	}

	protected void showYesNoDialog(int messageId, OnClickListener listenerYes) {
		showYesNoDialog(getString(messageId), listenerYes, null);
	}

	protected void showYesNoDialog(int message, OnClickListener listenerYes, OnClickListener listenerNo) {
		showYesNoDialog(getString(message), listenerYes, listenerNo);
	}
	/**
	 * Static and given no context, so it can be called without an activity instance.
	 */
	public static void showToast(String label, int longTime) {
		MessageDisplayer.toast(label, longTime);
	}
}
