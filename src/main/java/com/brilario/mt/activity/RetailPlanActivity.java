/*
 * Shows the retail outlets planned for one date as a checklist and lets the user tick outlets in
 * or out of the plan through RetailPlaneController. start passes the date as the "date" intent
 * extra. onCreate reads it, installs PlanAdapter and runs the first load, and the load listener
 * replaces the adapter's items on the UI thread. Database change events from MTController set a
 * pending flag that triggers a reload only between onResume and onPause. onStop asks the
 * controller to save the plan.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilario.android.activity.BaseListActivity;
import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.RetailPlaneController;
import com.brilario.mt.dom.RetailPlaneItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@ContentView(content = R.layout.list)
public class RetailPlanActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	private PlanAdapter adapter;
	/**
	 * The plan day, read once in onCreate and passed to every controller init call.
	 */
	private Date date;

	/**
	 * Holds a row's text and checkbox and is stored as the row view's tag, so getView and
	 * onItemClick can reach them without findViewById.
	 */
	public static class ViewHolder {
		TextView text;
		CheckBox checkBox;
	}

	class PlanAdapter extends BaseAdapter {
		/**
		 * The adapter's own copy of the controller items. Each finished load replaces it
		 * wholesale, and getCount, getItem and getView read only from it.
		 */
		private final List<RetailPlaneItem> items = Collections.synchronizedList(new ArrayList<RetailPlaneItem>());
		private LayoutInflater inflater;

		public PlanAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		/**
		 * Starts a controller load for date. Every UI change made by the listener callbacks is
		 * posted through runOnUiThread.
		 */
		public void reload() {
			RetailPlaneController.getInst().init(date, new SimpleProgressListener<Void>() {

				@Override
				public void onStart(Void value) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("ASSISTEX", "Activity " + RetailPlanActivity.class.getSimpleName() + " begin reload data");
							showDelayDlg(true);
						}
					});
				}

				@Override
				public void onEnd(Void value) {
					showDelayDlg(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("ASSISTEX", "Activity " + RetailPlanActivity.class.getSimpleName() + " end load data");
							setProgressBarIndeterminateVisibility(false);
							// Clear then addAll swaps in the controller's current items.
							// notifyDataSetChanged then makes the list view query getCount and
							// getView again.
							items.clear();
							items.addAll(RetailPlaneController.getInst().getItems());
							notifyDataSetChanged();
							showDelayDlg(false);
						}
					});
				}

				@Override
				public void onException(Void value, Throwable t) {
					Log.e("ASSISTEX", "Activity " + RetailPlanActivity.class.getSimpleName() + " error load data", t);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProgressBarIndeterminateVisibility(false);
							showDelayDlg(false);
						}
					});
					// The dialog is hidden on the UI thread, while the exception is passed on
					// directly on the callback's thread.
					ActivityExceptionHandler.handleException(t);
				}
			});
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids follow list order rather than the item.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RetailPlaneItem item = items.get(position);
			ViewHolder holder;
			// A null convertView means a new row is inflated and its holder attached. Otherwise
			// the recycled row's holder is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.check_list_check_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.value);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is replaced on every bind because a recycled row may have shown another
			// item. Tapping the box already flips it, so only manage is called here, unlike
			// onItemClick.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.getSalesAgentPlan() == null || item.getSalesAgentPlan().isUserManaged()) {
						RetailPlaneController.getInst().manage(item);
					}
				}
			});
			// The row shows the name and the address, plus a third line with the last-visit label
			// and date only when a last document date exists.
			holder.text.setText(item.getRetail().getName() + "\n" + item.getRetail().getAddress()
			        + (item.getLastDocumentDate() != null ? "\n" + getString(R.string.last_visit) + " " + DATE_FORMAT.format(item.getLastDocumentDate()) : ""));
			holder.checkBox.setChecked(item.isChecked());
			// The same rule as the click handlers: the row is editable when there is no sales
			// agent plan or that plan is user managed.
			holder.checkBox.setEnabled(item.getSalesAgentPlan() == null || item.getSalesAgentPlan().isUserManaged());
			return convertView;
		}
	}

	/**
	 * Date is Serializable, so it travels as the "date" extra that onCreate reads back.
	 */
	public static void start(Activity owner, Date date) {
		Intent intent = new Intent(owner, RetailPlanActivity.class);
		intent.putExtra("date", date);
		owner.startActivity(intent);
	}

	/**
	 * A reload is pending; it is set by database changes and cleared once a reload is posted.
	 */
	private boolean changed = false;
	/**
	 * True only between onResume and onPause.
	 */
	private boolean started = false;

	MTListener changesListener = new MTListener() {

		@Override
		public void onDbChanged() {
			// Only marks the data stale; refresh() decides whether to reload now or wait for
			// onResume.
			changed = true;
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		date = (Date) getIntent().getExtras().get("date");
		setTitle(DATE_FORMAT.format(date));
		setListAdapter(adapter = new PlanAdapter(getLayoutInflater()));
		// The first load is started directly rather than through refresh, because started is still
		// false before onResume.
		adapter.reload();
		getListView().setOnItemClickListener(this);
		// Registered here and removed in onDestroy, so change events reach this activity for its
		// whole lifetime.
		MTController.getInst().addListener(changesListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MTController.getInst().removeListener(changesListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		started = true;
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		started = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves with a bare ProgressListener, so no progress or error is shown to the user.
		RetailPlaneController.getInst().save(new ProgressListener<>());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Toggle the checkbox and hand the item to the controller when the row is clicked.
		RetailPlaneItem item = (RetailPlaneItem) adapter.getItem(position);
		if (item.getSalesAgentPlan() == null || item.getSalesAgentPlan().isUserManaged()) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.checkBox.setChecked(!holder.checkBox.isChecked());
			RetailPlaneController.getInst().manage(item);
		}
	}

	/**
	 * Reloads only while the activity is started and a change is pending. A change that arrives
	 * after onPause is held in "changed" until the next onResume.
	 */
	private void refresh() {
		if (started && changed) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.reload();
				}
			});
			// Cleared right after posting, so a change arriving before the posted reload runs sets
			// it again and causes one more reload.
			changed = false;
		}
	}

}
