/*
 * Lets the user reorder workflow tasks and enable or disable them, loading the list from
 * WorkflowController and saving it back there. The adapter holds the task items, and every
 * checkbox toggle and every move from the context menu saves the whole list at once. The
 * preference taskSequence.enabled, true by default, controls editing: when it is false the context
 * menu is not registered and the checkboxes are disabled.
 */
package com.brilario.mt.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnContextItemSelected;
import com.brilario.mt.R;
import com.brilario.mt.controller.WorkflowController;
import com.brilario.mt.controller.WorkflowController.TaskItem;

import java.util.Collections;
import java.util.List;

@ContentView(content=R.layout.retail_task_preferences, 
contextMenu=R.menu.retail_task_preference_context)
public class RetailTaskPreferenceActivity extends BaseActivity {
	TaskListAdapter adapter;
	
	@BindView(R.id.list)
	ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.retail_task_pref_title);
		adapter = new TaskListAdapter();
		boolean enabledForEdit = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("taskSequence.enabled", true);
		if (enabledForEdit)
			registerForContextMenu(list);
		list.setAdapter(adapter);
	}
	
	private class TaskListAdapter extends BaseAdapter {
		/**
		 * Synchronized wrapper around the loaded list; moves and saves operate on it directly.
		 */
		List<TaskItem> list;
		
		public TaskListAdapter() {
			list = Collections.synchronizedList(WorkflowController.loadPreferences());
		}
		
		/**
		 * Swaps the item with its upper neighbour and ignores the first position. For example,
		 * [A,B,C] at position 2 becomes [A,C,B].
		 */
		public void moveUp(int position) {
			if (position > 0) {
				TaskItem t = list.remove(position);
				list.add(position - 1, t);
				WorkflowController.savePreferences(list);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Mirror of moveUp that ignores the last position.
		 */
		public void moveDown(int position) {
			if (position < list.size() - 1) {
				TaskItem t = list.remove(position);
				list.add(position + 1, t);
				WorkflowController.savePreferences(list);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int pos) {
			return list.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The position doubles as the id, so ids change as items move.
			return pos;
		}

		@Override
		public View getView(int pos, View conv, ViewGroup parent) {
			if (conv == null)
				conv = LayoutInflater.from(RetailTaskPreferenceActivity.this).inflate(R.layout.check_list_check_item, null);
			final TaskItem item = list.get(pos);
			TextView text = (TextView)conv.findViewById(R.id.text);
			text.setText(item.getTitle());
			final CheckBox cb = (CheckBox)conv.findViewById(R.id.value);
			// The box is ticked for enabled tasks.
			cb.setChecked(!item.isDisabled());
			boolean enabledForEdit = PreferenceManager.getDefaultSharedPreferences(RetailTaskPreferenceActivity.this).getBoolean("taskSequence.enabled", true);
			cb.setEnabled(enabledForEdit);
			if (enabledForEdit) {
				cb.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View t) {
						// Flips the item's own flag rather than reading the box state, then saves
						// the full list.
						item.setDisabled(!item.isDisabled());
						WorkflowController.savePreferences(list);
					};
				});
			}
			return conv;
		}
		
	}
	
	@OnContextItemSelected(R.id.reorder_move_up)
	public void onMoveUp(MenuItem item) {
		// position is the index of the long-pressed row, which is the same index the adapter uses.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		adapter.moveUp(info.position);
	}
	
	@OnContextItemSelected(R.id.reorder_move_down)
	public void onMoveDown(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		adapter.moveDown(info.position);
	}

}
