/*
 * Shows the stored log entries newest first from a cursor sorted by dtStart descending, and opens
 * a details screen for the tapped row. The cursor is opened once in onCreate, requeried rather
 * than replaced, and closed in onDestroy. A database-change listener registered with MTController
 * sets a changed flag. refresh reloads only while the activity is between onStart and onStop, so a
 * change seen while stopped is applied on the next start.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.activity.BaseListActivity;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.ext.SimpleCursorAdapter;
import com.brilario.android.persistence.MappingOptions;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.entity.LogEntry;

import java.text.SimpleDateFormat;

@ContentView(content = R.layout.list)
public class LogActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private ListAdapter adapter = null;
	/**
	 * Set by the database listener and cleared once a reload is posted; it keeps a pending change
	 * across onStop.
	 */
	private boolean changed = false;
	/**
	 * True only between onStart and onStop; refresh does nothing otherwise.
	 */
	private boolean started = false;
	@BindView(android.R.id.empty) TextView emptyLabel;
	private Cursor cursor;

	public static void start(Activity context) {
		context.startActivity(new Intent(context, LogActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emptyLabel.setText(getString(R.string.no_log_entrys));
		setTitle(getString(R.string.log));

		MappingOptions mo = new MappingOptions();
		mo.setLazyBlod(false);
		mo.setLazyManyToOne(false);
		// Both lazy options (setLazyBlod, setLazyManyToOne) are turned off before the cursor is
		// opened.
		cursor = MT.pm().query(LogEntry.class).setMappingOptions(mo).setOrderBy("dtStart desc").cursor(false);
		setListAdapter(adapter = new ListAdapter(this, cursor));
		ListView lv = getListView();
		registerForContextMenu(lv);
		lv.setOnItemClickListener(this);

		// The same listener instance is removed again in onDestroy.
		MTController.getInst().addListener(changesListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The entry is bound from the adapter's cursor at the tapped position, and only its id is
		// passed on to the details screen.
		LogDetailsActivity.start(this, adapter.getLogEntry(position));
	}

	@Override
	protected void onStart() {
		super.onStart();

		started = true;

		// Applies any change that arrived while the activity was stopped.
		refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
		MTController.getInst().removeListener(changesListener);
	}

	private MTListener changesListener = new MTListener() {
		// May be called off the UI thread; refresh posts the reload to it.
		public void onDbChanged() {
			Log.d("ASSISTEX", "Activity " + LogActivity.class.getSimpleName() + " got refresh notify");
			changed = true;
			refresh();
		};
	};

	private void refresh() {
		// changed is cleared as soon as the reload is posted, not when the posted runnable runs.
		if (started && changed) {
			runOnUiThread(new Runnable() {
				public void run() {
					Log.d("ASSISTEX", "Activity " + LogActivity.class.getSimpleName() + " call reload data");
					cursor.requery();
					adapter.notifyDataSetChanged();
				}
			});
			changed = false;
		}
	}

	private class ListAdapter extends SimpleCursorAdapter {
		public ListAdapter(Context context, Cursor c) {
			// The column and view arrays are empty, so nothing is mapped automatically and
			// bindView fills each row itself.
			super(context, R.layout.log_item, c, "logEntryId", new String[0], new int[0]);
		}

		public LogEntry getLogEntry(int position) {
			// Moves the adapter's cursor, which is left at this position after the entry is bound.
			mCursor.moveToPosition(position);
			return MT.pm().bind(LogEntry.class, mCursor, new MappingOptions(false, false));
		}

		@Override
		public void bindView(View row, Context context, Cursor _c) {
			LogEntry logEntry = MT.pm().bind(LogEntry.class, mCursor, new MappingOptions(false, false));

			TextView tvLabel = (TextView) row.findViewById(R.id.title);

			ImageView ivIcon = (ImageView) row.findViewById(R.id.icon);

			// Whole seconds, split into minutes once there is at least one: 125 s shows "2 min. 5
			// sec." and 45 s shows "45 sec."; a negative difference also takes the plain-seconds
			// branch.
			long delta = (logEntry.getDtEnd().getTime() - logEntry.getDtStart().getTime()) / 1000;
			String deltaS = delta / 60 > 0 ? (delta / 60) + " min. " + (delta % 60) : delta + "";
			deltaS += " sec.";

			tvLabel.setText(DATE_FORMAT.format(logEntry.getDtStart()) + ", " + deltaS);

			// Status values other than 0 and 1 show no icon.
			if (logEntry.getStatus() == 1) {
				ivIcon.setImageResource(R.drawable.st_complete);
			} else if (logEntry.getStatus() == 0) {
				ivIcon.setImageResource(R.drawable.redled);
			} else {
				ivIcon.setImageDrawable(null);
			}
		}
	}
}
