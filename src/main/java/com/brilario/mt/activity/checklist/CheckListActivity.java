/*
 * Runs the screen for filling in one checklist document. On create, it asks CheckListController to
 * load an existing document by id or start a new one from a retail id and template id. When that
 * ends, it adds a location status bar and fills a ViewPager with a photos page and, if the
 * checklist has items, a fields page. Photo capture, photo deletion and field edits all go back
 * through the controllers and then reload the matching fragment. The static lastImageFile and the
 * saved-state bundle carry the pending photo, the document id and the fragment tags across
 * recreation.
 */
package com.brilario.mt.activity.checklist;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.activity.service.Gallery;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.CheckListController;
import com.brilario.mt.controller.DocumentSyncSaver;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.ObjectNotFondException;
import com.brilario.mt.dom.CheckValue;
import com.brilario.mt.entity.DocumentAttachment;

import java.io.File;

@ContentView(content = R.layout.pager_tab_strip, optionsMenu = R.menu.check_list_options)
public class CheckListActivity extends BaseFragmentActivity implements CheckListImagesFragment.OnCameraClickListener,
		CheckListImagesFragment.OnImageClickListener, CheckListImagesFragment.OnDeleteImageListener,
		CheckListFieldsFragment.OnFieldClickListener {

	/**
	 * Result codes passed to setResult: RC_SEND_CHECK_LIST after the done action, RC_CANCEL after
	 * skip.
	 */
	public static final int RC_SEND_CHECK_LIST = 1;
	public static final int RC_CANCEL = 2;
	/**
	 * File the camera was asked to write into. It is static and also saved as a path in
	 * onSaveInstanceState, so it survives recreation while the camera app is in front, and
	 * onActivityResult can still find the photo.
	 */
	private static File lastImageFile;

	/**
	 * Serves the two retained fragments to the pager: position 0 is photos, position 1 is
	 * checklist fields.
	 */
	private static final class PageAdapter extends FragmentPagerAdapter {

		CheckListImagesFragment imagesFragment;
		CheckListFieldsFragment fieldsFragment;

		private PageAdapter(FragmentManager pFragMan, CheckListImagesFragment imagesFragment,
				CheckListFieldsFragment fieldsFragment) {
			super(pFragMan);
			this.imagesFragment = imagesFragment;
			this.fieldsFragment = fieldsFragment;
		}

		@Override
		public Fragment getItem(int pI) {
			if (pI <= getCount()) {
				// Any position other than 0 gets the fields fragment; with a count of 1 the pager
				// only asks for position 0.
				return pI == 0 ? imagesFragment : fieldsFragment;
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int pPosition) {
			switch (pPosition) {
			case 0:
				return MT.getContext().getString(R.string.photo);
			case 1:
				return MT.getContext().getString(R.string.check_list_title);
			default:
				return null;
			}
		}

		@Override
		public int getCount() {
			// onCreate passes a null fields fragment when the checklist has no items, giving a
			// single photos page.
			return fieldsFragment != null ? 2 : 1;
		}
	}

	/**
	 * Used straight after super.onCreate, so the base class must have bound it by then.
	 */
	@BindView(R.id.pager)
	ViewPager mViewPager;

	protected CheckListImagesFragment imagesFragment;
	protected CheckListFieldsFragment fieldsFragment;

	/**
	 * These stay null until the document finishes loading and the status bar is inflated;
	 * changeGpsStatus does nothing while any of them is null.
	 */
	ImageView gpsIconImgV;
	TextView gpsStatusTextV;
	LinearLayout statusLayout;

	/**
	 * Registered in onResume and removed in onPause. It ignores events until imagesFragment
	 * exists, meaning loading has ended, and posts the view update to the UI thread.
	 */
	private MTListener locationStatusListener = new MTListener() {
		@Override
		public void onLocationStatusChanged() {
			super.onLocationStatusChanged();
			if (imagesFragment != null) {

				runOnUiThread(new Runnable() {
					public void run() {
						changeGpsStatus();
					}
				});
			}
		}
	};

	/**
	 * The template id travels under the key "checkListId"; onCreate reads both extras back when no
	 * docId is present.
	 */
	public static void newDocument(Activity pCaller, String retailId, String documentTemplateId, int requestCode) {
		Intent intent = new Intent(pCaller, CheckListActivity.class);
		intent.putExtra("retailId", retailId);
		intent.putExtra("checkListId", documentTemplateId);
		pCaller.startActivityForResult(intent, requestCode);
	}

	/**
	 * Only a docId extra is sent, so onCreate takes the load path instead of creating a document.
	 */
	public static void editDocument(Activity pCaller, long docId, int requestCode) throws ObjectNotFondException {
		Intent intent = new Intent(pCaller, CheckListActivity.class);
		intent.putExtra("docId", docId);
		pCaller.startActivityForResult(intent, requestCode);
	}

	/**
	 * Monitor that onSaveInstanceState waits on until the save callback notifies it.
	 */
	private static final Object syncToken = new Object();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tab strip stays hidden unless the fields page is added once loading ends.
		mViewPager.findViewById(R.id.pagerTabStrip).setVisibility(View.GONE);
		((PagerTabStrip) mViewPager.findViewById(R.id.pagerTabStrip)).setTabIndicatorColor(getResources().getColor(
				android.R.color.holo_blue_light));

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflater = getLayoutInflater();
		View viewActionBar = inflater.inflate(R.layout.doc_title_bar, null);
		((TextView) viewActionBar.findViewById(R.id.titleText)).setText(getString(R.string.report));
		// The mask covers home, custom and title, and only custom is set, so just the inflated
		// title bar shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(viewActionBar);

		// A docId in the saved state wins over the intent. A new document saved in
		// onSaveInstanceState therefore reopens as an edit instead of being created a second time.
		final Long docId = savedInstanceState != null && savedInstanceState.get("docId") != null ? (Long) savedInstanceState.get("docId")
				: (Long) getIntent().getExtras().get("docId");

		final String checkListId = (String) getIntent().getExtras().get("checkListId");
		final String retailId = (String) getIntent().getExtras().get("retailId");

		// Reset to null when nothing was saved, so a photo path from an earlier instance is not
		// reused.
		lastImageFile = savedInstanceState != null && savedInstanceState.get("lastImageFile") != null ? new File(savedInstanceState.getString("lastImageFile")) : null;

		// Called when the controller finishes loading or creating the document. All view work is
		// pushed onto the UI thread.
		SimpleProgressListener<Void> checkListActivityListener = new SimpleProgressListener<Void>() {
			@Override
			public void onEnd(Void pE) {
				super.onEnd(pE);

				runOnUiThread(new Runnable() {
					public void run() {
						Log.d("ASSISTEX", "Into Checklist doc listener");
						View locStatusLayout = getLayoutInflater().inflate(R.layout.location_status_bar, null);
						locStatusLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

						((RelativeLayout) mViewPager.getParent()).addView(locStatusLayout, 0);

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
						params.addRule(RelativeLayout.BELOW, R.id.gps_status_layout);
						mViewPager.setLayoutParams(params);

						gpsIconImgV = (ImageView) locStatusLayout.findViewById(R.id.gps_icon);
						gpsStatusTextV = (TextView) locStatusLayout.findViewById(R.id.gps_status);
						statusLayout = (LinearLayout) locStatusLayout.findViewById(R.id.gps_status_layout);

						changeGpsStatus();

						Bundle args = new Bundle();
						if (docId != null) {
							args.putLong("docId", docId);
						}
						if (checkListId != null) {
							args.putString("checkListId", checkListId);
						}
						if (retailId != null) {
							args.putString("retailId", retailId);
						}

						// After recreation, retained fragments are looked up by the tags saved in
						// onSaveInstanceState. Otherwise new ones are made with the same id
						// arguments, and this activity is set as their listener.
						if (savedInstanceState != null && savedInstanceState.getString("imagesFragmentTag") != null
								&& getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("imagesFragmentTag")) != null) {
							imagesFragment = (CheckListImagesFragment) getSupportFragmentManager().findFragmentByTag(
									savedInstanceState.getString("imagesFragmentTag"));
						} else {
							imagesFragment = (CheckListImagesFragment) Fragment.instantiate(CheckListActivity.this, CheckListImagesFragment.class.getName(), args);
							imagesFragment.setRetainInstance(true);
							imagesFragment.setOnCameraClickListener(CheckListActivity.this);
							imagesFragment.setOnDeleteImageListener(CheckListActivity.this);
							imagesFragment.setOnImageClickListener(CheckListActivity.this);
						}

						if (savedInstanceState != null && savedInstanceState.getString("fieldsFragmentTag") != null
								&& getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString("fieldsFragmentTag")) != null) {
							fieldsFragment = (CheckListFieldsFragment) getSupportFragmentManager().findFragmentByTag(
									savedInstanceState.getString("fieldsFragmentTag"));
						} else {
							fieldsFragment = (CheckListFieldsFragment) Fragment.instantiate(CheckListActivity.this, CheckListFieldsFragment.class.getName(), args);
							fieldsFragment.setRetainInstance(true);
							fieldsFragment.setOnFieldClickListener(CheckListActivity.this);
						}

						// The fields page appears only when the loaded checklist has items. An
						// offscreen limit of 2 keeps both pages alive while swiping.
						if (!CheckListController.getInst().getItems().isEmpty()) {

							mViewPager.findViewById(R.id.pagerTabStrip).setVisibility(View.VISIBLE);

							PageAdapter adapter = new PageAdapter(getSupportFragmentManager(), imagesFragment, fieldsFragment);

							mViewPager.setOffscreenPageLimit(2);
							mViewPager.setAdapter(adapter);

							imagesFragment.reload();
							fieldsFragment.reload();
						} else {
							PageAdapter adapter = new PageAdapter(getSupportFragmentManager(), imagesFragment, null);
							mViewPager.setAdapter(adapter);

							imagesFragment.reload();

						}

					}
				});
			}
		};

		// A docId means edit an existing document; without one, a new document is built from the
		// retail and template ids.
		if (docId != null) {
			CheckListController.getInst().loadDocument(docId, checkListActivityListener);
		} else {
			CheckListController.getInst().newDocument(retailId, checkListId, checkListActivityListener);
		}

	}


	@Override
	protected void onResume() {
		super.onResume();

		// While the screen is visible, background controller work toggles the action bar progress
		// spinner.
		CheckListController.getInst().setBackgroundListener(backgroundListener);

		// Sync is turned back on here as well, since camera turns it off before starting capture.
		MTController.getInst().forbidSync(false);
		MTController.getInst().addListener(locationStatusListener);
		changeGpsStatus();

		// Toasts are switched off during onSaveInstanceState and switched back on here.
		DocumentSyncSaver.getInst().setShowToast(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MTController.getInst().removeListener(locationStatusListener);

		CheckListController.getInst().setBackgroundListener(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Changes not yet saved are still saved when the activity is destroyed, including after
		// skip; the first argument is false here and true only in the done action.
		if (CheckListController.getInst().isChanged() && !CheckListController.getInst().isSaved()) {
			CheckListController.getInst().save(false, null);
		}
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.v("ASSISTEX", "onSaveInstanceState");

		// Only a changed, unsaved document that has no id yet is saved here. The thread blocks on
		// syncToken until onEnd or onException notifies it, so the new id can be written to
		// outState below. An interrupt just ends the wait.
		if (CheckListController.getInst().isChanged() && !CheckListController.getInst().isSaved() && CheckListController.getInst().getDocument() != null
				&& CheckListController.getInst().getDocument().getDocumentId() == null) {
			DocumentSyncSaver.getInst().setShowToast(false);
			synchronized (syncToken) {
				CheckListController.getInst().save(false, new ProgressListener<Void>() {
					@Override
					public void onEnd(Void e) {
						super.onEnd(e);
						synchronized (syncToken) {
							syncToken.notify();
						}
					}

					@Override
					public void onException(Void e, Throwable t) {
						super.onException(e, t);
						synchronized (syncToken) {
							syncToken.notify();
						}
					}
				});

				try {
					syncToken.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// Intent extras are copied first, so the docId put next replaces any docId from the
		// intent.
		outState.putAll(getIntent().getExtras());
		if (CheckListController.getInst().getDocument() != null && CheckListController.getInst().getDocument().getDocumentId() != null) {
			outState.putLong("docId", CheckListController.getInst().getDocument().getDocumentId());
		}
		if (lastImageFile != null) {
			outState.putString("lastImageFile", lastImageFile.getAbsolutePath());
		}
		// Tags let onCreate find the retained fragments again instead of creating duplicates.
		if (imagesFragment != null) {
			outState.putString("imagesFragmentTag", imagesFragment.getTag());
		}
		if (fieldsFragment != null) {
			outState.putString("fieldsFragmentTag", fieldsFragment.getTag());
		}
	}

	/**
	 * Maps the location status to an icon, a text and a colour. NOT_DEFINED and NOT_REQUIRED share
	 * the not-defined set, LOCATING gets the locating set and any other status counts as defined.
	 * Nothing happens before the status views exist or while the status is null.
	 */
	public void changeGpsStatus() {
		MTController.LocationStatus status = MTController.getInst().getLocationStatus();
		if (status != null && gpsIconImgV != null && gpsStatusTextV != null && statusLayout != null) {
			Drawable icon = status.equals(MTController.LocationStatus.NOT_DEFINED) || status.equals(MTController.LocationStatus.NOT_REQUIRED) ? getResources().getDrawable(
					R.drawable.loc_not_defined) : status.equals(MTController.LocationStatus.LOCATING) ? getResources().getDrawable(R.drawable.loc_locating) : getResources()
					.getDrawable(R.drawable.loc_defined);
			String statusText = status.equals(MTController.LocationStatus.NOT_DEFINED) || status.equals(MTController.LocationStatus.NOT_REQUIRED) ? getResources().getString(
					R.string.coordinates_not_defined) : status.equals(MTController.LocationStatus.LOCATING) ? getResources().getString(R.string.coordinate_locating)
					: getResources().getString(R.string.coordinate_defined);

			int color = status.equals(MTController.LocationStatus.NOT_DEFINED) || status.equals(MTController.LocationStatus.NOT_REQUIRED) ? getResources().getColor(
					R.color.coordinates_not_defined) : status.equals(MTController.LocationStatus.LOCATING) ? getResources().getColor(R.color.coordinates_locating)
					: getResources().getColor(R.color.coordinates_defined);

			gpsIconImgV.setImageDrawable(icon);
			gpsStatusTextV.setText(statusText);

			if (status.equals(MTController.LocationStatus.LOCATING)) {
				// Alpha goes from 1 to 0 over 600 ms, then reverses without end, so each blink
				// cycle lasts 1200 ms. One animation object drives both views, so they blink
				// together.
				Animation gpsAnimation = new AlphaAnimation(1, 0);
				gpsAnimation.setDuration(600);
				gpsAnimation.setStartOffset(0);
				gpsAnimation.setRepeatMode(Animation.REVERSE);
				gpsAnimation.setRepeatCount(Animation.INFINITE);

				gpsIconImgV.startAnimation(gpsAnimation);
				gpsStatusTextV.startAnimation(gpsAnimation);
			} else {
				gpsIconImgV.clearAnimation();
				gpsStatusTextV.clearAnimation();
			}

			// The theme preference is stored as a string and defaults to "0". Theme 0 colours the
			// bar background; any other theme colours the status text instead.
			int theme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(CheckListActivity.this).getString("theme", "0"));
			if (theme == 0) {
				statusLayout.setBackgroundColor(color);
			} else {
				gpsStatusTextV.setTextColor(color);
			}
		}
	}

	/**
	 * The document is saved with true only if the controller is initialized, but
	 * RC_SEND_CHECK_LIST is returned and the screen closes either way.
	 */
	@OnOptionsItemSelected(R.id.item_action_done)
	public void save(MenuItem item) {
		if (CheckListController.getInst().isInitialized()) {
			CheckListController.getInst().save(true, null);
		}
		setResult(RC_SEND_CHECK_LIST);
		finish();
	}


	/**
	 * Returns RC_CANCEL without saving here; onDestroy still saves changes that are not yet saved.
	 */
	@OnOptionsItemSelected(R.id.item_action_skip)
	public void skip(MenuItem item) {
		setResult(RC_CANCEL);
		finish();
	}

	/**
	 * Set as the controller's background listener only between onResume and onPause. Spinner
	 * changes are posted to the UI thread, and errors go to the shared exception handler.
	 */
	private ProgressListener<Void> backgroundListener = new ProgressListener<Void>() {
		@Override
		public void onStart(Void e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setProgressBarIndeterminateVisibility(true);
				}
			});
		}

		@Override
		public void onEnd(Void e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setProgressBarIndeterminateVisibility(false);
				}
			});
		}

		@Override
		public void onException(Void e, final Throwable t) {
			ActivityExceptionHandler.handleException(t);
		}
	};




	/**
	 * Tapping the camera in the photos fragment behaves like the photo menu item, with no
	 * MenuItem.
	 */
	@Override
	public void onClick() {
		camera(null);
	}


	/**
	 * The attachment is deleted only after the user confirms, and the photo list reloads when the
	 * delete ends.
	 */
	@Override
	public void onDelete(final long imageId) {
		showYesNoDialog(R.string.sure_delete_photo_question, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MTController.getInst().deleteAttachment(imageId, new SimpleProgressListener<Void>() {
					@Override
					public void onEnd(Void e) {
						super.onEnd(e);
						imagesFragment.reload();
					}
				});
			}
		});
	}

	@Override
	public void onClick(long imageId) {
		Gallery.previewImage(CheckListActivity.this, imageId);
	}

	@Override
	public void onFieldClick(View view, CheckValue checkValue) {
		// A checkbox stores "true" when checked and an empty string when cleared; a lookup failure
		// is silently ignored.
		if (view instanceof CheckBox) {
			try {
				CheckListController.getInst().setValue(checkValue.getItem(), ((CheckBox) view).isChecked() ? "true" : "");
			} catch (ObjectNotFondException e) {
			}
		} else {
			// Other fields open a keyboard dialog; any fragment tagged "dialog" is removed first,
			// and the transaction goes on the back stack.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			KeyboardDialogFragment newFragment = KeyboardDialogFragment.newInstance(checkValue);
			// The entered value is written to the controller, and the fields page reloads on the
			// UI thread; a failed lookup is reported through the exception handler.
			newFragment.setOnEnter(new KeyboardDialogFragment.OnEnter() {
				@Override
				public void onEnter(CheckValue pCheckValue, String pNewValue) {
					try {
						CheckListController.getInst().setValue(pCheckValue.getItem(), pNewValue);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fieldsFragment.reload();
							}
						});
					} catch (ObjectNotFondException e) {
						ActivityExceptionHandler.handleException(e);
					}
				}
			});
			newFragment.show(ft, checkValue.getItem().getName());
		}
	}

	@OnOptionsItemSelected(R.id.item_action_photo)
	public void camera(MenuItem item) {
		// Without external storage, or when the image directory cannot be made, an alert is shown
		// and no capture starts.
		if (Environment.getExternalStorageDirectory() == null || !Environment.getExternalStorageDirectory().exists()) {
			showAlert(R.string.error_memory_card_not_found);
			return;
		}
		final File storageDir = new File(MT.config().getImgDirPath());
		if (!storageDir.exists()) {
			if (!storageDir.mkdirs()) {
				showAlert(R.string.error_create_img_dir);
				return;
			}
		}

		// The file is named after the current time in milliseconds, for example 1234.jpg, which
		// keeps names distinct across captures.
		lastImageFile = new File(storageDir, System.currentTimeMillis() + ".jpg");

		Uri imageUri = Uri.fromFile(lastImageFile);
		// Sync stays off while the camera app owns the file; onActivityResult turns it back on.
		MTController.getInst().forbidSync(true);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

		// Request code 0 is the one onActivityResult checks for. A quality value of 1 asks
		// MediaStore for high quality.
		int videoQuality = 1;
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Sync is turned back on for every result, including a cancelled capture.
		MTController.getInst().forbidSync(false);
		if (resultCode == RESULT_OK && requestCode == 0) {

			// The photo is attached only if the camera actually wrote the file. If attaching
			// fails, the file is deleted and progress indicators are cleared; on success the photo
			// list reloads.
			if (lastImageFile != null && lastImageFile.exists()) {
				CheckListController.getInst().addAttachment(lastImageFile, "image/jpeg", null, new SimpleProgressListener<DocumentAttachment>() {
					@Override
					public void onException(DocumentAttachment e, Throwable t) {
						showDelayDlg(false);
						showProgressIndeterminate(false);
						MTController.getInst().forbidSync(false);
						ActivityExceptionHandler.handleException(getString(R.string.exception), t);
						if (lastImageFile != null && lastImageFile.exists()) {
							lastImageFile.delete();
						}
					}

					@Override
					public void onEnd(DocumentAttachment e) {
						super.onEnd(e);

						imagesFragment.reload();

					}
				});
			} else {
				showAlert(R.string.error_capture_image_file);
			}
		}
	}

}
