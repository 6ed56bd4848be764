/*
 * Lists saved documents on a two-tab pager, with DocFilterFragment as the first tab and
 * DocListFragment as the second, and runs per-document actions from the list's context menu. The
 * list fragment registers itself and its adapter through setFragment and setAdapter. Each context
 * handler then takes the row position from the menu info and looks the document up in that
 * adapter. Filter values (document type and period) are kept here and applied by asking the
 * fragment to rebuild its cursor. Status changes, deletion and cancellation go through the
 * MTController singleton, whose progress callbacks toggle the indeterminate progress indicator on
 * the UI thread.
 */
package com.brilario.mt.activity.documentslist;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TabHost;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnContextItemSelected;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.android.fragment.TabsAdapter;
import com.brilario.mt.activity.DocInfoFragment;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.DocumentJournalActivity;
import com.brilario.mt.activity.LineDocsPreviewActivity;
import com.brilario.mt.activity.PreviewActivity;
import com.brilario.mt.activity.RetailProfileActivity;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.activity.TaskActivity;
import com.brilario.mt.activity.checklist.CheckListActivity;
import com.brilario.mt.activity.incass.IncassOrderActivity;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.activity.returns.ReturnActivity;
import com.brilario.mt.adapter.DocListAdapter;
import com.brilario.mt.controller.IncassReportController;
import com.brilario.mt.controller.IncassReportsListController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.NotValidDocumentForSendException;
import com.brilario.mt.controller.ObjectNotFondException;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTDocument.DOCTYPE;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.IncassOrderToReport;
import com.brilario.mt.entity.Retail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The options menu, context menu and layout are declared here instead of being inflated in code;
 * the layout must contain the tabhost and pager ids bound below.
 */
@ContentView(optionsMenu = R.menu.document_list_options, contextMenu = R.menu.document_list_context, content = R.layout.fragments_tab_pager)
public class DocumentsListActivity extends BaseFragmentActivity implements
		DocListFragment.onEditDocument {

	@BindView(android.R.id.tabhost)
	TabHost mTabHost;

	@BindView(R.id.pager)
	ViewPager mViewPager;

	TabsAdapter mTabsAdapter;

	/**
	 * Null means no type filter; setDocType stores null when it is given -1.
	 */
	private Integer docType;
	/**
	 * Null start and end mean no period restriction, which is what NO_PERIOD sets.
	 */
	private Date periodStart;
	private Date periodEnd;
	/**
	 * Read from the saved state in onCreate; when it is true, both tabs are told they are being
	 * restored.
	 */
	private final String swapKey = "fromSwap";
	private final String restoringKey = "restoring";
	/**
	 * Set by the list fragment through setFragment and used to rebuild its cursor whenever a
	 * filter changes.
	 */
	private DocListFragment listF;

	/**
	 * Stays null until the list fragment calls setAdapter; every context-menu handler below reads
	 * documents from it by row position.
	 */
	protected DocListAdapter listAdapter;

	/**
	 * FLAG_ACTIVITY_NEW_TASK is what allows a Context that is not an Activity to start this
	 * screen.
	 */
	public static void start(Context context) {
		final Intent intent = new Intent(context, DocumentsListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// TabHost.setup must run before any tab spec is added through the TabsAdapter.
		mTabHost.setup();

		Bundle b = new Bundle();

		// A fresh start and a restore without the swap flag both produce false, so the fragments
		// always find the key in their arguments.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean(swapKey)) {
			b.putBoolean(restoringKey, true);
		} else {
			b.putBoolean(restoringKey, false);
		}

		// Both fragments get the same argument bundle, so they agree on whether this is a restore.
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		mTabsAdapter.addTab(
				mTabHost.newTabSpec("filter").setIndicator(
						getString(R.string.filter)), DocFilterFragment.class, b);
		mTabsAdapter.addTab(
				mTabHost.newTabSpec("list").setIndicator(
						getString(R.string.documents_list)),
				DocListFragment.class, b);

		// Index 1 is the list tab, so the screen opens on the document list and not on the filter.
		mViewPager.setCurrentItem(1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Only list views get the document menu; the cast below depends on the menu info coming
		// from an AdapterView.
		if (v instanceof ListView) {
			super.onCreateContextMenu(menu, v, menuInfo);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			Document document = listAdapter.getDocumentAtPos(info.position);
			STATUS status = getStatus(document);
			DOCTYPE type = getType(document);
			// Visibility follows status and type. For example, a RECEIVED, not cancelled ORDER
			// hides edit, delete and ready, and shows new_from_given and cancel_document, plus
			// journal when it has a guid.
			menu.findItem(R.id.edit).setVisible(status == STATUS.NEW);
			menu.findItem(R.id.new_from_given).setVisible(
					type == DOCTYPE.ORDER);
			menu.findItem(R.id.delete).setVisible(status == STATUS.NEW);
			// Both incass types are excluded from ready even while NEW.
			menu.findItem(R.id.ready).setVisible(
					status == STATUS.NEW
							&& getType(document) != DOCTYPE.INCASSORD
							&& getType(document) != DOCTYPE.INCASSRPT);
			menu.findItem(R.id.cancel_receive).setVisible(
					!document.isCancelled()
							&& (status == STATUS.FOR_SEND || status == STATUS.ACQUIRE_LOCATION));
			menu.findItem(R.id.cancel_document)
					.setVisible(
							!document.isCancelled()
									&& status == STATUS.RECEIVED
									&& (type == DOCTYPE.ORDER
											|| type == DOCTYPE.RETURN || type == DOCTYPE.INCASSORD));
			menu.findItem(R.id.journal).setVisible(
					document.getGuid() != null && status == STATUS.RECEIVED);
			menu.findItem(R.id.showOnMap).setVisible(
					document.getLocationProvider() != null);

			StringBuilder title = new StringBuilder();
			// Builds the header as a type prefix, then the guid or the no_number text, then
			// from_date and the date in dd.MM.yyyy form. A PROFILE also renames the edit item to
			// enter_changes.
			switch (type) {
			case ORDER:
				title.append(getString(R.string.order_num));
				break;
			case CHECKLIST:
				title.append(getString(R.string.checklist_num));
				break;
			case PROFILE:
				title.append(getString(R.string.profile_num));
				menu.findItem(R.id.edit).setTitle(
						getString(R.string.enter_changes));
				break;
			case RETURN:
				title.append(getString(R.string.return_num));
				break;
			case TASK_REPORT:
				title.append(getString(R.string.task_report_num));
				break;
			case INCASSORD:
				title.append(getString(R.string.incass_order_num));
				break;
			case INCASSRPT:
				title.append(getString(R.string.incass_report_num));
			default:
				break;
			}
			title.append(document.getGuid() != null ? document.getGuid()
					: getString(R.string.no_number)).append(' ')
					.append(getString(R.string.from_date)).append(' ')
					.append(new SimpleDateFormat("dd.MM.yyyy").format(document.getDate()));
			menu.setHeaderTitle(title);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only the send item stays visible on this screen; all creation entries and stocks are
		// hidden.
		menu.findItem(R.id.new_order).setVisible(false);
		menu.findItem(R.id.new_return).setVisible(false);
		menu.findItem(R.id.stocks).setVisible(false);
		menu.findItem(R.id.new_check_list).setVisible(false);
		menu.findItem(R.id.send_orders).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The delete listener is registered only while the activity is resumed; onPause removes
		// it, so deletions made while paused do not reach it.
		MTController.getInst().addListener(this.deleteListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MTController.getInst().removeListener(this.deleteListener);
	}

    @OnOptionsItemSelected(R.id.send_orders)
	public void onSendOrders(MenuItem menuItem) {
		// The cancel handler opens the sync screen with these same arguments.
		SyncActivity.start(this, 1, false, false);
	}

	@OnContextItemSelected(R.id.edit)
	public void onEdit(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		startEditor(listAdapter.getDocumentAtPos(info.position));
	}

	@OnContextItemSelected(R.id.new_from_given)
	public void onNewFromGiven(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		Document document = listAdapter.getDocumentAtPos(info.position);
		final DOCTYPE type = getType(document);

		if (type == DOCTYPE.ORDER) {
			// A new order is built from the old one only if its retail record can still be found.
			if( MT.pm().find(Retail.class, document.getRetailId())!=null){
				OrderActivity.newFromGiven(this, document, 0);				
			}else{
				showAlert(R.string.can_not_create_for_broken_retail);				
			}
			
		} else {
			showAlert("not supported this");
		}
	}

	@OnContextItemSelected(R.id.showOnMap)
	public void onShowOnMap(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		Document document = listAdapter.getDocumentAtPos(info.position);

		// retailAdres holds the latitude and retailName the longitude. For latitude 10.5 and
		// longitude 20.25 the URI is geo:10.5,20.25?q=10.5,20.25, which is passed to whatever app
		// handles ACTION_VIEW.
		String retailAdres = String.valueOf(document.getLatitude());
		String retailName = String.valueOf(document.getLongitude());

		String uriBegin = "geo:" + retailAdres + "," + retailName;
		String query = retailAdres + "," + retailName;
		String encodedQuery = (query);
		String uriString = uriBegin + "?q=" + encodedQuery;

		Uri uri = Uri.parse(uriString);

		Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);

		startActivity(mapIntent);
	}

    @OnContextItemSelected(R.id.delete)
	public void onDelete(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// The document is read before the dialog opens and captured as final, so the confirm
		// callback deletes that row's document.
		final Document d = listAdapter.getDocumentAtPos(info.position);
		showYesNoDialog(R.string.sure_delete_order_question,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Progress callbacks are posted with runOnUiThread, so the indicator
						// changes on the UI thread whichever thread delivers them.
						MTController.getInst().deleteDocument(d,
								new SimpleProgressListener<Void>() {
									@Override
									public void onStart(Void result) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												setProgressBarIndeterminateVisibility(true);
											}
										});
									}

									@Override
									public void onEnd(Void result) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												setProgressBarIndeterminateVisibility(false);
											}
										});

									}
								});
					}
				});
	}

    @OnContextItemSelected(R.id.preview)
	public void onPreview(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		Document document = listAdapter.getDocumentAtPos(info.position);
		PreviewActivity.show(this, document.getDocumentId());
	}

    @OnContextItemSelected(R.id.ready)
	public void onDocumentReady(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		Document d = listAdapter.getDocumentAtPos(info.position, true);
		// The controller picks the next status from the document itself, and changeDocState saves
		// it.
		changeDocState(item, MTController.getInst().nextStatusForSend(d));
	}

    @OnContextItemSelected(R.id.cancel_receive)
	public void onDocumentCancelReceive(MenuItem item) {
		// Returns a document to NEW; the menu offers this only for FOR_SEND or ACQUIRE_LOCATION
		// documents that are not cancelled.
		changeDocState(item, STATUS.NEW);
	}

    @OnContextItemSelected(R.id.cancel_document)
	public void onCancelDocument(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		final Document document = listAdapter.getDocumentAtPos(info.position,
				true);
		showYesNoDialog(R.string.cancel_document_warning,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						boolean isDocumentCanceled = true;

						// an incass order already closed by a report cannot be cancelled
						if (document.getDatatype() == DOCTYPE.INCASSORD
								.ordinal()) {

							// Any IncassOrderToReport row whose incassOrderGuid matches this
							// order's guid blocks the cancellation.
							if (!MT.pm().query(IncassOrderToReport.class)
									.whereEqual("incassOrderGuid",
											document.getGuid()).list().isEmpty()) {
								isDocumentCanceled = false;
							}

						}

						if (isDocumentCanceled) {
							MTController.getInst().cancelDocument(
									document,
									new SimpleProgressListener<Void>() {
										@Override
										public void onStart(Void value) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													setProgressBarIndeterminateVisibility(true);
												}
											});
										}

										@Override
										public void onEnd(Void value) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													setProgressBarIndeterminateVisibility(false);
													// After a successful cancellation the sync screen
													// opens with the same arguments as the send_orders
													// option.
													SyncActivity.start(
															DocumentsListActivity.this,
															1, false, false);
												}
											});
										}
									});
						} else {
							showAlert("Документ не может быть отменен, так как он уже закрыт отчетом об инкассации");
						}
					}
				});
	}

    @OnContextItemSelected(R.id.journal)
	public void onJournal(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		DocumentJournalActivity.start(this,
				listAdapter.getDocumentAtPos(info.position).getGuid());
	}

	/**
	 * The new status is written onto the adapter's document before the save starts. The controller
	 * then persists it and reports through the listener.
	 */
	private void changeDocState(final MenuItem item, final STATUS newState) {
		AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		final Document d = listAdapter.getDocumentAtPos(info.position, true);
		d.setStatus(newState.ordinal());

		MTController.getInst().saveDocumentStatus(d,
				new SimpleProgressListener<Void>() {
					@Override
					public void onStart(Void result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setProgressBarIndeterminateVisibility(true);
							}
						});
					}

					@Override
					public void onEnd(Void result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setProgressBarIndeterminateVisibility(false);
							}
						});

					}

					@Override
					public void onException(Void result, Throwable e) {
						// NotValidDocumentForSendException shows the debt warning; any other error
						// goes to the base listener's handling. Both paths then hide the progress
						// indicator.
						if (e instanceof NotValidDocumentForSendException) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showAlert(R.string.debt_warning_message);
								}
							});

						} else {
							super.onException(result, e);
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								setProgressBarIndeterminateVisibility(false);
							}
						});
					}
				});
	}

	/**
	 * A preview opened by startEditor answers with the document id, as on the retail card:
	 * RC_DOC_STATE_CHANGED opens that document in its editor, RC_NEW_FROM_GIVEN starts a new
	 * order built from it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 0 && intent != null && intent.hasExtra("docId")) {
			// A missing extra defaults to 0L; when no document is found the result is ignored.
			Document doc = MT.pm().find(Document.class, intent.getLongExtra("docId", 0L));
			if (doc == null) return;
			if (resultCode == DocInfoFragment.RC_DOC_STATE_CHANGED) {
				startEditor(doc);
			} else if (resultCode == DocInfoFragment.RC_NEW_FROM_GIVEN) {
				OrderActivity.newFromGiven(this, doc, 0);
			}
		}
	}

	@Override
	public void startEditor(Document document) {
		try {
			// Documents that are no longer NEW open read-only. ORDER and STOCK go to the line
			// preview and every other type goes to the plain preview; nothing opens when the
			// platform reports a test monkey.
			if (getStatus(document) != STATUS.NEW) {
				boolean isMonkey = false;
				try {
					isMonkey = ActivityManager.isUserAMonkey();
				} catch (Throwable t) {
					// treated as a regular user
				}
				if (!isMonkey) {
					if ((getType(document).equals(DOCTYPE.ORDER))
							|| (getType(document).equals(DOCTYPE.STOCK))) {
						LineDocsPreviewActivity.show(this,
								document.getDocumentId());
					} else {
						PreviewActivity.show(this, document.getDocumentId());
					}
				}
			} else {
				// NEW documents open their editor by type with request code 0. TASK_REPORT opens
				// its task by task and retail id, and INCASSRPT only shows a hint because it is
				// edited elsewhere.
				switch (getType(document)) {
				case ORDER:
					OrderActivity.editDocument(this, document, 0, false);
					break;
				case CHECKLIST:
					CheckListActivity.editDocument(this,
							document.getDocumentId(), 0);
					break;
				case PROFILE:
					RetailProfileActivity.edit(this, document.getDocumentId(),
							0);
					break;
				case RETURN:
					ReturnActivity.editDocument(this, document.getDocumentId(),
							0);
					break;
				case TASK_REPORT:
					TaskActivity.viewTask(this, document.getTaskId(),
							document.getRetailId());
					break;
				case INCASSORD:
					IncassOrderActivity.loadDocument(this,
							document.getDocumentId(), 0);
					break;


				case INCASSRPT:
					runOnUiThread(new Runnable() {
						public void run() {
							showAlert("Чтобы отредактировать отчет об инкассации, перейдите в раздел Инкассация главного меню приложения и выберите этот отчет");
						}

					});

					break;
				case STOCK:
					OrderActivity.editDocument(this, document, 0, false);

					break;
				default:
					break;
				}
			}
		} catch (ObjectNotFondException e1) {
			// An ObjectNotFondException from any of the calls above is passed to the shared
			// exception handler, so no screen opens.
			ActivityExceptionHandler.handleException(e1);
		}
	}

	@Override
	public void setAdapter(DocListAdapter adapter) {
		this.listAdapter = adapter;
	}

	@Override
	public void setFragment(DocListFragment docListFragment) {
		this.listF = docListFragment;
	}

	private STATUS getStatus(final Document document) {
		// The stored status is an enum ordinal; a value outside STATUS's range throws
		// ArrayIndexOutOfBoundsException, and the same holds for DOCTYPE in getType.
		return STATUS.values()[document.getStatus()];
	}

	private DOCTYPE getType(final Document document) {
		return DOCTYPE.values()[document.getDatatype()];
	}

	public Integer getDocType() {
		return docType;
	}

	public Date getPeriodStart() {
		return periodStart;
	}

	public Date getPeriodEnd() {
		return periodEnd;
	}

	public void setDocType(Integer docType) {
		// Valid input runs from -1 to the last DOCTYPE ordinal. The check reports out-of-range
		// values to the exception handler and does not return, so execution goes on to the
		// assignment.
		if (docType < -1 || docType > DOCTYPE.values().length - 1) {
			ActivityExceptionHandler.handleException(new Exception(
					"No doc with this type"));
		}
		if (docType == -1) {
			this.docType = null;
		} else {
			this.docType = docType;
		}

		// The cursor is rebuilt only after the list fragment has registered its adapter; before
		// that, the new value is just stored.
		if (listAdapter != null)
			listF.createNewCursor();

		// Picking a type switches the pager back to the list tab.
		mViewPager.setCurrentItem(1);
	}

	public void setPeriodStart(Date periodStart) {
		this.periodStart = periodStart;
	}

	public void setPeriodEnd(Date periodEnd) {
		this.periodEnd = periodEnd;
	}

	/**
	 * Sets both bounds before one cursor rebuild, so the list never queries with half a period.
	 */
	private void setPeriod(Date start, Date end) {
		setPeriodStart(start);
		setPeriodEnd(end);
		if (listAdapter != null)
			listF.createNewCursor();
	}

	/**
	 * The period choices offered by setPeriodState; CUSTOM keeps whatever bounds were set
	 * directly.
	 */
	protected enum PERIOD_STATE {
		NO_PERIOD, TODAY, YESTERDAY, WEEK, MONTH, CUSTOM
	}

	/**
	 * Sets hour, minute, second and millisecond to their actual minimum or maximum, which gives
	 * 00:00:00.000 or 23:59:59.999 on the calendar's current date.
	 */
	private static void setDayBound(Calendar calendar, boolean max) {
		for (int field : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE,
				Calendar.SECOND, Calendar.MILLISECOND }) {
			calendar.set(field, max ? calendar.getActualMaximum(field)
					: calendar.getActualMinimum(field));
		}
	}

	/**
	 * Weeks start on Monday. Each bound covers the whole day, so the TODAY range is 00:00:00.000
	 * to 23:59:59.999.
	 */
	public void setPeriodState(PERIOD_STATE state) {
		Calendar calendar = GregorianCalendar.getInstance(new Locale("RU"));
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setTime(new Date());
		switch (state) {
		case NO_PERIOD:
			setPeriod(null, null);
			break;
		case TODAY: {
			setDayBound(calendar, false);
			Date start = calendar.getTime();
			setDayBound(calendar, true);
			Date end = calendar.getTime();
			setPeriod(start, end);
		}
			break;
		case YESTERDAY: {
			// Adding -1 to DAY_OF_WEEK moves the date back one calendar day and crosses month
			// boundaries, so the 1st of a month becomes the last day of the previous month.
			calendar.add(Calendar.DAY_OF_WEEK, -1);
			setDayBound(calendar, false);
			Date start = calendar.getTime();
			setDayBound(calendar, true);
			Date end = calendar.getTime();
			setPeriod(start, end);
		}
			break;
		case WEEK: {
			// With Monday as the first day, setting MONDAY and then SUNDAY stays within the
			// current week. A Wednesday gives the Monday before it through the Sunday after it.
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			setDayBound(calendar, false);
			Date start = calendar.getTime();
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			setDayBound(calendar, true);
			Date end = calendar.getTime();
			setPeriod(start, end);
		}
			break;
		case MONTH: {
			// Runs from day 1 to the month's actual last day, so February in a non-leap year ends
			// on the 28th at 23:59:59.999.
			calendar.set(Calendar.DAY_OF_MONTH,
					calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
			setDayBound(calendar, false);
			Date start = calendar.getTime();
			calendar.set(Calendar.DAY_OF_MONTH,
					calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			setDayBound(calendar, true);
			Date end = calendar.getTime();
			setPeriod(start, end);
		}
			break;
		case CUSTOM:
			// Reapplies the stored bounds unchanged, so only the list refreshes.
			setPeriod(getPeriodStart(), getPeriodEnd());
			break;
		default:
			break;
		}

	}

	/**
	 * When the deleted document is an INCASSRPT, its closing entities and its balance item, both
	 * keyed by the document id, are cleared through the incass controllers; other types are
	 * ignored.
	 */
	MTListener deleteListener = new MTListener() {

		@Override
		public void onDocumentDeleted(Document document) {
			if (document.getDatatype() == MTDocument.DOCTYPE.INCASSRPT
					.ordinal()) {
				IncassReportController.getInstance().cleanClosingEntities(
						document.getDocumentId());
				IncassReportsListController.getInstance().deleteBalanceItem(
						document.getDocumentId());
			}
		};
	};

}
