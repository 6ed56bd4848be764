/*
 * Lists the documents of one retail outlet through a raw SQL cursor that joins each document with
 * its inbox status entry, and lets the user re-sort them, open them and act on them from a context
 * menu. onAttach reads the outlet id from the fragment arguments, so the outlet is loaded before
 * onCreateView builds the adapter and the first cursor. The host must be a RetailWorkflowActivity
 * implementing DocListFragmentCallbacks: it opens editors, is told before each document operation,
 * receives the adapter, and supplies document status, type and state changes. Sort choices and
 * finished deletions rebuild the cursor through refresh.
 */
package com.brilario.mt.activity.retail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.android.persistence.MappingOptions;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.DocumentJournalActivity;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.adapter.DocListAdapter;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.IncassOrderToReport;
import com.brilario.mt.entity.Retail;

import java.text.SimpleDateFormat;

@ContentView(content = R.layout.list, contextMenu = R.menu.document_list_context)
public class DocListFragment extends BaseFragment {

	@BindView(android.R.id.list)
	ListView listView;

	@BindView(android.R.id.empty)
	TextView emptyLabel;

	/**
	 * Result of the latest createNewCursor call; this fragment closes it in onDestroy.
	 */
	private Cursor cursor;
	private DocListAdapter adapter = null;
	private Retail retail = null;
	/**
	 * Host activity cast once in onCreateView; it supplies getStatus, getType and changeDocState
	 * for the menus and actions.
	 */
	private RetailWorkflowActivity thisActivity = null;

	/**
	 * Selects the ORDER BY clause used in createNewCursor; DATE is the starting value.
	 */
	enum SORT_ORDER {
		DATE, TYPE_N_DATE, STATUS_N_DATE
	}

	private SORT_ORDER sortOrder = SORT_ORDER.DATE;

	/**
	 * Implemented by the host activity, which onAttach casts into mCallback.
	 */
	public interface DocListFragmentCallbacks {
		public void startEditor(Document d);

		public void docOperationUsed();

		public void setDLAdapter(DocListAdapter adapter);
	}

	DocListFragmentCallbacks mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The outlet is looked up here because createNewCursor later needs retail.getRetailId()
		// for its query parameter.
		String retailId = getArguments().getString("retailId");
		retail = MT.pm().find(Retail.class, retailId);

		try {
			mCallback = (DocListFragmentCallbacks) activity;
		} catch (ClassCastException e) {
			Log.d("FIELDAPP", activity.toString()
					+ " must implement OnFieldClickListener");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View root = super.onCreateView(inflater, container, savedInstanceState);

		thisActivity = (RetailWorkflowActivity) getActivity();

		MappingOptions options = new MappingOptions();
		options.setLazyBlod(false);
		options.setLazyManyToOne(false);
		// The adapter is created before createNewCursor because that method hands the new cursor
		// to the adapter through changeCursor.
		adapter = new DocListAdapter(thisActivity, cursor);
		createNewCursor();
		emptyLabel.setText(getString(R.string.no_documents));
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyLabel);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
									long id) {
				// The host is told of the operation before the editor for the tapped row is
				// opened.
				mCallback.docOperationUsed();
				mCallback.startEditor(adapter.getDocumentAtPos(pos));
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				// Returning false leaves the long press unconsumed, so the context menu registered
				// on the list can open.
				return false;

			}
		});

		mCallback.setDLAdapter(adapter);
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.doc_list_sort, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than the two named ones, including a plain date choice, falls back to
		// sorting by date; refresh then runs a new query with the chosen order.
		switch (item.getItemId()) {
			case R.id.statusAndDate:
				sortOrder = SORT_ORDER.STATUS_N_DATE;
				break;
			case R.id.typeAndDate:
				sortOrder = SORT_ORDER.TYPE_N_DATE;
				break;
			default:
				sortOrder = SORT_ORDER.DATE;
				break;
		}
		refresh();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		thisActivity.getMenuInflater().inflate(R.menu.document_list_context, menu);
		// Visibility rules follow the document's status and type, for example an order in status
		// RECEIVED that is not cancelled shows cancel_document, journal (if it has a guid) and
		// new_from_given, but hides edit, delete and ready.
		if (v instanceof ListView) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Document d = adapter.getDocumentAtPos(info.position);
			MTDocument.STATUS s = thisActivity.getStatus(d);
			MTDocument.DOCTYPE t = thisActivity.getType(d);

			menu.findItem(R.id.edit).setVisible(s == MTDocument.STATUS.NEW);
			menu.findItem(R.id.new_from_given).setVisible(
					t == MTDocument.DOCTYPE.ORDER);
			menu.findItem(R.id.delete).setVisible(s == MTDocument.STATUS.NEW);
			// Incass orders and incass reports never get the ready item, even when new.
			menu.findItem(R.id.ready).setVisible(
					s == MTDocument.STATUS.NEW
							&& thisActivity.getType(d) != MTDocument.DOCTYPE.INCASSORD
							&& thisActivity.getType(d) != MTDocument.DOCTYPE.INCASSRPT);
			// Undoing a send is only offered while the document waits to be sent or for a
			// location.
			menu.findItem(R.id.cancel_receive).setVisible(
					!d.isCancelled() &&
					(s == MTDocument.STATUS.FOR_SEND || s == MTDocument.STATUS.ACQUIRE_LOCATION));
			menu.findItem(R.id.cancel_document)
					.setVisible(
							!d.isCancelled() && s == MTDocument.STATUS.RECEIVED
									&& (t == MTDocument.DOCTYPE.ORDER || t == MTDocument.DOCTYPE.RETURN || t == MTDocument.DOCTYPE.INCASSORD));
			menu.findItem(R.id.journal).setVisible(
					d.getGuid() != null
							&& s == MTDocument.STATUS.RECEIVED);

			 menu.findItem(R.id.showOnMap).setVisible(d.getLocationProvider() != null);

			// Header is built as type prefix, number or the no-number text, then the from-date
			// text and the date as dd.MM.yyyy; types without a case get no prefix.
			StringBuilder sb = new StringBuilder();
			switch (t) {
			case PROFILE:
				sb.append(getString(R.string.profile_num));
				menu.findItem(R.id.edit).setTitle(
						getString(R.string.enter_changes));
				break;
			case CHECKLIST:
				sb.append(getString(R.string.checklist_num));
				break;
			case ORDER:
				sb.append(getString(R.string.order_num));
				break;
			case RETURN:
				sb.append(getString(R.string.return_num));
				break;
			case TASK_REPORT:
				sb.append(getString(R.string.task_report_num));
				break;
			}
			sb.append(d.getGuid() != null ? d.getGuid() : getString(R.string.no_number))
					.append(' ').append(getString(R.string.from_date))
					.append(' ')
					.append(new SimpleDateFormat("dd.MM.yyyy").format(d.getDate()));

			menu.setHeaderTitle(sb);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The same row lookup as in the menu builder, by the position the context menu was opened
		// on.
		final Document d = adapter.getDocumentAtPos(info.position, true);

		// The host is notified before any branch runs, including those that only show an alert.
		mCallback.docOperationUsed();

		switch (item.getItemId()) {
			// For an incass order, any IncassOrderToReport row with its guid blocks cancellation
			// before the confirmation dialog is shown.
			case R.id.cancel_document:
				// an incass order already closed by a report cannot be cancelled
				if (d.getDatatype() == MTDocument.DOCTYPE.INCASSORD.ordinal()
						&& !MT.pm().query(IncassOrderToReport.class)
						.whereEqual("incassOrderGuid", d.getGuid())
						.list().isEmpty()) {
					activityMessenger().showAlert(
							"Документ не может быть отменен, так как он уже закрыт отчетом об инкассации");
					break;
				}


				activityMessenger().showYesNoDialog(
						R.string.cancel_document_warning,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// Cancellation runs through the controller; its listener callbacks
								// are posted to the UI thread because they toggle the activity's
								// progress indicator, and the end callback starts SyncActivity.
								MTController.getInst().cancelDocument(d,
										new SimpleProgressListener<Void>() {

											@Override
											public void onStart(Void data) {
												getActivity().runOnUiThread(
														new Runnable() {
															@Override
															public void run() {
																getActivity().setProgressBarIndeterminateVisibility(true);
															}
														});
											}

											@Override
											public void onEnd(Void data) {
												getActivity()
														.runOnUiThread(
																new Runnable() {
																	@Override
																	public void run() {
																		getActivity()
																				.setProgressBarIndeterminateVisibility(
																						false);
																		SyncActivity
																				.start(thisActivity,
																						1,
																						false,
																						false);
																	}
																});
											}
										});
							}
						});
				break;
			case R.id.preview:
				mCallback.startEditor(d);
				break;
			case R.id.edit:
				mCallback.startEditor(d);
				break;
			case R.id.new_from_given:
				// Copying is only offered for orders, and only while the document's outlet can
				// still be found.
				if (thisActivity.getType(d) == MTDocument.DOCTYPE.ORDER) {
					if (MT.pm().find(Retail.class, d.getRetailId()) != null)
						OrderActivity.newFromGiven(thisActivity, d, 0);
					else
						activityMessenger().showAlert(
								R.string.can_not_create_for_broken_retail);
				} else {
					activityMessenger().showAlert("not supported this");
				}
				break;
			case R.id.delete:
				activityMessenger().showYesNoDialog(
						R.string.sure_delete_order_question,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// After deletion the end callback switches off the progress
								// indicator and refreshes the list so the deleted row disappears.
								MTController.getInst().deleteDocument(d,
										new SimpleProgressListener<Void>() {
											@Override
											public void onStart(Void data) {
												thisActivity
														.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																getActivity()
																		.setProgressBarIndeterminateVisibility(
																				true);
															}
														});
											}

											@Override
											public void onEnd(Void data) {
												thisActivity
														.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																getActivity()
																		.setProgressBarIndeterminateVisibility(
																				false);
																refresh();
															}
														});
											}
										});
							}
						});
				break;
			case R.id.ready:
				// The target status comes from the controller's nextStatusForSend for this
				// document.
				thisActivity.changeDocState(d,
						MTController.getInst().nextStatusForSend(d));
				break;
			case R.id.cancel_receive:
				// Returning to NEW makes the document editable and deletable again in the context
				// menu.
				thisActivity.changeDocState(d, MTDocument.STATUS.NEW);
				break;
			case R.id.journal:
				DocumentJournalActivity.start(thisActivity, d.getGuid());
				break;
			case R.id.showOnMap:
                // Both the geo point and the query point of the map URI are built from the
                // document's stored latitude and longitude.
                String addressLatitude = String.valueOf(d.getLatitude());
                String addressLongitude = String.valueOf(d.getLongitude());
                String userLatitude = String.valueOf(d.getLatitude());
                String userLongitude = String.valueOf(d.getLongitude());
                Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("geo:"
                                + addressLatitude + "," + addressLongitude
                                + "?q="
                                + userLatitude + "," + userLongitude
                                + ""));
                startActivity(geoIntent);
                break;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is owned by this fragment, so it is closed when the fragment is destroyed.
		cursor.close();
	}

	/**
	 * Builds a left join so documents without an inbox entry still appear, with null status icon
	 * and color; the outlet id is bound as the single parameter rather than concatenated into the
	 * SQL.
	 */
	private void createNewCursor() {
		StringBuilder sb = new StringBuilder();
		sb.append("select d.*,ie.statusIcon, ie.statusTextColor from ")
				.append(Document.class.getSimpleName()).append(" d left join ")
				.append(InboxEntry.class.getSimpleName())
				.append(" ie on d.guid=ie.documentId ")
				.append(" where d.retailId=?");

		switch (sortOrder) {
		case DATE:
			sb.append(" order by date desc");
			break;
		case TYPE_N_DATE:
			// Type order is by the datatype column descending, then newest first within each type.
			sb.append(" order by datatype desc, date desc");
			break;
		case STATUS_N_DATE:
			// Status order sorts by document status ascending, then by inbox status icon, then
			// newest first.
			sb.append(" order by d.status asc, ie.statusIcon, d.date desc");
			break;
		}
		cursor = MT.db().rawQuery(sb.toString(),
				new String[] { retail.getRetailId() });
		adapter.changeCursor(cursor);
	}

	/**
	 * Runs a new query in the current sort order and then asks the adapter to reload.
	 */
	public void refresh() {
		createNewCursor();
		adapter.reload();
	}
}
