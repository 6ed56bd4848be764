/*
 * Lists the orders of the retail outlet held by ReturnController that have the received status and
 * are not cancelled, newest first, and reports the document id of a tapped order to an
 * OnSelectOrderListener. The cursor query runs once, in refresh, when the first adapter is made
 * after an activity is attached; later refresh calls only notify that adapter. Because the adapter
 * outlives the view, onCreateView reattaches it to the new list and onDestroy closes its cursor.
 * Rows show number, date, time and sum, with the controller's selected order in bold.
 */
package com.brilario.mt.activity.returns;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.ext.SimpleCursorAdapter;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.android.persistence.MappingOptions;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.ReturnController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;

import java.text.SimpleDateFormat;

@ContentView(content = R.layout.return_orders_fragment)
public class OrderListFragment extends BaseFragment {

	@BindView(R.id.ordersList)
	ListView ordersList;

	ListAdapter adapter;

	private OnSelectOrderListener onSelectOrderListener;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			adapter.getCursor().close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		ordersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (onSelectOrderListener != null) {
					// The position moves the cursor and binds a Document, whose id is what the
					// listener gets.
					Document doc = adapter.getDocumentAtPos(position);
					onSelectOrderListener.onSelectOrder(doc.getDocumentId());
				}
			}
		});

		// A view rebuilt after the adapter exists gets the same adapter back.
		if (adapter != null) {
			ordersList.setAdapter(adapter);
		}

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refresh();
	}

	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			// Without an attached activity nothing is queried; a later refresh, such as the one
			// from onActivityCreated, tries again.
			if (getActivity() != null) {
				// Document type and status are matched by enum ordinal, so the stored values
				// depend on the declared order of those enums.
				Cursor cursor = MT.pm()
						.query(Document.class)
						.setMappingOptions(new MappingOptions(false, false))
						.whereEqual("retailId",
								ReturnController.getInst().getRetail().getRetailId())
						.whereEqual("datatype", MTDocument.DOCTYPE.ORDER.ordinal())
						.whereEqual("status", MTDocument.STATUS.RECEIVED.ordinal())
						.whereEqual("cancelled", false)
						.setOrderBy("date desc").cursor(false);
				adapter = new ListAdapter(getActivity(), cursor);
				// The list may not exist yet when refresh runs early; onCreateView attaches the
				// adapter then.
				if (ordersList != null) {
					ordersList.setAdapter(adapter);
				}
			}
		}
	}

	public OnSelectOrderListener getOnSelectOrderListener() {
		return onSelectOrderListener;
	}

	public void setOnSelectOrderListener(
			OnSelectOrderListener onSelectOrderListener) {
		this.onSelectOrderListener = onSelectOrderListener;
	}

	public static interface OnSelectOrderListener {
		public void onSelectOrder(Long orderId);
	}

	private class ListAdapter extends SimpleCursorAdapter {

		public ListAdapter(Context context, Cursor cursor) {
			super(context, R.layout.simple_list_item, cursor,
					"documentId", new String[0], new int[0]);
		}

		public Document getDocumentAtPos(int position) {
			// Moves the shared cursor, so the row it pointed at before is no longer current.
			mCursor.moveToPosition(position);
			return MT.pm().bind(Document.class, mCursor, new MappingOptions(false, false));
		}

		@Override
		public void bindView(View row, Context context, Cursor cursor) {
			Document doc = MT.pm().bind(Document.class, mCursor, new MappingOptions(false, false));
			
			TextView item = (TextView) row.findViewById(R.id.item);
			// Text takes the form "<order label> № <number> <from label> dd.MM.yyyy HH:mm, <cost
			// label> <sum>", with both date parts taken from the same Document date.
			StringBuilder text = new StringBuilder(getString(R.string.doctype_order))
					.append(' ').append("\u2116 ")
					.append(doc.getDocNumber()).append(' ')
					.append(getString(R.string.from_date)).append(' ')
					.append(new SimpleDateFormat("dd.MM.yyyy").format(doc.getDate()))
					.append(' ')
					.append(new SimpleDateFormat("HH:mm").format(doc.getDate()));
			
			text.append(", ").append(getString(R.string.order_cost)).append(' ').append(doc.getOrderSum());

			item.setText(text.toString());
			// the currently selected order is shown in bold
			item.setTypeface(null,
					(ReturnController.getInst().getSelectedOrder() != null && ReturnController.getInst()
							.getSelectedOrder().longValue() == doc.getDocumentId()) ? Typeface.BOLD
							: Typeface.NORMAL);
		}
	}
}
