/*
 * Shows incass reports from a cursor-backed list, a line about not-yet-sent incass orders, and a
 * per-legal-person balance list with a total. onCreate wires both adapters. onResume calls
 * reloadIncassData and registers two MTController listeners, which onPause removes again; both
 * listeners rerun reloadIncassData on the UI thread. Context-menu handlers act on the report at
 * the pressed position: status changes go through changeDocState, and deletions through
 * MTController, whose deleted callback cleans related data. BalanceListAdapter.reload rebuilds its
 * rows and total from the controller, and a data set observer then copies the total into its text
 * view.
 */
package com.brilario.mt.activity.incass;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnContextItemSelected;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.Util;
import com.brilario.mt.activity.DocumentJournalActivity;
import com.brilario.mt.activity.PreviewActivity;
import com.brilario.mt.adapter.DocListAdapter;
import com.brilario.mt.adapter.ReloadableAdapter;
import com.brilario.mt.controller.IncassReportController;
import com.brilario.mt.controller.IncassReportsListController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.entity.Document;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@ContentView(
    content = R.layout.incass_reports_list,
    contextMenu = R.menu.document_list_context,
    optionsMenu = R.menu.action_bar_create
)
public class IncassReportsListActivity extends BaseActivity {
    @BindView(R.id.reports_list)
    ListView reportsList;
    @BindView(R.id.potential_incass_sum)
    TextView potentialIncassSum;
    @BindView(R.id.balanceList)
    ListView balanceList;
    @BindView(R.id.incass_with_overpayment_total)
    TextView incassWithOverpaymentTotalTV;
    /**
     * Holds the cursor most recently handed to docAdapter. reloadIncassData replaces it on every
     * reload, and onDestroy closes whichever one is current.
     */
    Cursor cursorIncassSum;
    /**
     * Read once per reload and closed in the same call; it is never kept across reloads.
     */
    Cursor cursorPotentialSum;
    /**
     * A shared singleton; every query and check in this screen goes through it.
     */
    IncassReportsListController controller = IncassReportsListController.getInstance();
    DocListAdapter docAdapter;
    BalanceListAdapter balanceListAdapter;

    public static void start(Activity app) {
        app.startActivity(new Intent(app, IncassReportsListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cursorIncassSum is still null here, so the adapter starts without data until onResume
        // calls reloadIncassData.
        docAdapter = new DocListAdapter(this, cursorIncassSum);
        reportsList.setAdapter(docAdapter);
        reportsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                startEditor(docAdapter.getDocumentAtPos(position));
            }
        });
        // Long presses on the report list open onCreateContextMenu; the balance list is not
        // registered here.
        registerForContextMenu(reportsList);
        balanceListAdapter = new BalanceListAdapter();
        balanceList.setAdapter(balanceListAdapter);
        // Fires whenever BalanceListAdapter.reload calls notifyDataSetChanged. reload assigns
        // total before that call, so getTotal is never null inside this callback.
        balanceListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BalanceListItem total = balanceListAdapter.getTotal();
                        incassWithOverpaymentTotalTV.setText(MT.DECIMAL_CURRENCY_FORMAT.format(total.balance));
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume shows changes made in IncassReportActivity or elsewhere while
        // this screen was hidden.
        reloadIncassData();
        // The listeners stay registered only between onResume and onPause, so controller events
        // never trigger reloads while the activity is paused.
        MTController.getInst().addListener(onChangeDocListener);
        MTController.getInst().addListener(deleteListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MTController.getInst().removeListener(onChangeDocListener);
        MTController.getInst().removeListener(deleteListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the last cursor assigned by reloadIncassData is closed here; it is null if no
        // reload has run.
        if (cursorIncassSum != null) {
            cursorIncassSum.close();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // reportsList is the list registered for context menus in this class, so the menu
        // describes the report at the pressed position.
        if (v instanceof ListView) {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Document doc = docAdapter.getDocumentAtPos(info.position);
            // The stored status is an ordinal into STATUS, matching changeDocState, which writes
            // newStatus.ordinal().
            STATUS status = STATUS.values()[doc.getStatus()];
            // Edit and delete appear only for NEW reports. Cancel-receive needs a report that is
            // not cancelled and is FOR_SEND or ACQUIRE_LOCATION. Journal needs a guid and RECEIVED
            // status, and map needs a location provider.
            menu.findItem(R.id.edit).setVisible(status == STATUS.NEW);
            menu.findItem(R.id.new_from_given).setVisible(false);
            menu.findItem(R.id.delete).setVisible(status == STATUS.NEW);
            menu.findItem(R.id.ready).setVisible(false);
            menu.findItem(R.id.cancel_receive).setVisible(!doc.isCancelled() && (status == STATUS.FOR_SEND || status == STATUS.ACQUIRE_LOCATION));
            menu.findItem(R.id.cancel_document).setVisible(false);
            menu.findItem(R.id.journal).setVisible(doc.getGuid() != null && status == STATUS.RECEIVED);
            menu.findItem(R.id.showOnMap).setVisible(doc.getLocationProvider() != null);
            StringBuilder builder = new StringBuilder();
            // The header reads as the report-number label, then the guid (or the no-number text),
            // then the from-date label and the date formatted as dd.MM.yyyy.
            builder.append(getString(R.string.incass_report_num)).append(doc.getGuid() != null ? doc.getGuid() : getString(R.string.no_number)).
                    append(' ').append(getString(R.string.from_date)).append(' ').append(new SimpleDateFormat("dd.MM.yyyy").format(doc.getDate()));
            menu.setHeaderTitle(builder);
        }
    }

    @OnContextItemSelected(R.id.edit)
    public void onEdit(MenuItem item) {
        // Behaves the same as tapping the row: NEW reports open in the editor, all others open in
        // preview.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        startEditor(docAdapter.getDocumentAtPos(info.position));
    }

    @OnContextItemSelected(R.id.showOnMap)
    public void onShowOnMap(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Document doc = docAdapter.getDocumentAtPos(info.position);
        // The same latitude and longitude go into both the map position and the query. For
        // example, 55.5 and 37.6 give geo:55.5,37.6?q=55.5,37.6.
        String starting = String.valueOf(doc.getLatitude());
        String ending = String.valueOf(doc.getLongitude());
        String name = String.valueOf(doc.getLatitude());
        String name2 = String.valueOf(doc.getLongitude());
        String url = "geo:" + starting + ',' + ending + "?q=" + name + ',' + name2;
        Intent showOnMap = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(showOnMap);
    }

    @OnContextItemSelected(R.id.preview)
    public void onPreview(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Document doc = docAdapter.getDocumentAtPos(info.position);
        PreviewActivity.show(this, doc.getDocumentId());
    }

    @OnContextItemSelected(R.id.ready)
    public void onDocumentReady(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // nextStatusForSend chooses the target status from the document; changeDocState then
        // fetches the document again and stores that status.
        Document doc = docAdapter.getDocumentAtPos(info.position, true);
        changeDocState(item, MTController.getInst().nextStatusForSend(doc));
    }

    @OnContextItemSelected(R.id.journal)
    public void onJournal(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Document doc = docAdapter.getDocumentAtPos(info.position);
        // The menu shows this item only when the guid is non-null, so the journal is always opened
        // with a real guid.
        DocumentJournalActivity.start(this, doc.getGuid());
    }

    /**
     * Sets the status on the document returned for the menu position and hands it to MTController
     * to save. The progress callbacks post to the UI thread, because the progress indicator is a
     * view and may only be changed there.
     */
    private void changeDocState(MenuItem item, STATUS newStatus) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Document doc = docAdapter.getDocumentAtPos(info.position, true);
        doc.setStatus(newStatus.ordinal());
        MTController.getInst().saveDocumentStatus(doc, new SimpleProgressListener<Void>() {
            @Override
            public void onStart(Void holder) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarIndeterminateVisibility(true);
                    }
                });
            }

            @Override
            public void onEnd(Void holder) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        });
    }

    @OnContextItemSelected(R.id.cancel_receive)
    public void onDocumentCancelReceive(MenuItem item) {
        // Returns the report to NEW. Under the context-menu rules, NEW reports can be edited and
        // deleted again.
        changeDocState(item, STATUS.NEW);
    }

    /**
     * Runs after a document is deleted. It first removes the closing entities and balance item
     * stored under that document id, then reloads the lists on the UI thread. The cleanup itself
     * runs on whatever thread delivers the callback.
     */
    MTListener deleteListener = new MTListener() {
        @Override
        public void onDocumentDeleted(Document doc) {
            IncassReportController.getInstance().cleanClosingEntities(doc.getDocumentId());
            IncassReportsListController.getInstance().deleteBalanceItem(doc.getDocumentId());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadIncassData();
                }
            });
        }
    };

    @OnContextItemSelected(R.id.delete)
    public void onDelete(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Document doc = docAdapter.getDocumentAtPos(info.position);
        // The document is captured as final before the dialog opens, so the confirmation deletes
        // the report that was pressed even if the list reloads in the meantime.
        showYesNoDialog(R.string.sure_delete_order_question, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MTController.getInst().deleteDocument(doc, new SimpleProgressListener<Void>() {
                    @Override
                    public void onStart(Void holder) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setProgressBarIndeterminateVisibility(true);
                            }
                        });
                    }

                    @Override
                    public void onEnd(Void holder) {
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

    /**
     * Any database change reported by MTController reloads both lists, which keeps the report list
     * and balances current after saves and status changes.
     */
    MTListener onChangeDocListener = new MTListener() {
        @Override
        public void onDbChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadIncassData();
                }
            });
        }
    };

    @OnOptionsItemSelected(R.id.create)
    public void newDoc(MenuItem item) {
        // The checks run in order and only the first failing one shows its alert. With no debt, or
        // with incass orders still unsent, the user is told to create incass orders; otherwise
        // every report must be sent before a new one may be created.
        if (controller.noDebt() || controller.hasNonSentOrders()) {
            showAlert(getString(R.string.you_must_create_incass_orders));
        } else if (!controller.allReportsSent()) {
            showAlert(getString(R.string.send_reports_to_server_before));
        } else {
            IncassReportActivity.newDocument(this, IncassReportActivity.INCASS_REPORT_ACTIVITY_REQ_CODE);
        }
    }

    public void startEditor(Document doc) {
        // Only NEW reports open in the editor, which also receives the unsent-orders flag; any
        // other status opens read-only in preview.
        if (doc.getStatus() == MTDocument.STATUS.NEW.ordinal()) {
            IncassReportActivity.loadDocument(this, doc.getDocumentId(), IncassReportActivity.INCASS_REPORT_ACTIVITY_REQ_CODE, controller.hasNonSentOrders());
        } else {
            PreviewActivity.show(this, doc.getDocumentId());
        }
    }

    private void reloadIncassData() {
        // Fetches a fresh report cursor and swaps it into docAdapter, then calls reload on the
        // adapter.
        cursorIncassSum = controller.getReportsListCursor();
        cursorPotentialSum = controller.notSentIncassOrdersInfoCursor();
        docAdapter.changeCursor(cursorIncassSum);
        docAdapter.reload();
        // The potential-sum cursor supplies column 0 as an int count and column 1 as a float
        // amount. Both go into the format string together with the configured currency value.
        potentialIncassSum.setText(String.format(getString(R.string.only_transmitted_incass_orders),
                cursorPotentialSum.getInt(0), cursorPotentialSum.getFloat(1), MT.config().getValue("currency")));
        cursorPotentialSum.close();
        // Reloads the balances last; its notifyDataSetChanged call also refreshes the total text
        // through the observer set up in onCreate.
        balanceListAdapter.reload();
    }

    /**
     * One balance row per legal person, keyed by legalPersonCode. The three-argument constructor
     * sets hasNonReceived to false and is how reload builds the running total.
     */
    private class BalanceListItem {
        String legalPersonCode;
        String legalPersonName;
        Float balance;
        Boolean hasNonReceived;

        public BalanceListItem(String legalPersonCode, String legalPersonName, Float balance, Boolean hasNonReceived) {
            this.legalPersonCode = legalPersonCode;
            this.legalPersonName = legalPersonName;
            this.balance = balance;
            this.hasNonReceived = hasNonReceived;
        }

        public BalanceListItem(String legalPersonCode, String legalPersonName, Float balance) {
            this(legalPersonCode, legalPersonName, balance, false);
        }
    }

    /**
     * Keeps an in-memory list that only reload rebuilds; item ids are simply positions.
     */
    class BalanceListAdapter extends BaseAdapter implements ReloadableAdapter {
        List<BalanceListItem> list = new ArrayList<BalanceListItem>();
        BalanceListItem total;

        public BalanceListItem getTotal() {
            return total;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, so every field below, including the click target and text
            // colours, is set again on each bind.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.incass_balance_item, viewGroup, false);
            }

            TextView legalPersonView = (TextView) view.findViewById(R.id.legal_person);
            TextView incassView = (TextView) view.findViewById(R.id.incass_with_overpayment);

            final BalanceListItem balanceListItem = (BalanceListItem) getItem(position);

            legalPersonView.setText(balanceListItem.legalPersonName);
            incassView.setText(MT.DECIMAL_CURRENCY_FORMAT.format(balanceListItem.balance));
            // A new listener is attached on each bind so that it captures the item now shown in
            // this row, not one from an earlier use of the view.
            view.findViewById(R.id.incass_details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreviewActivity.showIncassDetails(IncassReportsListActivity.this, balanceListItem.legalPersonCode);
                }
            });

            // Rows whose legal person has non-received items are shown in red. Other rows take the
            // theme's secondary text colour explicitly, so a recycled row that was red is reset.
            if (balanceListItem.hasNonReceived) {
                legalPersonView.setTextColor(Color.RED);
                incassView.setTextColor(Color.RED);
            } else {
                TypedValue value = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true);
                int color = value.data;
                legalPersonView.setTextColor(color);
                incassView.setTextColor(color);
            }

            return view;
        }

        @Override
        public void reload() {
            // Clears the rows and starts a fresh zero total, so repeated reloads never add
            // balances twice.
            list.clear();
            total = new BalanceListItem("", "", 0f);
            // Runs before getBalanceDataList, so the rows are read only after the migration step.
            controller.migrateData();
            // Each row is a list of code, name and balance in that order. hasNonReceived is asked
            // per code, and the total accumulates each balance through Util.normFloat and
            // Util.preciseFloatPlus.
            for (List<Object> item : controller.getBalanceDataList()) {
                list.add(new BalanceListItem((String) item.get(0), (String) item.get(1), (Float) item.get(2), controller.hasNonReceived((String) item.get(0))));
                total.balance = Util.preciseFloatPlus(total.balance, Util.normFloat((Float) item.get(2)));
            }
            // Refreshes the balance ListView and triggers the observer that writes the new total.
            notifyDataSetChanged();
        }
    }
}
