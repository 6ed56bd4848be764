/*
 * Drives an Android screen for creating or editing one cash-collection order: the reports gate,
 * loading the document, binding the form to the controller, validating it and showing live
 * location status. The static launchers start the screen only when every collection report has
 * been sent. preOnCreate picks the document id, and postOnCreate asks the shared controller to
 * create or load the document. When loading ends, the form widgets are filled from the controller
 * and wired so each edit writes straight back to it. fieldsAreValid gates the base activity's
 * ready step, and onResume/onPause attach a location listener that refreshes the status bar.
 */
package com.brilario.mt.activity.incass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilario.android.activity.BasePhotoActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.MessageDisplayer;
import com.brilario.android.ext.NoCursorEditText;
import com.brilario.mt.Const;
import com.brilario.mt.R;
import com.brilario.mt.controller.BaseDocumentController;
import com.brilario.mt.controller.IncassOrderController;
import com.brilario.mt.controller.IncassReportsListController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class IncassOrderActivity extends BasePhotoActivity{

	/**
	 * Singleton shared with the rest of the app; the widget listeners write into it on every edit,
	 * so the controller, not the widgets, holds the document's state.
	 */
	private IncassOrderController controller = IncassOrderController.getInstance();

	EditText attorneyNumEditText;
	TextView attorneyDatePicker;
	NoCursorEditText collectSumEditText;
	TextView legalPerson;
	
	/**
	 * Null means a new document is created for retailId; otherwise the existing document with this
	 * id is loaded.
	 */
	private Long docId;
	private String retailId;
	
	LinearLayout statusLayout;
	ImageView gpsIconImgV;
	TextView gpsStatusTextV;
	
	/**
	 * Passes only retailId, so preOnCreate leaves docId null and postOnCreate creates a new
	 * document. If any collection report is unsent, an alert is shown instead of starting the
	 * screen.
	 */
	public static void newDocument(Activity activity, String retailId, int requestCode) {
		Intent intent = new Intent(activity, IncassOrderActivity.class);
		intent.putExtra("retailId", retailId);
		if (IncassReportsListController.getInstance().allReportsSent()) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			MessageDisplayer.alertOnAlive(activity, 
					"Нельзя создать документ о приеме денег, так как есть незавершенные отчеты по инкассации!\n" +
					"Завершите и отправьте на сервер или удалите незавершенные отчеты по инкассации и повторите попытку.");
		}
	}
	
	/**
	 * Passes only docId, so retailId stays null and postOnCreate loads the document. It uses the
	 * same unsent-reports gate and message as newDocument.
	 */
	public static void loadDocument(Activity activity, Long docId, int requestCode) {
		Intent intent = new Intent(activity, IncassOrderActivity.class);
		intent.putExtra("docId", docId);
		if (IncassReportsListController.getInstance().allReportsSent()) {
			activity.startActivityForResult(intent, requestCode);
		} else {
			MessageDisplayer.alertOnAlive(activity, 
					"Нельзя создать документ о приеме денег, так как есть незавершенные отчеты по инкассации!\n" +
					"Завершите и отправьте на сервер или удалите незавершенные отчеты по инкассации и повторите попытку.");
		}
	}
	
	@Override
	protected String title() {
		return getString(R.string.incass_order);
	}
	
	@Override
	protected boolean isSmallListItemPhotoSize() {
		return false;
	}

	/**
	 * The location callback may arrive off the UI thread, so the view update is posted with
	 * runOnUiThread. It only fires between onResume and onPause, while the listener is registered.
	 */
	private MTListener locationStatusListener = new MTListener() {
        @Override
        public void onLocationStatusChanged() {
            super.onLocationStatusChanged();
            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					changeGpsStatus();					
				}
			});
        };
	};
	
	
	/**
	 * The four widget references cached here are read later by the load callback and by
	 * fieldsAreValid, so they must be found in R.layout.incass_order.
	 */
	@Override
	protected View inflateHeaderView() {
		View view = getLayoutInflater().inflate(R.layout.incass_order, null);
		
        attorneyNumEditText = (EditText) view.findViewById(R.id.attorneyNumEditText);
        attorneyDatePicker = (TextView) view.findViewById(R.id.attorneyDatePicker);
        collectSumEditText = (NoCursorEditText) view.findViewById(R.id.collectSum);
        legalPerson = (TextView) view.findViewById(R.id.legalPerson);
        
		return view;
	}
	
	@Override
	protected BaseDocumentController getController() {
		return controller;
	}
	
	@Override
	protected void preOnCreate(Bundle savedInstanceState) {
		emptyView.setText(R.string.please_make_photo_with_attorney);
		// getExtras() is dereferenced directly; both launchers always put one extra, so it is
		// present when started through them.
		retailId = (String)getIntent().getExtras().get("retailId");
		// A docId from saved state wins over the intent's, so the same document is loaded again
		// and not created twice.
		if (savedInstanceState != null && savedInstanceState.get("docId") != null) {
			docId = (Long)savedInstanceState.get("docId");
		} else {
			docId = (Long)getIntent().getExtras().get("docId");
		}
	}
	
	@Override
	protected void postOnCreate(Bundle savedInstanceState) {
		// All widget binding waits for the controller to finish creating or loading, so fields
		// show the document's stored values. The work is posted to the UI thread because onEnd may
		// be called from elsewhere.
		SimpleProgressListener docLoadedListener = new SimpleProgressListener<Void>() {
				@Override
				public void onEnd(Void result) {
					super.onEnd(result);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							//добавление отображения текущих coordinates в основной layout
					        View statusBar = getLayoutInflater().inflate(R.layout.location_status_bar, null);
					        statusBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					        
					        // The status bar is wrapped in a FrameLayout and inserted at index 0
					        // of the list's parent, placing it above the list. The cast requires
					        // that parent to be a LinearLayout.
					        FrameLayout parent = new FrameLayout(IncassOrderActivity.this);
					        parent.setId(R.id.gps_status_layout);
					        parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					        parent.addView(statusBar, 0);
					        LinearLayout linLayMain = (LinearLayout)findViewById(android.R.id.list).getParent();
					        linLayMain.addView(parent, 0);
					        gpsIconImgV = (ImageView) statusBar.findViewById(R.id.gps_icon);
					        gpsStatusTextV = (TextView) statusBar.findViewById(R.id.gps_status);
					        statusLayout = (LinearLayout) statusBar.findViewById(R.id.gps_status_layout);
					        
						    // changeGpsStatus does nothing until the three status views above are
						    // set, so this first call is what shows the initial state.
						    changeGpsStatus();
							
							
							attorneyDatePicker.setText(controller.getAttorneyDate() != null ? Const.MT_DATE_FORMAT.format(controller.getAttorneyDate()) : "" );
							// Captured once, so the date dialog always opens on today's date,
							// whatever date is stored.
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(new Date());
						
							attorneyDatePicker.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {						
									
									DatePickerDialog.OnDateSetListener onDateCallBack = new DatePickerDialog.OnDateSetListener() {
										@Override
										public void onDateSet(DatePicker datePicker, int year, int month, int day) {
											// DatePicker months are zero-based, as
											// GregorianCalendar expects; picking 15 March gives
											// month 2 and builds that same date.
											String date = Const.MT_DATE_FORMAT.format(new GregorianCalendar(year, month, day).getTime());
											attorneyDatePicker.setText(date);
											controller.setAttorneyDate(new GregorianCalendar(year, month, day).getTime());
								        }
								    };
								    
								    DatePickerDialog datePickerDialog = new DatePickerDialog(IncassOrderActivity.this, onDateCallBack,
								    		calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
								    datePickerDialog.show();
								}
							});
							
							// The text is set before the watcher is added, so filling the field
							// does not call setAttorneyNum again.
							attorneyNumEditText.setText(controller.getAttorneyNum());		
							attorneyNumEditText.addTextChangedListener(new TextWatcher() {
								
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {}
								
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
								
								@Override
								public void afterTextChanged(Editable s) {
									controller.setAttorneyNum(s.toString());
								}
							});
							
							// A null or zero sum shows as an empty field rather than "0.0".
							collectSumEditText.setText(controller.getCollectionSum() == null || controller.getCollectionSum() == 0 ?
									"" : controller.getCollectionSum().toString());
							collectSumEditText.addTextChangedListener(new TextWatcher() {
								
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {}
								
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

								@Override
								public void afterTextChanged(Editable s) {
									// Empty or unparsable text leaves sum null, and null is passed
									// to the controller. For example, "12,5" throws, shows the
									// enter-sum alert and stores null, while clearing the field
									// stores null silently.
									Float sum = null;									
									try {
										sum = Float.parseFloat(s.toString());
									} catch (NumberFormatException e) {
										if (!s.toString().equals("")) {
											showAlert(getString(R.string.enter_sum));
										}
									}
									Log.d("ORDERAPP", collectSumEditText.toString());
									controller.setCollectionSum(sum);
								}
							});
							
							if (controller.isLegalPersonChosen()) {
								legalPerson.setText(controller.getChosenLegalPersonName());
							}
							legalPerson.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// codes maps each dialog row index to that legal person's
									// code. Both collections are filled in the same loop order, so
									// index i refers to the same person in each.
									SparseArray<String> codes = new SparseArray<String>();
									List<String> methodDialogsTitles = new ArrayList<String>();
									int i = 0;
									for (IncassOrderController.LegalPersonSimple lp: controller.getLegalPersons()) {
										codes.put(i, lp.getCode());
										methodDialogsTitles.add(lp.getName() + ", id: " + lp.getCode());
										i++;
									}
									
									AlertDialog.Builder builder = new AlertDialog.Builder(IncassOrderActivity.this);
									builder.setTitle(R.string.choose_legal_person);
									
									CharSequence[] cs = (CharSequence[])methodDialogsTitles.toArray(new CharSequence[methodDialogsTitles.size()]);
									
									builder.setItems(cs, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// which is the clicked row index, valid for both codes
											// and methodDialogsTitles. The label shows "name, id:
											// code".
											controller.setLegalPerson(codes.get(which));
											legalPerson.setText(methodDialogsTitles.get(which));
										}
									});							
									builder.setCancelable(true);
									builder.show();
								}
							});
							
							// Reloads the photo list once the document is ready, so the adapter
							// reflects the created or loaded document.
							mAdapter.reload();
						}
					});						
				}
			};

		// Runs after the loaded-listener is built; the choice between create and load depends only
		// on docId from preOnCreate.
		if (docId == null) {
			controller.newDocument(retailId, docLoadedListener);
		} else {
			controller.loadDocument(docId, docLoadedListener);
		}
	}
	
	
	@Override
	protected boolean fieldsAreValid() {
		if (mAdapter.getCount() == 0) {
			showAlert(R.string.please_make_photo_with_attorney);
			return false;
		}
				
		if (!controller.isLegalPersonChosen()) {
			showAlert(R.string.choose_legal_person);
			return false;
		}
		
		Float sum = null;
		try {
			sum = Float.parseFloat(collectSumEditText.getText().toString());
		} catch (NumberFormatException e) {
			if (collectSumEditText.getText().toString().equals("")) {
				showAlert(R.string.enter_incass_sum);
			} else {
				showAlert(getString(R.string.incass_sum_wrong_chars));
			}
			return false;
		}
		
		if (attorneyNumEditText.getText().toString().equals("")	|| 
		collectSumEditText.getText().toString().equals("") ||
		attorneyDatePicker.getText().toString().equals("")) {
			showAlert(R.string.please_fill_fields);
			return false;
		}
		
		if (sum <= 0) {
			showAlert(R.string.collection_sum_must_be_positive);
			return false;
		}
		
		return true;
	}

	@Override
	protected void beforeSetReadyActions() {		
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume so the listener is attached only while the screen is in the
        // foreground.
        MTController.getInst().removeListener(locationStatusListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MTController.getInst().addListener(locationStatusListener);
    }

	/**
	 * Maps the status to an icon, label and colour in three parallel chains. NOT_DEFINED and
	 * NOT_REQUIRED share the "not defined" set, LOCATING has its own, and any other status gets
	 * the "defined" set. Nothing happens before the status views exist.
	 */
	public void changeGpsStatus() {				
        //изменение информации о статусе GPS
        MTController.LocationStatus status = MTController.getInst().getLocationStatus();    
        if (status != null && gpsIconImgV != null && gpsStatusTextV != null && statusLayout != null) {	        
		    Drawable gpsImage = status.equals(MTController.LocationStatus.NOT_DEFINED) || status.equals(MTController.LocationStatus.NOT_REQUIRED)? 
		    		getResources().getDrawable(R.drawable.loc_not_defined):
		    		status.equals(MTController.LocationStatus.LOCATING)? 
		    		getResources().getDrawable(R.drawable.loc_locating):
		    		getResources().getDrawable(R.drawable.loc_defined);
			String gpsText = status.equals(MTController.LocationStatus.NOT_DEFINED) || status.equals(MTController.LocationStatus.NOT_REQUIRED)? 
					getResources().getString(R.string.coordinates_not_defined):
					status.equals(MTController.LocationStatus.LOCATING)? 
					getResources().getString(R.string.coordinate_locating):
					getResources().getString(R.string.coordinate_defined);
			int bgColor = status.equals(MTController.LocationStatus.NOT_DEFINED) || status.equals(MTController.LocationStatus.NOT_REQUIRED)? 
					getResources().getColor(R.color.coordinates_not_defined):
					status.equals(MTController.LocationStatus.LOCATING)? 
					getResources().getColor(R.color.coordinates_locating):
					getResources().getColor(R.color.coordinates_defined);
		    gpsIconImgV.setImageDrawable(gpsImage);
		    gpsStatusTextV.setText(gpsText);
		    
		    if (status.equals(MTController.LocationStatus.LOCATING)) {
			    // Alpha goes from 1 to 0 over 600 ms and reverses forever, making a blink. One
			    // Animation instance drives both views, so icon and text pulse together.
			    Animation anim = new AlphaAnimation(1.0f, 0.0f);
			    anim.setDuration(600);
				anim.setStartOffset(0);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setRepeatCount(Animation.INFINITE);
				gpsIconImgV.startAnimation(anim);
				gpsStatusTextV.startAnimation(anim);
		    } else {
		    	// Stops any blink left from an earlier LOCATING status.
		    	gpsIconImgV.clearAnimation();
		    	gpsStatusTextV.clearAnimation();
		    }
		    
			// The theme preference is stored as a string, defaulting to "0". Theme 0 tints the
			// status bar background; any other value colours the text instead.
			int _theme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(IncassOrderActivity.this)
			        .getString("theme", "0"));

			if (_theme == 0) {
				statusLayout.setBackgroundColor(bgColor);
			} else {
			    gpsStatusTextV.setTextColor(bgColor); 
			}
        }
	}
}
