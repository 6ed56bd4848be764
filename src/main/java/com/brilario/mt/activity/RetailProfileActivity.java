/*
 * Shows an editable form for a retail outlet's profile document, with one input row for each field
 * that ProfileController reports once the document has been opened or created. onCreate starts the
 * load with a progress listener. On the UI thread, its onEnd inserts the location status bar,
 * paints it and then builds the fields. Every widget writes its edits straight back through
 * ProfileController.setFieldValue. Photo fields open the camera, and onActivityResult stores the
 * captured file as an attachment whose id becomes the field value. onResume and onPause attach and
 * detach the location and background-work listeners; Done saves and closes, while Skip closes
 * without saving.
 */
package com.brilario.mt.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.SimpleTextWatcher;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.activity.service.Gallery;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.ControllerException;
import com.brilario.mt.controller.DocumentSyncSaver;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTController.AttachmentStatus;
import com.brilario.mt.controller.MTController.LocationStatus;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.ObjectNotFondException;
import com.brilario.mt.controller.ProfileController;
import com.brilario.mt.controller.ProfileController.FieldType;
import com.brilario.mt.controller.ProfileController.ProfileField;
import com.brilario.mt.entity.DocumentAttachment;
import com.brilario.mt.entity.Retail;

import java.io.File;
import java.util.StringTokenizer;

@ContentView(content=R.layout.retail_profile_form, optionsMenu=R.menu.action_bar_skip_done)
public class RetailProfileActivity extends BaseFragmentActivity {
	/**
	 * Result code set after the profile is saved from the Done menu item; the caller that started
	 * this screen receives it in its own onActivityResult.
	 */
	private static final int RC_SEND_PROFILE = 1;
	/**
	 * Result code set by Skip, which closes without saving.
	 */
	private static final int RC_CANCEL = 2;

	@BindView(R.id.fields_area)
	LinearLayout fieldsLayout;
	
	/**
	 * The location status views stay null until the load callback inflates the status bar, which
	 * is why changeGpsStatus returns early while any of them is null.
	 */
	ImageView gpsIconImgV;
	TextView gpsStatusTextV;
	@BindView(R.id.profileMainLayout)
	LinearLayout profileMainLayout;
	LinearLayout statusLayout;
	
	/**
	 * Repaints the location status whenever the controller reports a change, posting the repaint
	 * to the UI thread because it touches views. It is registered only between onResume and
	 * onPause.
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
        }
};
	
	/**
	 * Shows the title-bar progress spinner while ProfileController runs background work. onResume
	 * installs this listener and onPause removes it.
	 */
	private ProgressListener<Void> backgroundListener = new ProgressListener<Void>() {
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
				}
			});
		}
		@Override
		public void onException(Void value, Throwable e) {
			ActivityExceptionHandler.handleException(e);
		}
	};
	
	/**
	 * Opens the form for a new profile of the given retail. With no docId extra, onCreate creates
	 * a fresh document.
	 */
	public static void start(Activity activity, String retailId, int requestCode) {
		Intent intent = new Intent(activity, RetailProfileActivity.class);
		intent.putExtra("retailId", retailId);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Looks up the retail id of an existing document and opens it for editing. Throws
	 * ObjectNotFondException when no Document row has that id, and the cursor is closed on both
	 * paths.
	 */
	public static void edit(Activity activity, long docId, int requestCode) throws ObjectNotFondException {
		Cursor cur = MT.db().rawQuery("select d.retailId from Document d where d.documentId=?", 
				new String[]{String.valueOf(docId)});
		cur.moveToFirst();
		// On an empty result, moveToFirst leaves the cursor after the last row, so this check
		// detects a missing document.
		if (cur.isAfterLast()) {
			cur.close();
			throw new ObjectNotFondException();
		}
		try {
			Intent intent = new Intent(activity, RetailProfileActivity.class);
			intent.putExtra("retailId", cur.getString(0));
			intent.putExtra("docId", docId);
			activity.startActivityForResult(intent, requestCode);
		} finally {
			cur.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String retailId = getIntent().getStringExtra("retailId");
		// docId stays null when the screen is opened through start, and that selects creation
		// instead of opening below.
		Long docId = (Long)getIntent().getExtras().get("docId");
		// Reports a missing retail id, or one the persistence manager cannot find.
		if (retailId == null || MT.pm().find(Retail.class, retailId) == null) {
			ActivityExceptionHandler.handleException(getResources().getString(R.string.no_retail_selected), new ObjectNotFondException());
		}
		
		//устанавливаем наш кастомный заголовок для экрана
        final View customNav = getLayoutInflater().inflate(R.layout.doc_title_bar, null);
        // The mask covers custom, home and title but only custom is set, so the home icon and
        // default title are hidden and only the custom view shows.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE );
        ((TextView)customNav.findViewById(R.id.titleText)).setText(R.string.retail_profile_title);
        //устанавливаем заголовок в часть заголовка
        getActionBar().setCustomView(customNav);
		
		
		// Load callback shared by openProfile and createNewProfile. The status bar and fields can
		// only be built once the document is available, so all of that work happens in onEnd.
		SimpleProgressListener l = new SimpleProgressListener<Void>() {
			@Override
			public void onStart(Void value) {
				super.onStart(value);
			}

			@Override
			public void onEnd(Void value) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View statusBar = getLayoutInflater().inflate(R.layout.location_status_bar, null);
						statusBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
						// Index 0 puts the status bar above the form content.
						profileMainLayout.addView(statusBar, 0);
						gpsIconImgV = (ImageView)statusBar.findViewById(R.id.gps_icon);
						gpsStatusTextV = (TextView)statusBar.findViewById(R.id.gps_status);
						statusLayout = (LinearLayout)statusBar.findViewById(R.id.gps_status_layout);
						// First real paint of the status bar; calls made from onResume before this
						// point return without effect because the views did not exist yet.
						changeGpsStatus();
						handleDocumentWhenLoaded();
						showDelayDlg(false);
					}
				});
			}
		};
		if (docId != null)
			ProfileController.getInst().openProfile(docId, l);
		else
			ProfileController.getInst().createNewProfile(retailId, l);
	}

	/**
	 * Rebuilds the whole form from ProfileController.getFields(), adding one vertical LinearLayout
	 * per field to fieldsLayout in the order given. Spinner, set and photo fields get dedicated
	 * widgets, and every other type becomes an EditText. Removing all views first makes a repeated
	 * call replace the rows instead of duplicating them.
	 */
	public void handleDocumentWhenLoaded() {
		fieldsLayout.removeAllViews();
		for (final ProfileField f : ProfileController.getInst().getFields()) {
			LinearLayout l = new LinearLayout(this);
			l.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			l.setOrientation(LinearLayout.VERTICAL);
			// Photo rows carry their own title inside the inflated layout, so only the other types
			// get this label.
			if (f.getType() != FieldType.PHOTO) {
				TextView t = new TextView(this);
				t.setTextAppearance(this, R.style.standard_text_medium);
				t.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				t.setText(f.getTitle());
				l.addView(t);
			}
			if (f.getType() == FieldType.SPINNER) {
				Spinner s = new Spinner(this);
				s.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, f.getSpinnerValues().toArray(new String[f.getSpinnerValues().size()]));
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s.setAdapter(dataAdapter);
				l.addView(s);
				// Preselects the entry equal to the stored value, and stops at the first match.
				// For example, values [A,B,C] with value B select index 1.
				for (int i = 0; i < f.getSpinnerValues().size(); i ++) {
					if (f.getSpinnerValues().get(i).equals(f.getValue())) {
						s.setSelection(i);
						break;
					}
				}
				// The field name is captured so the listener writes to the right field.
				final String id = f.getName();
				s.setOnItemSelectedListener(new OnItemSelectedListener() {
	
					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int idx, long arg3) {
						try {
							ProfileController.getInst().setFieldValue(id, (String)arg0.getItemAtPosition(idx));
						} catch (ControllerException e) {
							ActivityExceptionHandler.handleException(e);
						}
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			} else if (f.getType() == FieldType.SET) {
				// One checkbox per option. The field value is a comma-separated list of the ticked
				// options, such as "A,C".
				for (int i = 0; i < f.getSpinnerValues().size(); i ++) {
					CheckBox cb = new CheckBox(this);
					cb.setText(f.getSpinnerValues().get(i));
					cb.setChecked(containsToken(f.getValue(), f.getSpinnerValues().get(i)));
					final String name = f.getName();
					cb.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Rebuilds the list from the controller's current value rather
								// than from the checkbox states.
								String s = "";
								String vals = ProfileController.getInst().getFieldValue(name);
								// a set without a default has no value until the first tick
								StringTokenizer st = new StringTokenizer(vals == null ? "" : vals, ",");
								CheckBox checkBox = (CheckBox)v;
								boolean selected = false;
								while (st.hasMoreElements()) {
									String el = st.nextToken();
									// Any token other than this box's label is kept, and the label
									// itself is kept only if the box is now ticked. selected
									// records that the label was already present, so it is not
									// appended a second time.
									if (el.equals(checkBox.getText()) && checkBox.isChecked() || !el.equals(checkBox.getText())) {
										s += (s.length() == 0 ? "" : ",") + el;
										selected |= el.equals(checkBox.getText());
									}
								}
								// Appends the label when it is newly ticked. For example, with
								// value "A,B", unticking B gives "A", and ticking C gives "A,B,C".
								if (checkBox.isChecked() && !selected)
									s += (s.length() == 0 ? "" : ",") + checkBox.getText().toString();
								
								ProfileController.getInst().setFieldValue(name, s);
							} catch (ControllerException e) {
								ActivityExceptionHandler.handleException(e);
							}
						}
					});
					l.addView(cb);
				}
			} else if (f.getType() == FieldType.PHOTO) {
				// Photo rows replace the plain layout with an inflated one whose children are
				// found by tag ("title", "button", "image"). The row is tagged with its field so
				// findFieldLayout and the click handlers can get back to it.
				l = (LinearLayout)getLayoutInflater().inflate(R.layout.profile_photo_layout, null);
				l.setTag(f);
				((TextView)l.findViewWithTag("title")).setText(f.getTitle());
				final LinearLayout photoLayout = l;
				((ImageView)l.findViewWithTag("button")).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						camera(photoLayout);
					}
				});
				ImageView imgV = (ImageView)l.findViewWithTag("image");
				// A non-empty value is the numeric attachment id. The file itself is shown when
				// its persistence status is ORIGINAL; otherwise a not-found or changed placeholder
				// is shown.
				if (f.getValue() != null && !"".equals(f.getValue())) {
					Long attachmentId = Long.parseLong(f.getValue());
					// Falls back to NOT_FOUND if the status lookup throws.
					MTController.AttachmentStatus status = AttachmentStatus.NOT_FOUND;
					try {
						status = MTController.getInst().getAttachmentFilePersistenceStatus(attachmentId);
					} catch (Exception e) {
						ActivityExceptionHandler.handleException(e);
					}
					switch (status) {
					case ORIGINAL:
						try {
							imgV.setImageDrawable(Drawable.createFromPath(MTController.getInst().getAttachmentFilePath(attachmentId, 0)));
						} catch (ObjectNotFondException e) {
							//не смогли вывести файл - обратываем исключение
							ActivityExceptionHandler.handleException(e);
						}
						break;
					case NOT_FOUND:
						imgV.setImageDrawable(getResources().getDrawable(R.drawable.file_not_found));
						break;
					case CHANGED:
						imgV.setImageDrawable(getResources().getDrawable(R.drawable.file_was_changed));
						break;
					}
				}
				final LinearLayout l2 = l;
				imgV.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Reads the value from the field object in the row tag at click time, and
						// previews only when an attachment id is set.
						final ProfileField field = (ProfileField)l2.getTag();
						if (field.getValue() != null && !"".equals(field.getValue())) {
							Gallery.previewImage(RetailProfileActivity.this, Long.parseLong(field.getValue()));
						}
					}
				});
			} else {
				// Any other field type becomes an EditText tagged with its field, and every text
				// change is written back immediately.
				EditText tField = new EditText(this);
				tField.setTag(f);
				tField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				tField.setText(f.getValue());
				l.addView(tField);
				// SimpleTextWatcher carries the field name, which the callback reads as obj.
				tField.addTextChangedListener(new SimpleTextWatcher<String>(f.getName()) {
					
					@Override
					public void afterTextChanged(Editable s) {
						try {
							ProfileController.getInst().setFieldValue(obj, s.toString());
						} catch (ControllerException e) {
							ActivityExceptionHandler.handleException(e);
						}
					}
				});
			}
			fieldsLayout.addView(l);
		}
	}

	/**
	 * Reports whether item is one of the comma-separated tokens in vals, treating null as empty.
	 * Tokens must match exactly, so "AB,C" contains "C" but not "A".
	 */
	private static boolean containsToken(String vals, String item) {
		StringTokenizer st = new StringTokenizer(vals == null ? "" : vals, ",");
		while (st.hasMoreTokens()) {
			if (st.nextToken().equals(item))
				return true;
		}
		return false;
	}

	/**
	 * Finds the row whose tag is the ProfileField with this name. Only photo rows are tagged that
	 * way, because text fields tag the nested EditText instead, so the method returns null for
	 * other fields or when no row matches.
	 */
	private LinearLayout findFieldLayout(String name) {
		for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
			Object tag = fieldsLayout.getChildAt(i).getTag();
			if (tag instanceof ProfileField && name.equals(((ProfileField)tag).getName()))
				return (LinearLayout)fieldsLayout.getChildAt(i);
		}
		return null;
	}

	/**
	 * Paints the location status bar. NOT_DEFINED and NOT_REQUIRED both get the not-defined icon,
	 * text and colour, LOCATING gets the locating set, and every other status gets the defined
	 * set. Does nothing when the controller reports no status or the status views do not exist
	 * yet.
	 */
	public void changeGpsStatus() {
		LocationStatus gpsStatus = MTController.getInst().getLocationStatus();
		if (gpsStatus == null || gpsIconImgV == null || gpsStatusTextV == null || statusLayout == null)
			return;
		
		Drawable locIcon = !gpsStatus.equals(LocationStatus.NOT_DEFINED) && !gpsStatus.equals(LocationStatus.NOT_REQUIRED) ? 
						gpsStatus.equals(LocationStatus.LOCATING) ? getResources().getDrawable(R.drawable.loc_locating) : 
							getResources().getDrawable(R.drawable.loc_defined) :
								getResources().getDrawable(R.drawable.loc_not_defined);
		String locText = !gpsStatus.equals(LocationStatus.NOT_DEFINED) && !gpsStatus.equals(LocationStatus.NOT_REQUIRED) ? 
					gpsStatus.equals(LocationStatus.LOCATING) ? getResources().getString(R.string.coordinate_locating) :
						getResources().getString(R.string.coordinate_defined) :
							getResources().getString(R.string.coordinates_not_defined);
		int locStBgColor = !gpsStatus.equals(LocationStatus.NOT_DEFINED) && !gpsStatus.equals(LocationStatus.NOT_REQUIRED) ? 
					gpsStatus.equals(LocationStatus.LOCATING) ? getResources().getColor(R.color.coordinates_locating) :
						getResources().getColor(R.color.coordinates_defined) :
		getResources().getColor(R.color.coordinates_not_defined);
	
	gpsIconImgV.setImageDrawable(locIcon);
	gpsStatusTextV.setText(locText);
	// While locating, the icon and text fade between full and zero opacity over 600 ms, reversing
	// without end; any other status stops the fade.
	if (gpsStatus.equals(LocationStatus.LOCATING)) {
		AlphaAnimation av = new AlphaAnimation(1, 0);
		av.setDuration(600);
		av.setStartOffset(0);
		av.setRepeatMode(Animation.REVERSE);
		av.setRepeatCount(Animation.INFINITE);
		gpsIconImgV.startAnimation(av);
		gpsStatusTextV.startAnimation(av);
	} else {
		gpsIconImgV.clearAnimation();
		gpsStatusTextV.clearAnimation();
	}
	
	// The theme preference is stored as a string. Theme 0 uses the status colour as the bar
	// background, and any other theme applies it to the text colour instead.
	int currTheme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "0"));
	if (0 == currTheme) {
		statusLayout.setBackgroundColor(locStBgColor);
	} else {
		gpsStatusTextV.setTextColor(locStBgColor);
	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The two listeners are attached only while the screen is visible and are removed in
		// onPause. The immediate repaint catches status changes missed while paused.
		ProfileController.getInst().setBackgroundListener(backgroundListener);
		MTController.getInst().addListener(locationStatusListener);
		changeGpsStatus();
		DocumentSyncSaver.getInst().setShowToast(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MTController.getInst().removeListener(locationStatusListener);
		ProfileController.getInst().setBackgroundListener(null);
	}
	
	@OnOptionsItemSelected(R.id.action_done)
    public void save(MenuItem item) {
		// Saves with no listener, then returns RC_SEND_PROFILE with the starting intent, so the
		// caller still has retailId and docId.
		ProfileController.getInst().save(true, null);
		setResult(RC_SEND_PROFILE, getIntent());
		finish();
	}

	@OnOptionsItemSelected(R.id.action_skip)
    public void cancel(MenuItem item) {
		// Returns RC_CANCEL without saving.
		setResult(RC_CANCEL, getIntent());
		finish();
	}
	
	/**
	 * Row and target file of the pending camera capture, kept in static fields between camera and
	 * onActivityResult.
	 */
	static LinearLayout lastCameraField;
	
	static File lastImageFile;
	
	/**
	 * Starts the system camera, writing to a new JPEG named after the current time in milliseconds
	 * inside the configured image directory, which is created if needed. Shows an alert instead
	 * when external storage or the directory is unavailable.
	 */
	public void camera(LinearLayout fieldLayout) {
		if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists() ) {
			if (new File(MT.config().getImgDirPath()).exists() || new File(MT.config().getImgDirPath()).mkdirs()) {
				lastCameraField = fieldLayout;
				lastImageFile = new File(new File(MT.config().getImgDirPath()), System.currentTimeMillis() + ".jpg");
				Uri uri = Uri.fromFile(lastImageFile);
				// Sync stays forbidden until onActivityResult lifts it, which happens for any
				// returning result, including a cancelled one.
				MTController.getInst().forbidSync(true);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				// Request code 0 is the value onActivityResult checks for.
				startActivityForResult(intent, 0);
			} else {
				showAlert(R.string.error_create_img_dir);
			}
		} else {
				showAlert(R.string.error_memory_card_not_found);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-enables sync first, whatever the outcome.
		MTController.getInst().forbidSync(false);
		
		if (resultCode == RESULT_OK && requestCode == 0) {
			// The camera writes to lastImageFile, so the file's existence confirms the capture;
			// the result intent is not read.
			if (lastImageFile != null && lastImageFile.exists()) {
				// The field comes from the row tag, and the static row is cleared so a later
				// capture cannot reuse it.
				final ProfileField profileField = (ProfileField)lastCameraField.getTag();
				lastCameraField = null;
				// On failure the captured file is deleted. On success the field value becomes the
				// new attachment id and the row shows a thumbnail whose path is the image path,
				// plus the name up to its first dot, plus "_thumb.jpg"; for example, 123.jpg
				// becomes 123_thumb.jpg.
				final ProgressListener<DocumentAttachment> listener = new ProgressListener<DocumentAttachment>() {
					@Override
					public void onException(
							DocumentAttachment value,
							Throwable t) {
						Log.e("FIELDSALES", t.getMessage(), t);
						ActivityExceptionHandler.handleException(getString(R.string.error_save_document_attachment), t);
						if (lastImageFile != null && lastImageFile.exists())
							lastImageFile.delete();
					}
					@Override
					public void onEnd(final DocumentAttachment attachment) {
						super.onEnd(attachment);
						// to add or edit thumbnail image
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									ProfileController.getInst().setFieldValue(profileField.getName(), 
											String.valueOf(attachment.getDocumentAttachmentId()));
									// The row is looked up again by field name rather than reused
									// from the capture, and the update is skipped if no row is
									// found.
									LinearLayout fieldLayout = findFieldLayout(profileField.getName());
									if (fieldLayout != null)
										((ImageView)fieldLayout.findViewWithTag("image")).setImageBitmap(
												BitmapFactory.decodeFile(attachment.getImgPath() + attachment.getImgName().split("\\.")[0] + "_thumb.jpg"));
								} catch (ControllerException e) {
									ActivityExceptionHandler.handleException(e);
								}
							}
						});
					}
				};
				try {
					String v = ProfileController.getInst().getFieldValue(profileField.getName());
					// A field that already holds an attachment id has that attachment replaced; an
					// empty field gets a new attachment.
					if (v != null && !"".equals(v)) {
						long oldAtt = Long.parseLong(v);
						ProfileController.getInst().replaceAttachment(oldAtt, lastImageFile, "image/jpeg", null, listener);
					} else {
						ProfileController.getInst().addAttachment(lastImageFile, "image/jpeg", null, listener);
					}
				} catch (ControllerException e) {
					ActivityExceptionHandler.handleException(e);
				}
			} else {
				showAlert(R.string.error_capture_image_file);
			}
		}
	}

}
