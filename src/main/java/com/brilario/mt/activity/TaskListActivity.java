/*
 * Lists the tasks of one retail outlet in two tabs that share a single ListView and adapter. The
 * first tab shows tasks not completed and the second shows completed ones; switching tabs flips
 * the adapter's filter and re-runs its query. The adapter reads rows from a database cursor and
 * binds each row to a RetailTask on demand. Item clicks open TaskActivity, and a context menu
 * edits, deletes or repeats user-managed tasks. A database-change listener only sets a flag, and
 * the list reloads on the next onStart.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnContextItemSelected;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.android.persistence.MappingOptions;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.TaskController;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.Task;

import java.text.SimpleDateFormat;

@ContentView(content = R.layout.tabs, 
		contextMenu = R.menu.task_list_context, 
		optionsMenu = R.menu.task_list_options)
public class TaskListActivity extends BaseActivity implements TabHost.TabContentFactory,
		TabHost.OnTabChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Result code set by skip.
	 */
	public static final int RC_SKIP = 2;
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
	 */
	public static void start(Context ctx, String retailId) {
		Intent intent = new Intent(ctx, TaskListActivity.class);
		intent.putExtra("retailId", retailId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	
	/**
	 * canSkip becomes true for any nonzero request code; 0 hides the skip option.
	 */
	public static void notify(Activity activity, String retailId, int requestCode) {
		Intent intent = new Intent(activity, TaskListActivity.class);
		intent.putExtra("retailId", retailId);
		intent.putExtra("canSkip", requestCode != 0);
		activity.startActivityForResult(intent, requestCode);
	}

	private String retailId;
	private boolean canSkip = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both starters set retailId, so extras are present; canSkip defaults to false when
		// absent.
		retailId = getIntent().getExtras().getString("retailId");
		canSkip = getIntent().getExtras().getBoolean("canSkip");
		
		setTitle(getString(R.string.task_list_title));

		listView = new ListView(this);
		// The filter starts as incompleteOnly, matching tab 0, and the constructor runs the first
		// query.
		adapter = new TasksListAdapter(getLayoutInflater(), retailId, true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
		// Both tabs get the same listView through createTabContent.
		tabHost.addTab(tabHost
				.newTabSpec("current")
				.setIndicator(getString(R.string.tasks_current_tab_title))
				.setContent(this));
		tabHost.addTab(tabHost
				.newTabSpec("all")
				.setIndicator(getString(R.string.tasks_all_tab_title))
				.setContent(this));
		
		// Registered here and removed in onDestroy, so the listener lives only as long as the
		// activity.
		MTController.getInst().addListener(changesListener);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.closeCursor();
		}
		MTController.getInst().removeListener(changesListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Changes seen while stopped are applied once here, then the flag is reset.
		if (changed) {
			adapter.reload();
			changed = false;
		}
	}

	@BindView(R.id.tabhost)
	private TabHost tabHost;

	private ListView listView = null;

	private TasksListAdapter adapter = null;

	private boolean changed = false;
	
	MTListener changesListener = new MTListener() {
		
		@Override
		public void onDbChanged() {
			Log.d("ASSISTEX", "Activity " + RetailsActivity.class.getSimpleName() + " refresh notify");
			// Only marks the list stale; onStart does the reload.
			changed = true;
		}
	};
	
	@Override
	public View createTabContent(String tag) {
		return listView;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (adapter != null) {
			// Tab 0 shows tasks with completed false or null, and tab 1 shows those with completed
			// 'true'.
			adapter.incompleteOnly = tabHost.getCurrentTab() == 0;
			adapter.reload();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem skipItem = menu.findItem(R.id.skip);
		skipItem.setVisible(canSkip);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RetailTask rt = (RetailTask) adapter.getItem(info.position);
		
		MenuItem repeat = menu.findItem(R.id.repeat_task);
		// Null Boolean fields count as false. Repeat appears only for completed user-managed
		// tasks, while edit and delete appear for any user-managed task.
		repeat.setVisible(rt.getCompleted() != null && rt.getCompleted() && rt.getUserManaged() != null && rt.getUserManaged());
		
		menu.findItem(R.id.edit_task).setVisible(rt.getUserManaged() != null && rt.getUserManaged());
		menu.findItem(R.id.delete_task).setVisible(rt.getUserManaged() != null && rt.getUserManaged());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Task task = ((RetailTask) adapter.getItem(position)).getTask();
		TaskActivity.viewTask(this, task.getTaskId(), retailId);
	}

	@OnOptionsItemSelected(R.id.new_task)
	public void newTask(MenuItem item) {
		TaskActivity.newTask(this, retailId);
	}
	
	@OnOptionsItemSelected(R.id.skip)
	public void skip(MenuItem item) {
		setResult(RC_SKIP);
		finish();
	}
	
	@OnContextItemSelected(R.id.edit_task)
	public void editTask(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		RetailTask rt = (RetailTask) adapter.getItem(info.position);
		TaskActivity.editTask(this, rt.getTask().getTaskId(), retailId);
	}

	@OnContextItemSelected(R.id.delete_task)
	public void deleteTask(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		RetailTask rt = (RetailTask)adapter.getItem(info.position);
		TaskController.getInst().deleteTask(rt, new SimpleProgressListener<Void>() {
			@Override public void onEnd(Void result) {
				super.onEnd(result);
				adapter.reload();
			}
		});
	}
	
	@OnContextItemSelected(R.id.repeat_task)
	public void repeatTask(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		final RetailTask rt = (RetailTask)adapter.getItem(info.position);
		// Clearing completed to null puts the task back under the current-tab query once it is
		// saved and the list reloaded.
		rt.setCompleted(null);
		TaskController.getInst().saveRetailTask(rt, new SimpleProgressListener<Void>() {
			@Override
			public void onEnd(Void result) {
				super.onEnd(result);
				adapter.reload();
			}
		});
	}

	private class TasksListAdapter extends BaseAdapter {

		/**
		 * Stays open between reloads; rows are read from it lazily.
		 */
		private Cursor cursor;
		private LayoutInflater inflater;
		private String retailId = null;
		private boolean incompleteOnly = false;

		private final SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy");

		private TasksListAdapter(LayoutInflater inflater, String retailId,
				boolean incompleteOnly) {
			this.inflater = inflater;
			this.retailId = retailId;
			this.incompleteOnly = incompleteOnly;
			reload();
		}

		public void reload() {
			// The retail id is bound as a query parameter; completed is compared as text, and rows
			// come newest-created first.
			String fromWhere = "from Task t, RetailTask rt where t.taskId=rt.taskId and rt.retailId=? ";
			String complition = incompleteOnly ? "and (rt.completed='false' or rt.completed is null)"
					: " and rt.completed='true'";
			// The previous cursor is kept so it can be closed after the list is told about the new
			// one.
			final Cursor oldCursor = cursor;
			cursor = MT.db().rawQuery("select rt.* " + fromWhere + complition + " order by t.dtCreated desc", new String[]{retailId});
			// reload is also called from progress callbacks, so the notify is posted to the UI
			// thread, and the old cursor is closed there, where the list reads it.
			TaskListActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					notifyDataSetChanged();
					if (oldCursor != null && !oldCursor.isClosed()) {
						oldCursor.close();
					}
				}
			});
		}
		
		public void closeCursor() {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		public int getCount() {
			// Relies on the constructor's reload having set cursor.
			return cursor.getCount();
		}

		public Object getItem(int position) {
			// Each call moves the shared cursor and binds a new RetailTask, so getView and menus
			// get fresh objects.
			cursor.moveToPosition(position);
			return MT.pm().bind(RetailTask.class, cursor, new MappingOptions(true, true));
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.task_list_item, null);
			}

			RetailTask rt = (RetailTask) getItem(position);
			Task task = rt.getTask();

			LinearLayout root = (LinearLayout) view;

			StringBuilder cb = new StringBuilder();
			// Details show the end date if set, otherwise the creation date, then the creator name
			// on its own line. A task with an end date and a creator therefore gets two lines.
			if (task.getDtEnd() != null) {
				if (cb.length() > 0) {
					cb.append("\n");
				}
				cb.append(MT.getContext().getString(R.string.period_of_execution)
						+ ": " + SDF.format(task.getDtEnd()));
			} else if (task.getDtCreated() != null) {
				if (cb.length() > 0) {
					cb.append("\n");
				}
				cb.append(MT.getContext().getString(R.string.date)
						+ ": " + SDF.format(task.getDtCreated()));
			}
			if (task.getCreatorName() != null
					&& !("").equals(task.getCreatorName())) {
				if (cb.length() > 0) {
					cb.append("\n");
				}
				cb.append(MT.getContext().getString(R.string.who_task_creater) + ": " + task.getCreatorName());
			}
			((TextView) root.findViewById(R.id.name)).setText(task.getTitle());
			((TextView) root.findViewById(R.id.details)).setText(cb.toString());

			// Completed tasks show success or reject. Others show the clock for user-managed
			// tasks, the red hammer for high priority and the plain hammer otherwise.
			if (rt.getCompleted() != null && rt.getCompleted()) {
				((ImageView) root.findViewById(R.id.icon))
						.setImageResource(rt.getSuccessfully() != null && rt
								.getSuccessfully() ? R.drawable.st_complete
								: R.drawable.reject);
			} else {
				((ImageView) root.findViewById(R.id.icon))
						.setImageResource(task.getUserManaged() != null && task
								.getUserManaged() ? R.drawable.clock_blue
								: (task.getHighPriority() != null && task
										.getHighPriority() ? R.drawable.red_hammer
										: R.drawable.hammer));
			}

			return view;
		}
	}
	
}
