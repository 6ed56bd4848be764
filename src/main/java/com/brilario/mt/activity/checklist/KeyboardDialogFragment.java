/*
 * Shows a numeric keypad dialog for entering a whole number for one CheckValue. newInstance stores
 * the value in the arguments; onCreateView reads it back, fills the count field with its value or
 * "0" and titles the dialog with the item's name. Digit buttons append, backspace removes the last
 * digit and a long press on 0 resets the field. Save parses the field as an int, hands it as a
 * string to OnEnter and dismisses, while a parse failure shows an error alert and keeps the dialog
 * open.
 */
package com.brilario.mt.activity.checklist;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brilario.mt.R;
import com.brilario.mt.dom.CheckValue;

public class KeyboardDialogFragment extends DialogFragment {
	public static interface OnEnter {
		void onEnter(CheckValue item, String value);
	}

	private OnEnter onEnter;

	public static KeyboardDialogFragment newInstance(CheckValue value) {
		KeyboardDialogFragment f = new KeyboardDialogFragment();

		Bundle args = new Bundle();
		// putSerializable requires CheckValue to be Serializable; onCreateView reads it back under
		// the same "value" key.
		args.putSerializable("value", value);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.check_item_dialog, container,
				false);

		Integer ids[] = new Integer[] { R.id.num0, R.id.num1, R.id.num2,
				R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7,
				R.id.num8, R.id.num9 };
		// index always equals i, so each button's tag is its own digit, e.g. num7 gets tag 7.
		for (int i = 0, index = 0; i < ids.length; i++, index++) {
			Button b = (Button) v.findViewById(ids[i]);

			b.setTag(Integer.valueOf(index));
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					EditText count = (EditText) v.findViewById(R.id.count);

					String value = ((Integer) view.getTag()).intValue() + "";

					// A lone "0" is replaced rather than extended: "0" then 5 gives "5", while
					// "12" then 5 gives "125".
					count.setText("0".equals(count.getText().toString()) ? value
							: count.getText().toString() + value);
				}
			});
		}
		v.findViewById(R.id.num0).setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						EditText count = (EditText) v.findViewById(R.id.count);

						count.setText("0");
						// Returning false leaves the long press unconsumed; a click that follows
						// appends 0 to "0", which is replaced and leaves "0".
						return false;
					}
				});
		v.findViewById(R.id.backspace).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						EditText count = (EditText) v.findViewById(R.id.count);
						String text = count.getText().toString();

						// Backspace does nothing on "0" and turns a single digit back into "0", so
						// it never empties the field: "7" becomes "0", "42" becomes "4".
						if (!"0".equals(text)) {
							if (text.length() == 1) {
								count.setText("0");
							} else {
								count.setText(text.substring(0, text.length()
										- 1));
							}
						}
					}
				});
		final EditText count = (EditText) v.findViewById(R.id.count);
		count.getText().clear();
		// Only set when the dialog is built through newInstance; otherwise getArguments is null
		// and this line throws.
		final CheckValue item = (CheckValue) getArguments().get("value");
		count.getText().append(item.getValue() != null ? item.getValue() : "0");
		getDialog().setTitle(item.getItem().getName());

		((Button) v.findViewById(R.id.save_button))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						boolean save = true;
						int countValue = 0;
						try {
							// Fails on an empty field, typed non-digits or values past the int
							// range such as "99999999999", which leads to the alert below.
							countValue = Integer.parseInt(count.getText()
									.toString());
						} catch (NumberFormatException e) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setMessage(R.string.error_int_value_req)
									.setCancelable(false);
							AlertDialog alert = builder.create();
							alert.show();
							save = false;
						}

						if (save) {
							if (onEnter != null) {
								// Going through the int normalises the text, so "007" is passed as
								// "7".
								onEnter.onEnter(item, "" + countValue);
							}
							// The dialog closes after a successful parse even when no OnEnter is
							// set.
							dismiss();
						}
					}
				});
		return v;
	}

	public OnEnter getOnEnter() {
		return onEnter;
	}

	public void setOnEnter(OnEnter onEnter) {
		this.onEnter = onEnter;
	}
}
