/*
 * Shows a document's attributes as a list of rows, each with a title label and an input widget
 * chosen by the item's input type. In preview mode, or for INFO items, the widget is a read-only
 * TextView showing the formatted value. Otherwise a tap on the widget goes to handleClick. That
 * opens a choice list, a date picker or a multiline text dialog, or reads the checkbox state. The
 * result is written into the item with setValue, and notifyDataSetChanged rebuilds every row from
 * the updated items. getItems hands back the same list, so a caller can read the edited values.
 */
package com.brilario.mt.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilario.mt.Const;
import com.brilario.mt.R;
import com.brilario.mt.adapter.DocAttributeItem.InputType;
import com.brilario.mt.sync.preferences.CustomListItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributesAdapter extends BaseAdapter {
	private List<DocAttributeItem> items;
	private Context mContext;
	private Activity mActivity;
	private boolean isPreview;
	
	public AttributesAdapter(Context context, List<DocAttributeItem> items, boolean isPreview){
		this.mContext = context;
		// The context must be an Activity or this cast throws; the activity supplies the layout
		// inflater, runOnUiThread and the dialog builders.
		mActivity = (Activity)mContext;
		this.items = items;
		// When true, every row is read-only: createSetterView returns a plain TextView and getView
		// attaches no click listener.
		this.isPreview = isPreview;
	}
	
	public List<DocAttributeItem> getItems(){
		// Returns the live list whose items handleClick mutates through setValue, not a copy.
		return items;
	}
	
	/** Метод, возвращающий количество данных в источнике */
	public int getCount() {
		return items.size();
	}
	
	public Object getItem(int position) {
		return items.get(position);
	}
	
	public long getItemId(int position) {
		// The id is just the position, so it follows the row, not the attribute, if the list order
		// changes.
		return position;
	}
	
	/** метод, возвращающий View, представляющий каждую строку */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DocAttributeItem item = (DocAttributeItem)getItem(position);
		final View setterView = createSetterView(item);

		// convertView is replaced by a fresh inflation on each call, so every notifyDataSetChanged
		// rebuilds all widgets from the current item values.
		convertView = mActivity.getLayoutInflater().inflate(R.layout.doc_attr_list_item, null);
		convertView.setOnClickListener(null);
		// View.setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16) {
			convertView.setBackgroundDrawable(null);
		} else {
			convertView.setBackground(null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.label);
		tv.setText(item.getTitle());
		LinearLayout linear = (LinearLayout)convertView.findViewById(R.id.setterLayout);
		
		// Clearing first makes the freshly built setter view the container's only child.
		linear.removeAllViews();
		linear.addView(setterView);
		if (Build.VERSION.SDK_INT < 16) {
			linear.setBackgroundDrawable(null);
		} else {
			linear.setBackground(null);
		}
		linear.setOnClickListener(null);
		if (!isPreview) {
			// The setter view itself is passed on so the CHECK case can read the checkbox's
			// current state.
			setterView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					handleClick(setterView, position);
				}
			});
		}
		
		return convertView;
	}

	private View createSetterView(DocAttributeItem item) {
		InputType inputType = item.getInputType();
		String value = item.getValue();
		TextView view = null;
		// Stored date strings are parsed with Const.MT_DATE_FORMAT but always displayed as
		// day.month.four-digit-year.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

		if (isPreview || inputType.equals(InputType.INFO)) {
			view = new TextView(mContext);
			view.setTextAppearance(mContext, R.style.standard_text);
			if (inputType.equals(InputType.DATE)) {
				// Starts as the current date, so a null value or one that fails to parse (the
				// exception is swallowed) shows today.
				Date date = new Date();
				try {
					if (value != null) {
						date = Const.MT_DATE_FORMAT.parse(value);
					}
				} catch (ParseException ex) {
				}
				value = format.format(date);
			} else if (inputType.equals(InputType.CHECK)) {
				// Only "true" in any letter case shows the yes label; null or any other text shows
				// no.
				if ("true".equalsIgnoreCase(value)) {
					value = "Да";
				} else {
					value = "Нет";
				}
			}
			view.setText(value);
			return view;
		}
		switch (inputType) {
		case STRING:
			view = new EditText(mContext);
			// Not focusable, so a tap reaches the click listener and opens the text dialog instead
			// of editing inline.
			view.setFocusable(false);
			view.setTextAppearance(mContext, R.style.standard_text);
			view.setText(value, TextView.BufferType.EDITABLE);
			break;
		case SELECT:
			// The spinner style makes the text look like a dropdown, while the choice itself is
			// made in handleClick's dialog.
			view = new TextView(mContext, null, android.R.attr.spinnerStyle);
			view.setText(value);
			view.setTextAppearance(mContext, R.style.standard_text);
			break;
		case DATE:
			view = new TextView(mContext, null, android.R.attr.spinnerStyle);
			// Same fallback as the preview path: null or unparseable values show today's date.
			Date date = new Date();
			try {
				if (value != null) {
					date = Const.MT_DATE_FORMAT.parse(value);
				}
			} catch (ParseException ex) {
			}			
			view.setText(format.format(date));
			view.setTextAppearance(mContext, R.style.standard_text);
			break;
		case CHECK:
			CheckBox checkBox = new CheckBox(mContext, null, android.R.attr.checkboxStyle);
			view = checkBox;
			// parseBoolean is true only for "true" ignoring case, so null or other text leaves the
			// box unchecked.
			checkBox.setChecked(Boolean.parseBoolean(value));
			LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			layout_params.gravity = Gravity.LEFT;
			checkBox.setLayoutParams(layout_params);
			break;
		}
		return view;
	}

	private void handleClick(View view, final int position) {
		final DocAttributeItem attr = items.get(position);
		InputType inputType = attr.getInputType();
		switch (inputType) {
		case SELECT:
			// Dialogs must be built on the UI thread; runOnUiThread runs the block at once if
			// already on it.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The map ties each dialog row index to its list item in the same order as the
					// labels, so "which" finds the chosen item; its key, not its label, becomes
					// the attribute value.
					final Map<Integer, CustomListItem> selectItems = new HashMap<Integer, CustomListItem>();
					final List<CharSequence> list = new ArrayList<CharSequence>();
					int j = 0;
							
					for (CustomListItem item: attr.getListValues()) {
						selectItems.put(j++, item);
						list.add(item.getValue());
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(attr.getTitle());
					builder.setItems(list.toArray(new CharSequence[selectItems.size()]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final CustomListItem item = selectItems.get(which);
							attr.setValue(item.getKey());
							notifyDataSetChanged();
						}
					});
					builder.setCancelable(true);
					builder.show();
				}
			});
			break;
		case DATE:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GregorianCalendar gregorianCalendar = new GregorianCalendar();
					Date date = null;
					try {
						// An empty or null value opens the picker on today; a value that fails to
						// parse also falls back to today in the catch.
						if ((attr.getValue() == null) || "".equals(attr.getValue())) {
							date = new Date();
						} else {
							date = Const.MT_DATE_FORMAT.parse(attr.getValue());
						}
						gregorianCalendar.setTime(date);
					} catch (ParseException ex) {
						date = new Date();
						gregorianCalendar.setTime(date);
					}	
					DatePickerDialog d = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// DatePicker months are zero-based, as the GregorianCalendar
							// constructor expects, so no adjustment is needed; the time part is
							// midnight.
							GregorianCalendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
							String strDate = Const.MT_DATE_FORMAT.format(date.getTime());							
							attr.setValue(strDate);							
							notifyDataSetChanged();
						}
					}, gregorianCalendar.get(Calendar.YEAR), gregorianCalendar.get(Calendar.MONTH), gregorianCalendar.get(Calendar.DAY_OF_MONTH));
					d.show();
				}
			});
			break;
		case STRING:
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
					alert.setTitle(attr.getTitle());
					
					// The multiline_text layout's root must be an EditText for this cast to hold.
					final EditText input = (EditText) mActivity.getLayoutInflater().inflate(R.layout.multiline_text, null);
					input.setText(attr.getValue());
					
					alert.setView(input);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							// Only OK writes back; the cancel button leaves the attribute
							// unchanged.
							attr.setValue(input.getText().toString());
							notifyDataSetChanged();
						}
					});
					alert.setNegativeButton(mContext.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					alert.show();
				}
			});
			break;
		case CHECK:
			// The CheckBox has already toggled itself before the click listener runs, so this
			// stores the new state as "true" or "false", which createSetterView reads back with
			// parseBoolean.
			attr.setValue(Boolean.toString(((CheckBox)view).isChecked()));
			notifyDataSetChanged();
			
			break;
		}
	}
}
