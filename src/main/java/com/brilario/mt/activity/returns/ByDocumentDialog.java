/*
 * Shows an alert dialog for entering a document number and date, prefilled from the constructor
 * arguments, with one positive button. This code fills the date field only through a
 * DatePickerDialog, and writes it only in the dd.MM.yyyy pattern of SDF. When the button is
 * pressed, the fields are turned back into a number string and a Date, handed to the Callback, and
 * the dialog closes.
 */
package com.brilario.mt.activity.returns;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.brilario.mt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ByDocumentDialog extends AlertDialog implements DialogInterface.OnClickListener {
	/**
	 * The same pattern writes the field and parses it back in onClick, so the two uses must change
	 * together.
	 */
	private final static SimpleDateFormat SDF = new SimpleDateFormat(
			"dd.MM.yyyy");

	private Callback callback;
	private EditText documentNum;
	private EditText documentDate;

	public ByDocumentDialog(Context context, Callback callback, String num,
			Date date) {
		// Theme 0 makes AlertDialog fall back to its default dialog theme.
		this(context, 0, callback, num, date);

	}

	public ByDocumentDialog(Context context, int themeResId,
			Callback callback, String num, Date date) {
		super(context, themeResId);
		this.callback = callback;

		Context mContext = getContext();

		setButton(BUTTON_POSITIVE, mContext.getText(R.string.ready), this);
		setIcon(0);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.document_num_date_dialog, null);
		setView(view);
		setTitle(R.string.return_by_document);

		documentNum = (EditText) view.findViewById(R.id.byDocumentNumber);
		documentDate = (EditText) view.findViewById(R.id.byDocumentDate);

		// A null number or date shows as an empty field.
		documentNum.setText(num == null ? "" : num);
		documentDate.setText(date != null ? SDF.format(date) : "");

		documentDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = new GregorianCalendar();
				// The picker opens at the date given to the constructor, or today when that was
				// null, not at a date picked since.
				calendar.setTime(date == null ? new Date() : date);

				DatePickerDialog dateDialog = new DatePickerDialog(context,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// DatePicker months are zero-based like GregorianCalendar's, so
								// they pass straight through; day 5 in month index 2 becomes 05.03
								// in the text.
								Date dt = new GregorianCalendar(year,
										monthOfYear, dayOfMonth).getTime();
								documentDate.setText((dt != null) ? SDF
										.format(dt) : "");
							}
						}, calendar.get(Calendar.YEAR), calendar
								.get(Calendar.MONTH), calendar
								.get(Calendar.DAY_OF_MONTH));

				dateDialog.show();
			}

		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (callback != null) {
			Date documentDate = null;
			// An empty field gives a null date, and text that fails to parse also gives null
			// instead of an error, so the callback must accept null.
			if (!"".equals(this.documentDate.getText().toString())) {
				try {
					documentDate = SDF.parse(this.documentDate.getText()
							.toString());
				} catch (ParseException e) {
					documentDate = null;
				}
			}

			callback.onClick(documentNum.getText().toString(), documentDate);
		}
		// The dialog is dismissed even when no callback was given.
		dialog.dismiss();
	}

	public static interface Callback {
		public void onClick(String num, Date date);
	}
}
