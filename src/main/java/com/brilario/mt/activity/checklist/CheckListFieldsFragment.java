/*
 * Shows the current check list's values as a list, drawing each row either as a name with a text
 * value or as a name with a checkbox, chosen by the controller's input type. reload copies the
 * controller's items under a lock and swaps them into the adapter on the UI thread. A row tap
 * either toggles the checkbox, whose change listener then reports the field, or reports the text
 * row straight to the registered OnFieldClickListener. onCreateView must run before reload,
 * because reload goes through the adapter created there.
 */
package com.brilario.mt.activity.checklist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.R;
import com.brilario.mt.controller.CheckListController;
import com.brilario.mt.dom.CheckValue;
import com.brilario.mt.dom.MTCheckReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ContentView(content = R.layout.check_list)
public class CheckListFieldsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener{

	public static interface OnFieldClickListener {
		void onFieldClick(View view, CheckValue item);
	}

	@BindView(android.R.id.list)
	private ListView listView;

	/**
	 * Row views cached in each row's tag; checkBox stays null for text rows and value stays null
	 * for checkbox rows, which is how onItemClick tells the two kinds apart.
	 */
	class ViewHolder {
		TextView text;

		TextView value;

		CheckBox checkBox;
	}

	public class FieldsAdapter extends BaseAdapter {

		/**
		 * Read by getCount and getView on the UI thread and replaced only inside the runnable that
		 * reload posts there.
		 */
		private final List<CheckValue> items = Collections
				.synchronizedList(new ArrayList<CheckValue>());

		private LayoutInflater inflater;

		public FieldsAdapter(LayoutInflater inflater) {
			super();
			this.inflater = inflater;
		}

		/**
		 * Copies under the lock of the report's values list, so the copy never interleaves with
		 * other code holding that lock. The swap and notify are posted to the UI thread, so this
		 * can be called from any thread while an activity is attached.
		 */
		public void reload() {
			final List<CheckValue> copy = new ArrayList<CheckValue>();
			synchronized (((MTCheckReport) CheckListController.getInst()
					.getDocument()).getValues()) {
				copy.addAll(CheckListController.getInst().getItems());
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					items.clear();
					items.addAll(copy);
					adapter.notifyDataSetChanged();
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
			return position;
		}

		@Override
		public View getView(final int position, View cv, ViewGroup parent) {
			ViewHolder holder;
			final CheckValue item = items.get(position);
			// The input type is read for every row, so all rows follow the same layout: "String"
			// gives a name plus text value, and any other value gives a name plus checkbox.
			if ("String".equals(((CheckListController) CheckListController
					.getInst()).getInputType())) {
				if (cv == null) {
					cv = inflater.inflate(R.layout.check_list_text_item, null);
					holder = new ViewHolder();
					holder.text = (TextView) cv.findViewById(R.id.text);
					holder.value = (TextView) cv.findViewById(R.id.value);

					cv.setTag(holder);
				} else {
					holder = (ViewHolder) cv.getTag();
				}
				holder.text.setText(item.getItem().getName());
				// A null value is shown as an empty string.
				holder.value.setText(item.getValue() != null ? item.getValue()
						: "");
			} else {
				if (cv == null) {
					cv = inflater.inflate(R.layout.check_list_check_item, null);
					holder = new ViewHolder();
					holder.text = (TextView) cv.findViewById(R.id.text);
					holder.checkBox = (CheckBox) cv.findViewById(R.id.value);

					cv.setTag(holder);
				} else {
					holder = (ViewHolder) cv.getTag();
				}
				// The listener is detached before setChecked so that binding a recycled row to
				// this item's stored value does not report a change for the row's previous item.
				holder.checkBox.setOnCheckedChangeListener(null);
				// Only the exact string "true" checks the box; null or any other value leaves it
				// unchecked.
				holder.checkBox.setChecked("true".equals(item.getValue()));
				final ViewHolder h = holder;
				holder.checkBox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if (onFieldClickListener != null) {
									// Passes the checkbox and the item bound at this position, so
									// a toggle from a direct tap or from onItemClick reaches the
									// caller the same way.
									onFieldClickListener.onFieldClick(h.checkBox, item);
								}
							}
						});
				holder.text.setText(item.getItem().getName());
			}
			return cv;
		}
	}

	private FieldsAdapter adapter;

	private OnFieldClickListener onFieldClickListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);

		adapter = new FieldsAdapter(inflater);

		listView.setClickable(true);
		listView.setOnItemClickListener(this);

		listView.setAdapter(adapter);
		return ret;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Every row gets a ViewHolder tag in getView, so the cast holds for any clicked row.
		ViewHolder h = (ViewHolder) view.getTag();
		if (h.checkBox != null) {
			// Only toggles; the change listener set in getView then calls onFieldClickListener, so
			// the listener is not called here a second time.
			h.checkBox.setChecked(!h.checkBox.isChecked());
		} else if (onFieldClickListener != null) {
			// Reached only for text rows, where checkBox is null, so the value TextView is what
			// gets passed.
			onFieldClickListener
					.onFieldClick(h.checkBox != null ? h.checkBox : h.value,
							adapter.items.get(position));
		}
	}

	/**
	 * Throws if called before onCreateView, since adapter is only created there.
	 */
	public void reload() {
		adapter.reload();
	}

	public OnFieldClickListener getOnFieldClickListener() {
		return onFieldClickListener;
	}

	/**
	 * The listener is read when each event fires, so setting it after rows are built still takes
	 * effect.
	 */
	public void setOnFieldClickListener(OnFieldClickListener onFieldClickListener) {
		this.onFieldClickListener = onFieldClickListener;
	}
}
