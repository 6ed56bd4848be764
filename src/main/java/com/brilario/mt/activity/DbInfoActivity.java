/*
 * Shows details of one database file passed in the "dbInfo" extra and reports the user's choice
 * back to the caller through activity results. start() launches it for a result, and onCreate
 * fills the icon, owner, modification time, path and size from that DbInfo. Save, from the menu or
 * a custom action-bar button, goes through selectDb, which for external storage asks whether to
 * copy and then calls fin to return RC_SELECTED. Delete returns RC_REMOVED and cancel returns
 * RESULT_CANCELED; the certificate test only shows an alert and leaves the screen open.
 */
package com.brilario.mt.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.R;
import com.brilario.mt.Util;
import com.brilario.mt.controller.SetupController;
import com.brilario.mt.controller.SetupController.DbInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

@ContentView(content = R.layout.db_info, optionsMenu = R.menu.db_info_options)
public class DbInfoActivity extends BaseActivity {

	/**
	 * Result codes for setResult: RC_SELECTED comes with the "dbInfo" and "copyDb" extras, while
	 * RC_REMOVED comes with no data.
	 */
	public static final int RC_SELECTED = 1;
	public static final int RC_REMOVED = 2;

	@BindView(R.id.icon)
	ImageView icon;

	@BindView(R.id.dbOwner)
	TextView dbOwner;

	@BindView(R.id.lastModified)
	TextView lastModified;

	@BindView(R.id.location)
	TextView location;

	@BindView(R.id.size)
	TextView size;

	/**
	 * Set from the intent in onCreate and used by every handler, so the intent must carry a
	 * "dbInfo" extra, as start() provides.
	 */
	SetupController.DbInfo dbInfo;

	public static void start(Activity parentActivity, int requestCode, DbInfo item) {
		Intent i = new Intent(parentActivity, DbInfoActivity.class);
		// The key must match the one onCreate reads back with getSerializableExtra.
		i.putExtra("dbInfo", item);
		parentActivity.startActivityForResult(i, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dbInfo = (DbInfo) getIntent().getSerializableExtra("dbInfo");

		// ActionBar
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ActionBar actBar = getActionBar();
			if (actBar != null) {
				// set up action bar
				LayoutInflater inflator = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View actionBarView = inflator.inflate(R.layout.db_info_actionbar, null);

				View saveBtn = actionBarView.findViewById(R.id.save_menu_item);
				saveBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectDb();
					}
				});

				// Within the mask only DISPLAY_SHOW_CUSTOM is switched on, while title and home
				// are switched off, so the inflated view replaces the bar's default content.
				actBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
						ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

				actBar.setCustomView(actionBarView);
			}
		} // custom action bar

		icon.setImageResource(dbInfo.isExtStorage() ? R.drawable.sdcard : R.drawable.pad);

		dbOwner.setText(dbInfo.getCompanyName() + "/" + dbInfo.getAgentName());

		// File.lastModified gives milliseconds since the epoch, which Date takes directly.
		lastModified.setText(DATE_FORMAT.format(new Date(dbInfo.getFile().lastModified())));

		location.setText(dbInfo.getFile().getAbsolutePath());

		size.setText(Util.size(dbInfo.getFile().length()));

	}

	/**
	 * Formats as day.month.year with 24-hour time and seconds.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	@OnOptionsItemSelected(R.id.save_menu_item)
	public void onReady(MenuItem item) {
		selectDb();
	}

	@OnOptionsItemSelected(R.id.cancel_menu_item)
	public void onCancel(MenuItem item) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@OnOptionsItemSelected(R.id.delete_menu_item)
	public void onDelete(MenuItem item) {
		// The listener runs only when the user confirms; it then sets RC_REMOVED and closes the
		// screen.
		showYesNoDialog(R.string.sure_delete_db, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dbInfo.getFile().delete();
				setResult(RC_REMOVED);
				finish();
			}
		});
	}

	@OnOptionsItemSelected(R.id.test_certificate_menu_item)
	public void onCheckCert(MenuItem item) {
		// The listener's string is shown on both paths; on failure its first argument is shown
		// after the delay dialog and progress indicator are hidden.
		SetupController.getInst().testCertificate(dbInfo.getFile(), new SimpleProgressListener<String>() {

			@Override
			public void onEnd(String s) {
				super.onEnd(s);
				showProgressIndeterminate(false);
				showAlert(s);
			}

			@Override
			public void onException(String pass, Throwable exeption) {
				showDelayDlg(false);
				showProgressIndeterminate(false);
				showAlert(pass);
			}
		});
	}

	public void selectDb() {
		// Only databases on external storage are offered a copy; internal ones return at once with
		// copyDb false.
		if (dbInfo.isExtStorage()) {
			showYesNoDialog(R.string.copy_db_question, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					fin(true);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					fin(false);
				}
			});
		} else {
			fin(false);
		}
	}

	/**
	 * Both branches end with RC_SELECTED. The copy branch waits for the controller's onEnd and
	 * returns the DbInfo it supplies instead of the original.
	 */
	private void fin(boolean copyDb) {
		if (copyDb) {

			SetupController.getInst().copyDbToInternalStorage(dbInfo, new SimpleProgressListener<DbInfo>() {
				@Override
				public void onEnd(DbInfo newDbInfo) {
					super.onEnd(newDbInfo);
					Intent intent = new Intent();
					intent.putExtra("dbInfo", newDbInfo);
					intent.putExtra("copyDb", true);
					setResult(RC_SELECTED, intent);
					finish();
				}
			});
		} else {
			Intent intent = new Intent();
			intent.putExtra("dbInfo", dbInfo);
			// Always false in this branch.
			intent.putExtra("copyDb", copyDb);
			setResult(RC_SELECTED, intent);
			finish();
		}
	}
}
