/*
 * Runs the screen for one collection report, a document recording a check with a number, date,
 * positive sum and chosen legal person, and the orders that check closes. Static launchers start
 * it either blank or for a stored document id, with a flag that blocks editing while unsent
 * documents exist. After creation the shared controller loads or creates the document and, in its
 * completion callback, header widgets are filled from it and wired so that every edit writes
 * straight back to the controller. Before the document is marked ready, the base class's hooks
 * validate the fields and then ask the controller to close the covered orders.
 */
package com.brilario.mt.activity.incass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.brilario.android.activity.BasePhotoActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.ext.NoCursorEditText;
import com.brilario.mt.Const;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.BaseDocumentController;
import com.brilario.mt.controller.IncassReportController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class IncassReportActivity extends BasePhotoActivity {

    /**
     * Request code callers may pass to the launchers; it is public and not final, so code
     * elsewhere could change it.
     */
    public static int INCASS_REPORT_ACTIVITY_REQ_CODE = 80;
    Long docId;
    Button previewClosedOrdersButton;
    TextView checkDate;
    EditText checkNumTextView;
    TextView legalPerson;
    NoCursorEditText checkSumTextView;
    /**
     * All reads and writes of the document go through this controller; widgets keep no copy of
     * their own except the text validated by fieldsAreValid.
     */
    private final IncassReportController controller = IncassReportController.getInstance();
    /**
     * Stays true only when the caller reported unsent documents; it then blocks both the load and
     * the editing wiring in postOnCreate.
     */
    private Boolean hasNonReceived;
    /**
     * Hidden in the header until a legal person is chosen, then shows the unclosed sum from the
     * last report plus the configured currency.
     */
    private TextView incassWithOverpaymentTextView;

    public static void newDocument(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, IncassReportActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void loadDocument(Activity activity, Long id, int requestCode, boolean hasNonReceived) {
        Intent intent = new Intent(activity, IncassReportActivity.class);
        intent.putExtra("docId", id);
        intent.putExtra("hasNonReceived", hasNonReceived);
        activity.startActivityForResult(intent, requestCode);
    }

     /**
      * Tells the base photo activity to use the larger list item photo size.
      */
     protected boolean isSmallListItemPhotoSize() {
        return false;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one alert shows at a
     * time.
     */
    protected boolean fieldsAreValid() {
        if(mAdapter.getCount() == 0) {
            showAlert(R.string.empty_list_incass_report_message);
            return false;
        }
        if (!controller.isLegalPersonChosen()) {
            showAlert(R.string.choose_legal_person);
            return false;
        }
        if (!controller.isHaveDocsForClose()) {
            showAlert("Этот документ ничего не закрывает");
            return false;
        }
        // An empty sum field leaves this at 0, so it fails the positive check below rather than
        // the parse check.
        Float checkSum = 0f;

        // The text is parsed here instead of read from the controller, so the check covers exactly
        // what is on screen; for example "abc" gives the wrong-characters alert, while "0" or "-5"
        // parse and then fail the positive check.
        if (!checkSumTextView.getText().toString().equals("")) {
            try {
                checkSum = Float.parseFloat(checkSumTextView.getText().toString());
            } catch (NumberFormatException e) {
                showAlert(getString(R.string.check_sum_wrong_chars));
                return false;
            }
        }
        // Number and date are only tested for being non-empty; their format is not checked.
        if (checkNumTextView.getText().toString().equals("") || checkDate.getText().toString().equals("")) {
            showAlert(R.string.please_fill_fields);
            return false;
        }
        if (checkSum <= 0f) {
            showAlert(R.string.check_sum_must_be_positive);
            return false;
        }
        return true;
    }

    /**
     * Runs after validation passes, just before the document is set ready.
     */
    protected void beforeSetReadyActions() {
        controller.closeOrders();

    }

    protected String title() {
        return getString(R.string.incass_report);
    }

    protected View inflateHeaderView() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent; the base class is left to attach the returned header view.
        View headerView = inflater.inflate(R.layout.incass_report_header, null);
        checkSumTextView = (NoCursorEditText) headerView.findViewById(R.id.closed_sum);
        previewClosedOrdersButton = (Button) headerView.findViewById(R.id.preview_closed_incass_orders);
        checkDate = (TextView) headerView.findViewById(R.id.check_date);
        checkNumTextView = (EditText) headerView.findViewById(R.id.check_num);
        legalPerson = (TextView) headerView.findViewById(R.id.legalPerson);
        incassWithOverpaymentTextView = (TextView) headerView.findViewById(R.id.incass_with_overpayment);
        // Kept hidden until postOnCreate finds a chosen legal person or the user picks one.
        incassWithOverpaymentTextView.setVisibility(View.GONE);
        return headerView;
    }

    protected BaseDocumentController getController() {
        return controller;
    }

    /**
     * Restored instance state takes priority over the launch intent, so a recreated screen keeps
     * the document it had.
     */
    protected void preOnCreate(Bundle savedInstanceState) {
        emptyView.setText(R.string.empty_list_incass_report_message);
        // A null id means postOnCreate will create a new document.
        docId = null;
        if (savedInstanceState != null && savedInstanceState.get("docId") != null) {
            docId = (Long)savedInstanceState.get("docId");
        }else {
            if (getIntent().getExtras() != null)
                docId = (Long) getIntent().getExtras().get("docId");
        }
        hasNonReceived = false;
        if (savedInstanceState != null && savedInstanceState.get("hasNonReceived") != null) {
            hasNonReceived = (Boolean)savedInstanceState.get("hasNonReceived");
        }else {
            if (getIntent().getExtras() != null)
                hasNonReceived = (Boolean) getIntent().getExtras().get("hasNonReceived");
        }
        // Blocking dialog: it cannot be cancelled and its only button finishes the activity.
        if(hasNonReceived) {
            try {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setMessage("Имеются неотправленные документы, сначала отправьте их на сервер")
                        .setCancelable(false)
                        .setPositiveButton("Закрыть",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Throwable e) {
                Log.e("MTAPP", e.getMessage(), e);
            }
        }
    }

    protected void postOnCreate(Bundle savedInstanceState) {
        // The callback below fills and wires the header only after the controller has finished
        // creating or loading the document.
        SimpleProgressListener o = new SimpleProgressListener<Void>() {
            public void onEnd(Void aVoid) {
                // Widget updates are posted to the main thread whatever thread calls onEnd.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // An empty date shows as an empty label, which fieldsAreValid then
                        // rejects.
                        checkDate.setText(controller.getCheckDate()!=null? Const.MT_DATE_FORMAT.format(controller.getCheckDate()) : "");
                        final Calendar gc;
                        // The picker always opens on today's date, not on the stored check date.
                        gc = Calendar.getInstance();
                        Date currentDate = new Date();
                        gc.setTime(currentDate);
                        checkDate.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                DatePickerDialog dialog = new DatePickerDialog(IncassReportActivity.this,
                                        new DatePickerDialog.OnDateSetListener() {
                                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                                // DatePicker months are zero-based, as
                                                // GregorianCalendar expects, so values pass through
                                                // unchanged; for example year 2020, month 0, day 5
                                                // becomes 5 January.
                                                GregorianCalendar gregorianCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                                                String dateString = Const.MT_DATE_FORMAT.format(gregorianCalendar.getTime());
                                                checkDate.setText(dateString);
                                                controller.setCheckDate(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
                                            }
                                        },
                                        gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH));
                                dialog.show();
                            }
                        });

                        // Text is set before the watcher is added, so filling the field does not
                        // write back to the controller.
                        checkNumTextView.setText(controller.getCheckNum());
                        checkNumTextView.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                controller.setCheckNum(editable.toString());
                            }
                        });
                        // A null or zero sum shows as an empty field, so a new document starts
                        // blank instead of showing "0.0".
                        checkSumTextView.setText(controller.getCheckSum() != null && controller.getCheckSum() != 0f ? controller.getCheckSum().toString() : "");
                        checkSumTextView.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Unparseable text stores null; an alert shows only when the field
                                // is non-empty, so clearing the field is silent.
                                Float sum = null;
                                try {
                                    sum = Float.parseFloat(editable.toString());
                                } catch (NumberFormatException e) {
                                    if(!editable.toString().isEmpty()) showAlert(R.string.enter_sum);
                                }
                                controller.setCheckSum(sum);
                            }
                        });
                        // For a loaded document that already has a legal person, the incass data
                        // is recalculated and the overpayment label shown right away.
                        if(controller.isLegalPersonChosen()) {
                            controller.calculateIncassData();
                            legalPerson.setText(controller.getChosenLegalPersonName());
                            incassWithOverpaymentTextView.setVisibility(View.VISIBLE);
                            incassWithOverpaymentTextView.setText(String.format(getText(R.string.incass_sum_including_overpayment).toString(), controller.getLastReportUnclosedSum())+" " + MT.config().getValue("currency"));
                        }
                        legalPerson.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int i = 0;
                                // Maps each list position to a legal person code, because the
                                // dialog only reports the position that was tapped.
                                final SparseArray<String> legalPersonCodes = new SparseArray<String>();
                                final List<String> legalPersonNames = new ArrayList<String>();
                                for (IncassReportController.LegalPersonSimple ls: controller.getLegalPersons()) {
                                    legalPersonCodes.put(i, ls.getCode());
                                    // The shown name has the code appended so entries with the
                                    // same name can be told apart.
                                    legalPersonNames.add(ls.getName() + ", id: "+ ls.getCode());
                                    i++;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(IncassReportActivity.this);
                                builder.setTitle(R.string.choose_legal_person);
                                builder.setItems(legalPersonNames.toArray(new CharSequence[legalPersonNames.size()]), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // This i is the tapped dialog position, shadowing the
                                        // outer counter; it indexes both the codes and the names
                                        // built above.
                                        controller.setLegalPerson(legalPersonCodes.get(i));
                                        legalPerson.setText(legalPersonNames.get(i));
                                        // The data is recalculated only after the new legal person
                                        // is set, so the label below reflects the new choice.
                                        controller.calculateIncassData();
                                        incassWithOverpaymentTextView.setText(String.format(getText(R.string.incass_sum_including_overpayment).toString(), controller.getLastReportUnclosedSum())+" " + MT.config().getValue("currency"));
                                        if(incassWithOverpaymentTextView.getVisibility() != View.VISIBLE) {
                                            incassWithOverpaymentTextView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                builder.setCancelable(true);
                                builder.show();
                            }
                        });

                        previewClosedOrdersButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Same preconditions as fieldsAreValid, in a different order, but
                                // here the sum is read from the controller instead of the field.
                                if (!controller.isLegalPersonChosen()) {
                                    showAlert(R.string.choose_legal_person);
                                } else if (controller.getCheckSum() == null || controller.getCheckSum() <= 0) {
                                    showAlert(getString(R.string.enter_check_sum));
                                } else {
                                    if (controller.isHaveDocsForClose()) {
                                        // The template string is passed to the controller, which
                                        // builds the list of orders that would be closed.
                                        String closedOrdersInfo = controller.getClosedOrdersInfo(getString(R.string.incass_report_item_template));
                                        showAlert(getString(R.string.next_docs_will_be_closed) + closedOrdersInfo);
                                    } else {
                                        showAlert(R.string.report_is_not_closing_orders);
                                    }
                                }
                            }
                        });
                        // The list is reloaded only after the controller has finished loading, so
                        // the adapter shows the document's current rows.
                        mAdapter.reload();
                        if(controller.isOrderResetDone()) {
                            showAlert(getString(R.string.incass_report_orders_are_clear));
                        }
                    }
                });
            }
        };
        // When unsent documents exist and an id was given, neither call runs, so the callback
        // never fires and the header stays unwired behind the blocking dialog.
        if (docId == null) {
            controller.newDocument(o);
        } else if(!hasNonReceived) {
            controller.loadDocument(docId, o);
        }
    }
}
