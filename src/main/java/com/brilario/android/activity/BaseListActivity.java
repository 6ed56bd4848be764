package com.brilario.android.activity;

import android.app.ListActivity;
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

/**
 * Same lifecycle, theme and binding behaviour as BaseActivity, for screens that are a list. The
 * @ContentView layout must hold a ListView with the id android.R.id.list; without one,
 * getListView() makes a plain list.
 */
public class BaseListActivity extends ListActivity {

	/**
	 * Style resource picked from the "theme" preference: "1" gives BlackTheme, any other number
	 * (e.g. "0" or "2") LightTheme; a non-numeric value makes parseInt throw.
	 */
	protected int theme;

	/**
	 * Created in onCreate and used by every menu callback below.
	 */
	protected ViewBinder viewBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so that listeners built during creation capture this
		// activity.
		CurrentActivityManager.getInstance().setCurrentActivity(this);
		theme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "0")) == 1 ? R.style.BlackTheme : R.style.LightTheme;
		// The theme is applied before super.onCreate and before any view is inflated, so the views
		// are built with it.
		setTheme(theme);
		super.onCreate(savedInstanceState);
		Log.d("ASSISTEX", "Create activity " + getClass().getSimpleName());
		// Window features must be requested before content is set on the window, so this comes
		// before the binder runs.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		viewBinder = new ViewBinder(this);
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
		// Runs after super.onPause, whose lifecycle dispatch has already cleared this activity as
		// the resumed one, so the current activity becomes whichever other screen is resumed, or
		// null.
		CurrentActivityManager.getInstance().retireActivity();
	}

	@Override
	protected void onResume() {
		Log.d("ASSISTEX", "Resume activity " + getClass().getSimpleName());
		super.onResume();
		// Registers again after super.onResume, so a screen coming back to the front is current
		// once more.
		CurrentActivityManager.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		Log.d("ASSISTEX", "Destroy activity " + getClass().getSimpleName());
		super.onDestroy();
		// A destroy that comes after the screen beneath has resumed leaves that screen current
		// rather than clearing it.
		CurrentActivityManager.getInstance().retireActivity();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The binder fills the menu first; super is asked only when the binder reports it added
		// nothing.
		return viewBinder.onCreateOptionsMenuBind(menu) || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection goes to the binder and super is never consulted.
		return viewBinder.onOptionItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		viewBinder.onCreateContextMenuBind(menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return viewBinder.onContextItemSelectedBind(item);
	}

	protected void showDelayDlg(boolean show) {
		// A null message shows the default wait text.
		showDelayDlg(show, null);
	}

	protected void showDelayDlg(boolean show, String message) {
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
		// With a null No listener, No only closes the dialog.
		showYesNoDialog(getString(messageId), listenerYes, null);
	}

	protected void showYesNoDialog(int message, OnClickListener listenerYes, OnClickListener listenerNo) {
		showYesNoDialog(getString(message), listenerYes, listenerNo);
	}
}
