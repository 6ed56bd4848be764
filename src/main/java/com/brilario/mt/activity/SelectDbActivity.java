/*
 * Lets the user pick a database found by SetupController.searchDb, listed newest first. Tapping a
 * row opens DbInfoActivity for a result. Result 1 is passed on to this activity's caller as
 * RC_SELECTED, and result 2 starts a new search. The options menu's auto-select first checks the
 * network, then lets the controller choose a database, with or without a certificate check. The
 * row context menu offers retail details (with an optional copy from external storage), a
 * certificate test and deletion.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilario.android.activity.BaseListActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnContextItemSelected;
import com.brilario.mt.R;
import com.brilario.mt.controller.SetupController;
import com.brilario.mt.controller.SetupController.DbInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

@ContentView(content = R.layout.list, contextMenu = R.menu.select_db_context)
public class SelectDbActivity extends BaseListActivity implements OnItemClickListener {
	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView dbOwner;
		TextView lastModified;
	}

	public class SelectDbAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/**
		 * This array is also read by the activity, for taps and auto-select; each search replaces
		 * the whole adapter instead of changing it.
		 */
		SetupController.DbInfo[] list;

		public SelectDbAdapter(LayoutInflater inflater, SetupController.DbInfo[] list) {
			super();
			this.inflater = inflater;
			this.list = list;
		}

		@Override
		public int getCount() {
			return this.list.length;
		}

		@Override
		public Object getItem(int position) {
			return this.list[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.db_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.dbOwner = (TextView) convertView.findViewById(R.id.dbOwner);
				holder.lastModified = (TextView) convertView.findViewById(R.id.lastModified);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SetupController.DbInfo dbInfo = this.list[position];
			// Databases on external storage show the sdcard icon, and all others show the pad
			// icon.
			holder.icon.setImageResource(dbInfo.isExtStorage() ? R.drawable.sdcard : R.drawable.pad);
			holder.dbOwner.setText(dbInfo.getCompanyName() + "/" + dbInfo.getAgentName());
			// The row shows the file's modification time to the second.
			holder.lastModified.setText(DATE_FORMAT.format(new Date(dbInfo.getFile().lastModified())));
			return convertView;
		}
	}

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	/**
	 * Result code returned to this activity's caller when a database has been chosen.
	 */
	public static final int RC_SELECTED = 1;

	/**
	 * Request code used whenever DbInfoActivity is opened, from a tap or from auto-select.
	 */
	public static final int RC_DB_INFO_DIALOG = 1;

	/**
	 * Address probed by checkNetworkConnection before auto-selecting.
	 */
	private final String testUrl = "http://ya.ru";

	/**
	 * Stays null until a search returns at least one database; the menu handler checks for that.
	 */
	SelectDbAdapter adapter;

	/**
	 * The parameter is used as the request code of startActivityForResult.
	 */
	public static void start(Activity parent, int resultCode) {
		Intent intent = new Intent(parent, SelectDbActivity.class);
		parent.startActivityForResult(intent, resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setOnItemClickListener(this);
		search();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.db_select_autoselect).setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// No adapter means no search has yet found a database, so there is nothing to
				// choose from.
				if (adapter == null) {
					showAlert(R.string.db_not_found);
					return true;
				}
				// If the network check succeeds, auto-select runs with certificate checking. If it
				// fails, the user is asked whether to select without a certificate, and a yes runs
				// auto-select with checking turned off.
				SetupController.getInst().checkNetworkConnection(testUrl, new SimpleProgressListener<Void>() {

					@Override
					public void onEnd(Void value) {
						super.onEnd(value);
						showProgressIndeterminate(false);
						autoselectDb(adapter.list, true);
					}

					@Override
					public void onException(Void value, Throwable t) {
						showDelayDlg(false);
						showProgressIndeterminate(false);
						showYesNoDialog(R.string.select_without_cert, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								autoselectDb(adapter.list, false);
							}
						});
					}

				});
				return true;
			}
		});
		return true;
	}

	/**
	 * The controller picks one entry from list. A null pick brings up a "not found" alert on the
	 * UI thread, while any other pick opens DbInfoActivity just like a tap.
	 */
	private void autoselectDb(SetupController.DbInfo[] list, boolean ckCertificate) {
		SetupController.getInst().autoselectDb(list, ckCertificate, new SimpleProgressListener<SetupController.DbInfo>() {

			@Override
			public void onStart(DbInfo value) {
				super.onStart(value);
			}

			@Override
			public void onEnd(final DbInfo value) {
				super.onEnd(value);
				if (value == null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showAlert(R.string.db_not_found);
						}
					});
				} else {
					DbInfoActivity.start(SelectDbActivity.this, RC_DB_INFO_DIALOG, value);
				}
			}
		});
	}

	protected void search() {
		SetupController.getInst().searchDb(new SimpleProgressListener<SetupController.DbInfo[]>() {

			@Override
			public void onEnd(final DbInfo[] dbInfos) {
				super.onEnd(dbInfos);
				// On an empty result with no list shown yet, nothing is changed.
				if (dbInfos.length == 0 && adapter == null) {
					return;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// newest databases first
						Arrays.sort(dbInfos, new Comparator<SetupController.DbInfo>() {

							@Override
							public int compare(SetupController.DbInfo lhs, SetupController.DbInfo rhs) {
								// Reversed comparison for newest first. For example, with lhs
								// modified at 100 and rhs at 200 the result is positive, so the
								// newer rhs sorts ahead.
								return new Long(rhs.getFile().lastModified()).compareTo(lhs.getFile().lastModified());
							}
						});
						// A new adapter is built per search. The context menu is registered only
						// once the list has rows.
						adapter = new SelectDbAdapter(
								getLayoutInflater(),
								dbInfos);
						setListAdapter(adapter);
						setProgressBarIndeterminate(false);
						adapter.notifyDataSetChanged();
						registerForContextMenu(getListView());
					}
				});
			}

		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		DbInfoActivity.start(SelectDbActivity.this, RC_DB_INFO_DIALOG, adapter.list[position]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After DbInfoActivity, result 1 forwards its data to the caller and closes, and result 2
		// searches again. Other results are ignored.
		if (RC_DB_INFO_DIALOG == requestCode && resultCode == 1) {
			setResult(RC_SELECTED, data);
			finish();
		} else if (RC_DB_INFO_DIALOG == requestCode && resultCode == 2) {
			search();
		}
	}

	@OnContextItemSelected(R.id.retail_details)
	public void onRetailDetails(MenuItem item) {
		// The context-menu info gives the long-pressed row's position, which picks the entry.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final DbInfo dbInfo = (DbInfo) adapter.getItem(info.position);
		// Only databases on external storage offer a copy. Yes copies first, no uses the file
		// where it is, and internal databases skip the question.
		if (dbInfo.isExtStorage()) {
			showYesNoDialog(R.string.copy_db_question, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					fin(true, dbInfo);
				}
			}, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					fin(false, dbInfo);
				}
			});
		} else {
			fin(false, dbInfo);
		}
	}

	@OnContextItemSelected(R.id.check_cert)
	public void onCheckCert(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final DbInfo dbInfo = (DbInfo) adapter.getItem(info.position);
		// The string from the certificate test is shown as an alert whether the test ends normally
		// or with an exception.
		SetupController.getInst().testCertificate(dbInfo.getFile(), new SimpleProgressListener<String>() {

			@Override
			public void onEnd(String value) {
				super.onEnd(value);
				showProgressIndeterminate(false);
				showAlert(value);
			}

			@Override
			public void onException(String value, Throwable t) {
				showDelayDlg(false);
				showProgressIndeterminate(false);
				showAlert(value);
			}
		});
	}

	@OnContextItemSelected(R.id.delete)
	public void onDelete(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final DbInfo dbInfo = (DbInfo) adapter.getItem(info.position);
		showYesNoDialog(R.string.sure_delete_db, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Searching again afterwards rebuilds the list from what remains on disk.
				dbInfo.getFile().delete();
				search();
			}
		});
	}

	/**
	 * Returns the chosen database to the caller in the extras dbInfo and copyDb. When copying, the
	 * DbInfo passed back is the one the copy operation delivers, not the original.
	 */
	private void fin(boolean copyDb, final DbInfo dbInfo) {
		if (copyDb) {
			SetupController.getInst().copyDbToInternalStorage(dbInfo, new SimpleProgressListener<DbInfo>() {

				@Override
				public void onEnd(DbInfo value) {
					super.onEnd(value);
					Intent ret = new Intent();
					ret.putExtra("dbInfo", value);
					ret.putExtra("copyDb", true);
					setResult(RC_SELECTED, ret);
					finish();
				}
			});
		} else {
			Intent ret = new Intent();
			ret.putExtra("dbInfo", dbInfo);
			ret.putExtra("copyDb", copyDb);
			setResult(RC_SELECTED, ret);
			finish();
		}
	}

}
