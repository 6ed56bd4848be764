/*
 * Lists documents from a database cursor, binding each row into a Document through the persistence
 * manager and building a one-or-two-line title from its type, number, date, order sum and retail
 * name. Cancelled documents are struck through. The title colour and status icon come from the
 * cursor's statusTextColor and statusIcon columns. When the icon column is null, the document's
 * own status picks the icon. reload only redraws from the current cursor.
 */
package com.brilario.mt.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilario.android.ext.SimpleCursorAdapter;
import com.brilario.android.persistence.MappingOptions;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.dom.MTDocument.DOCTYPE;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.entity.Document;

import java.text.SimpleDateFormat;

public class DocListAdapter extends SimpleCursorAdapter implements ReloadableAdapter {
	public DocListAdapter(Context context, Cursor cursor) {
		// No columns are mapped to views here; bindView fills the row's views itself.
		super(context, R.layout.orders_list_item, cursor, "documentId", new String[] {}, new int[] {});
	}

	@Override
	public void reload() {
		notifyDataSetChanged();
	}
	
	public Document getDocumentAtPos(int position) {
		// Moves the adapter's shared cursor, so its position changes for any later reader of
		// mCursor.
		this.mCursor.moveToPosition(position);
		return MT.pm().bind(Document.class, mCursor, new MappingOptions(false, false));
	}
	
	/**
	 * Binds with both mapping options true, where the one-argument overload passes both false.
	 */
	public Document getDocumentAtPos(int position, boolean full) {
		this.mCursor.moveToPosition(position);
		return MT.pm().bind(Document.class, mCursor, new MappingOptions(true, true));
	}

	public void bindView (View v, Context context, Cursor cursor) {
		final Document doc = MT.pm().bind(Document.class, mCursor, new MappingOptions(false, false));
		String statusTextColor = cursor.getString(cursor.getColumnIndex("statusTextColor"));
		// isNull is checked first because 0 is a real icon code (stop), so a missing value must be
		// kept apart from zero.
		Integer statusIcon = cursor.isNull(cursor.getColumnIndex("statusIcon")) 
				? null
				: cursor.getInt(cursor.getColumnIndex("statusIcon"));

		TextView title = (TextView) v.findViewById(R.id.title);
		ImageView iconView = (ImageView)v.findViewById(R.id.icon);
		// The stored datatype is used as an ordinal index into DOCTYPE; a value outside its range
		// throws ArrayIndexOutOfBoundsException.
		DOCTYPE numberedDocType = DOCTYPE.values()[doc.getDatatype()];

		// A type not listed in the switch keeps the empty name, so the title then starts with a
		// space.
		String typeName = "";
		switch (numberedDocType) {
		case ORDER:
			typeName = context.getString(R.string.doctype_order);
			break;
		case PROFILE:
			typeName = context.getString(R.string.doctype_profile);
			break;
		case CHECKLIST:
			typeName = context.getString(R.string.doctype_mr_report);
			break;
		case RETURN:
			typeName = context.getString(R.string.doctype_return);
			break;
		case STOCK:
			typeName = context.getString(R.string.doctype_stock);
			break;
		case TASK_REPORT:
			typeName = context.getString(R.string.doctype_task_report);
			break;
		case INCASSORD:
			typeName = context.getString(R.string.incass_order_type);
			break;
		case INCASSRPT:
			typeName = context.getString(R.string.incass_report);
			break;			
		}
		// The first line reads as: type name, "№", the guid or the no-number text, the from-date
		// text, the date as dd.MM.yyyy and the time as HH:mm.
		StringBuilder sb = new StringBuilder();
		sb.append(typeName).append(' ');
		sb.append("№ ");
		sb.append(doc.getGuid() != null ? doc.getGuid() : context.getString(R.string.no_number));
		sb.append(' ').append(context.getString(R.string.from_date));
		sb.append(' ');
		sb.append(new SimpleDateFormat("dd.MM.yyyy").format(doc.getDate()));
		sb.append(' ');
		sb.append(new SimpleDateFormat("HH:mm").format(doc.getDate()));

		if (numberedDocType == DOCTYPE.ORDER) {
			sb.append(", ");
			sb.append(context.getString(R.string.order_cost)).append(' ').append(doc.getOrderSum());
		}
		if (doc.getRetailName() != null) {
			sb.append("\n").append(doc.getRetailName());
		}
		title.setText(sb.toString());
		
		// Перечеркивание для отмененых документов
		if (doc.isCancelled()) {
			// The strike flag is both set and cleared because a recycled row view keeps the paint
			// flags of the document it showed before.
			title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			title.setPaintFlags(title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		}

		// An empty or unparseable colour string is ignored, and the row's default text colour shows.
		if (title.getTag(R.id.title) == null) title.setTag(R.id.title, title.getTextColors());
		// The row's original colours are cached in the tag on first bind and restored here each
		// time, so a status colour from a previous document does not stay on a recycled view.
		title.setTextColor((ColorStateList) title.getTag(R.id.title));
		if ((statusTextColor != null) && !"".equals(statusTextColor)) {
			try {
				title.setTextColor(Color.parseColor(statusTextColor));
			} catch (Exception ex) {
				
			}
		}
		if (statusIcon != null) {
			// Codes 0, 1 and 2 have their own icons; any other number shows the cloud icon.
			switch (statusIcon) {
			case 0:
				iconView.setImageResource(R.drawable.st_stop);
				break;
			case 1:
				iconView.setImageResource(R.drawable.st_complete);
				break;
			case 2:
				iconView.setImageResource(R.drawable.st_delivery);
				break;
			default:
				iconView.setImageResource(R.drawable.st_cloud);
				break;
			}
		} else {
			// Without an icon column value, the status is compared with STATUS ordinals; any
			// status other than RECEIVED, NEW or ACQUIRE_LOCATION shows the outbox icon.
			if (doc.getStatus() == STATUS.RECEIVED.ordinal()) {
				iconView.setImageResource(R.drawable.st_cloud);
			} else if (doc.getStatus() == STATUS.NEW.ordinal()) {
				iconView.setImageResource(R.drawable.st_edit);
			} else if (doc.getStatus() == STATUS.ACQUIRE_LOCATION.ordinal()) {
				iconView.setImageResource(R.drawable.st_gps);
			} else {
				iconView.setImageResource(R.drawable.st_outbox);
			}
		}
	}
}
