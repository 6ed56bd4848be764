/*
 * Shows the return lines of the current ReturnController document, with the retail outlet's name
 * and address and the total sum above the list. The adapter takes its rows from
 * ReturnController.returnList, filtered by returnsOnly and by the group and recommended-only
 * settings of the hosting ReturnActivity, and mixes group headers with ware rows. Nothing is shown
 * until refresh is called, which reloads rows and totals. Taps and long presses on ware rows go to
 * OnItemClickListener, and taps on order group titles go to OnGroupItemClickListener.
 */
package com.brilario.mt.activity.returns;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.ReturnController;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTLineGroup;
import com.brilario.mt.dom.ReturnGroupLabel;
import com.brilario.mt.dom.ReturnItem;
import com.brilario.mt.entity.Retail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ContentView(content = R.layout.ordered_ware_selector_layout)
public class ReturnListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	@BindView(android.R.id.list)
	ListView list;

	@BindView(R.id.retail)
	TextView retailTextView;

	@BindView(R.id.sum)
	protected TextView sumTextView;

	protected class ListAdapter extends BaseAdapter {
		class ViewHolder {
			LinearLayout layout;
			TextView text;
			TextView price;
			TextView quantity;
			TextView orderQuantity;
			TextView sum;
			ImageView img;
		}

		/**
		 * Empty until loadFromDocument, which replaces this list with the controller's result
		 * instead of filling it.
		 */
		private List<ReturnGroupLabel> items = Collections
				.synchronizedList(new ArrayList<ReturnGroupLabel>());

		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void loadFromDocument() {
			// Requires attachment to a ReturnActivity, and the controller must hold a retail
			// outlet for the header below.
			items = ReturnController.getInst().returnList(returnsOnly, ((ReturnActivity) getActivity()).getGroupFilter(), ((ReturnActivity) getActivity()).isRecomendedOnly());
			Retail retail = ReturnController.getInst().getRetail();
			retailTextView
					.setText(retail.getName() + ", " + retail.getAddress());
			// "%.2f" follows the default locale, so the decimal separator may be a comma.
			sumTextView.setText(String.format("%.2f", ReturnController.getInst()
					.calculateSum()));
			notifyDataSetChanged();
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
			// Ids are positions, so they change whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReturnGroupLabel item = items.get(position);
			// Group rows get a new view on every call and never reuse convertView.
			if (item.isGroupItem()) {
				if (item instanceof MTLineGroup) {
					TextView tv = new TextView(new ContextThemeWrapper(getActivity(),
							R.style.standard_text));
					MTLineGroup lineGroup = (MTLineGroup) item;
					tv.setText(lineGroup.getName() == null ? getText(R.string.no_group) : lineGroup.getName());
					// Setting a click listener, even a null one, makes the TextView clickable, so
					// it takes the tap and the list's item click does not fire for these headers.
					tv.setOnClickListener(null);
					return tv;
				} else {
					ReturnController.ReturnListGroupTitle visTitle = (ReturnController.ReturnListGroupTitle) item;
					View v = mInflater.inflate(R.layout.list_group_title, null);
					((TextView) v.findViewById(R.id.text)).setText(visTitle.getTitle());
					return v;
				}
			}
			ReturnItem wareItem = (ReturnItem) item;
			
			ViewHolder holder;
			// Only a view carrying a ViewHolder tag is reused; one without a tag, such as a header
			// view passed back in, is replaced by a new ware row.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.ware_list_item2, null);
				
				holder = new ViewHolder();
				holder.layout = (LinearLayout) convertView;
				holder.text = (TextView) convertView.findViewById(R.id.text);
				// The ordered quantity is shown in the view with id stock.
				holder.orderQuantity = (TextView) convertView.findViewById(R.id.stock);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
				holder.sum = (TextView) convertView.findViewById(R.id.sum);
				holder.img = (ImageView) convertView.findViewById(R.id.icon);

				// keep the default text colors to restore them for rows without a rule
				holder.text.setTag(holder.text.getTextColors());

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// With a previous order date the row gets a second line holding that order's value and
			// date, e.g. the name, a newline, then "<label>: 4 (dd.MM.yyyy)".
			if (wareItem.getPervOrderDate() != null) {
				holder.text.setText(wareItem.getWare().getName()
						+ " \n"
						+ getString(R.string.prev_order_quantity)
						+ ": "
						+ wareItem.getPervOrderValue()
						+ " ("
						+ new SimpleDateFormat("dd.MM.yyyy").format(wareItem
								.getPervOrderDate()) + ")");
			} else {
				holder.text.setText(wareItem.getWare().getName());
			}

			holder.price.setText(String.format("%.2f", wareItem.getGrossPrice()));
			holder.quantity.setText(MT.DECIMAL_FORMAT.format(wareItem.getQuantity()));

			if (wareItem.getOrderedQuantity() != null) {
				holder.orderQuantity.setText(String.format("%.2f",
						wareItem.getOrderedQuantity()));
			} else {
				holder.orderQuantity.setText("");
			}

			// Rounded to cents before formatting: a price of 12.5 and a quantity of 3 give 3750
			// after scaling and rounding, then 37.5, shown as 37.50.
			holder.sum.setText(String.format("%.2f", (double) Math.round(wareItem.getGrossPrice()
					* wareItem.getQuantity() * 100.0F) / 100));

			// The completed icon marks a line with a positive quantity; otherwise the recycled
			// icon is cleared.
			if (wareItem.getQuantity() > 0) {
				holder.img.setImageResource(R.drawable.st_complete);
			} else {
				holder.img.setImageBitmap(null);
			}

			// Reset first so a recycled row does not keep the background of the line it showed
			// before.
			convertView.setBackgroundColor(Color.TRANSPARENT);
			if (wareItem.getRule() != null) {
				try {
					int color;
					float[] hsv = new float[3];

					// The theme preference is stored as a string; a value that is not a number is
					// caught below like a bad color.
					int theme = Integer.parseInt(PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.getString("theme", "0"));

					color = Color.parseColor(wareItem.getRule().getDisplayColor());
					Color.colorToHSV(color, hsv);
					if (theme == 0) {
						// Theme 0 tints the background with the rule color at alpha 40 of 255,
						// keeping its hue, saturation and value; other themes color the text
						// instead.
						convertView.setBackgroundColor(Color.HSVToColor(40, hsv));
					} else {
						holder.text.setTextColor(color);
					}
				} catch (Exception e) {
					// Any failure restores the default text colors kept in the tag and leaves the
					// background transparent.
					holder.text.setTextColor((ColorStateList) holder.text.getTag());
					Log.w("ReturnListFragment", "Cannot apply rule display color", e);
				}
			} else {
				holder.text.setTextColor((ColorStateList) holder.text.getTag());
			}

			return convertView;
		}

		protected String value(MTLine value) {
			StringBuilder str = new StringBuilder().append(value.getGrossPrice());
			// For a positive quantity a second line adds the quantity and the unit; both unit
			// branches are cast to Object so append(Object) writes the unit's string form, or a
			// single space when the ware has no unit.
			if (value.getQuantity() > 0) {
				str.append('\n')
						.append(String.valueOf(value.getQuantity()))
						.append(' ')
						.append(value.getWare().getUom() != null ? (Object) value.getWare().getUom() : (Object) ' ');
			}
			return str.toString();
		}
	}

	ListAdapter adapter;

	boolean returnsOnly = false;

	private OnItemClickListener onItemClickListener;

	private OnGroupItemClickListener onGroupItemClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		
		// Only the presence of the returnsOnly key counts, whatever value it holds.
		if (getArguments() != null
				&& getArguments().containsKey("returnsOnly")) {
			returnsOnly = true;
		}
		
		adapter = new ListAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		
		return root;
	}

	public void refresh() {
		if (adapter != null) {
			adapter.loadFromDocument();
		}
	}

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public OnGroupItemClickListener getOnGroupItemClickListener() {
		return onGroupItemClickListener;
	}

	public void setOnGroupItemClickListener(
			OnGroupItemClickListener onGroupItemClickListener) {
		this.onGroupItemClickListener = onGroupItemClickListener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only ware rows and order group titles react to a tap; other rows are ignored.
		if (adapter.getItem(position) instanceof ReturnItem) {
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(((ReturnItem) adapter
						.getItem(position)));
			}
		} else if (adapter.getItem(position) instanceof ReturnController.ReturnListGroupTitle) {
			if (onGroupItemClickListener != null) {
				onGroupItemClickListener.onGroupItemClick(((ReturnController.ReturnListGroupTitle) adapter.getItem(position)).getOrderId());
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// A ware row always consumes the long press, even with no listener set.
		if (adapter.getItem(position) instanceof ReturnItem) {
			if (onItemClickListener != null) {
				onItemClickListener.onLongItemClick(((ReturnItem) adapter
						.getItem(position)));
			}
			return true;
		}
		// Other rows leave the long press unconsumed, so the list's default long-press
		// handling still runs.
		return false;
	}

	public static interface OnItemClickListener {
		public void onItemClick(ReturnItem item);

		public void onLongItemClick(ReturnItem item);
	}

	public static interface OnGroupItemClickListener {
		public void onGroupItemClick(Long orderId);
	}
}
