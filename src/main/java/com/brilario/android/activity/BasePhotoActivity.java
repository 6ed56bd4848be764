/*
 * Abstract screen that lists a document's photo attachments, takes new ones with the camera app
 * and saves or skips the document. It is driven by a BaseDocumentController that subclasses
 * supply. Annotated methods handle the action bar and context menu through ViewBinder. A subclass
 * fills in hooks before and after the list is wired, plus a header view, title, validation and
 * pre-save actions. The result is RC_READY after a successful save and RC_CANCEL on skip. A
 * pending camera file is kept in a static field between launching the capture intent and
 * onActivityResult. Sync is forbidden only while the camera app is in front.
 */
package com.brilario.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.activity.service.Gallery;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnContextItemSelected;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.adapter.ImagesAdapter;
import com.brilario.mt.controller.BaseDocumentController;
import com.brilario.mt.controller.DocumentSyncSaver;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.entity.DocumentAttachment;

import java.io.File;

/**
 * content, optionsMenu and contextMenu are read by ViewBinder to inflate the layout and the two
 * menus without overriding the callbacks here.
 */
@ContentView(content = R.layout.list, optionsMenu = R.menu.action_bar_photo_skip_done, contextMenu = R.menu.gallery_image_context)
public abstract class BasePhotoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Result code passed to setResult after the document has been saved.
	 */
	public static final int RC_READY = 1;
	/**
	 * Result code passed to setResult when the user skips without saving.
	 */
	public static final int RC_CANCEL = 2;

	protected BaseDocumentController controller;

	/**
	 * Filled by ViewBinder from the list layout during BaseActivity.onCreate and shown by the
	 * ListView when the adapter has no rows.
	 */
	@BindView(android.R.id.empty)
	protected TextView emptyView;

	@BindView(android.R.id.list)
	protected ListView photosListView;

	protected ImagesAdapter mAdapter;
	
	/**
	 * Static, so it lives in the process rather than in this instance and still holds the path if
	 * this activity is recreated while the camera app runs.
	 */
	private static File lastImageFile;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first: it sets the layout and binds emptyView and photosListView, which the
		// rest of this method uses.
		super.onCreate(savedInstanceState);
		
		preOnCreate(savedInstanceState);

		// Taken after preOnCreate, so a subclass can prepare what getController needs there.
		controller = getController();

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(false);
			View customTitleView = getLayoutInflater().inflate(R.layout.doc_title_bar, null);
			((TextView) customTitleView.findViewById(R.id.titleText)).setText(title());
			// Only the custom view is shown, and the default title and home icon are turned off by
			// the mask.
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
					ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
			ab.setCustomView(customTitleView);
		}

		// The handler field is already non-null here, because instance initializers run before
		// onCreate.
		mAdapter = new ImagesAdapter(this, handler, controller, isSmallListItemPhotoSize());

		// Added before setAdapter. The false flag makes the header unselectable, and list
		// positions then count it, which is why later handlers subtract getHeaderViewsCount().
		photosListView.addHeaderView(inflateHeaderView(), null, false);
		photosListView.setEmptyView(emptyView);
		photosListView.setAdapter(mAdapter);
		photosListView.setOnItemClickListener(this);
		registerForContextMenu(photosListView);

		// Runs after the list is wired, so subclasses may use mAdapter and photosListView here.
		postOnCreate(savedInstanceState);
	}

	@OnOptionsItemSelected(R.id.ab_save)
	public void save(MenuItem item) {
		// Disabling the button blocks repeated taps. It is enabled again when validation fails, the
		// controller is not initialized or saving throws.
		findViewById(R.id.ab_save).setEnabled(false);
		if (fieldsAreValid()) {
			if (controller.isInitialized()) {
				controller.save(true, new ProgressListener<Void>() {
					// The parent listener is null, so super does nothing. beforeSetReadyActions
					// runs when saving starts.
					public void onStart(Void resultEntity) {
						super.onStart(resultEntity);
						beforeSetReadyActions();
					}

					public void onException(Void resultEntity, Throwable th) {
						// Posted to the UI thread so the button is re-enabled whichever thread
						// reports the failure.
						runOnUiThread(new Runnable() {
							public void run() {
								findViewById(R.id.ab_save).setEnabled(true);
							};
						});
					};

					public void onEnd(Void resultEntity) {
						// The caller receives RC_READY only on a completed save, and the activity
						// then closes.
						setResult(RC_READY);
						finish();
					};
				});
			} else {
				findViewById(R.id.ab_save).setEnabled(true);
			}
		} else {
			findViewById(R.id.ab_save).setEnabled(true);
		}
	}

	protected abstract boolean fieldsAreValid();

	protected abstract void beforeSetReadyActions();

	@OnOptionsItemSelected(R.id.ab_skipAndSend)
	public void skip(MenuItem item) {
		// Leaves without saving. onDestroy may still save unsaved changes in the background.
		setResult(RC_CANCEL);
		finish();
	}

	@OnOptionsItemSelected(R.id.ab_camera)
	public void camera(MenuItem item) {
		// Both checks are needed: a null directory or a missing one means no storage to write to.
		if (Environment.getExternalStorageDirectory() != null && Environment.getExternalStorageDirectory().exists()) {
			File imgDir = new File(MT.config().getImgDirPath());
			if (!imgDir.exists()) {
				// A failed mkdirs aborts the capture with an alert, and no intent is sent.
				if (!imgDir.mkdirs()) {
					showAlert(R.string.error_create_img_dir);
					return;
				}
			}
			// The timestamp gives each capture a distinct name, for example 1700000000000.jpg.
			lastImageFile = new File(imgDir, System.currentTimeMillis() + ".jpg");
			Uri lastImageUri = Uri.fromFile(lastImageFile);
			// Sync stays forbidden until onActivityResult or onResume re-allows it.
			MTController.getInst().forbidSync(true);
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to lastImageFile instead of
			// returning a thumbnail.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, lastImageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // high
			// Request code 0 is the value matched in onActivityResult.
			startActivityForResult(intent, 0);
		} else {
			showAlert(R.string.error_memory_card_not_found);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Re-allowed before the result check, so a cancelled capture also ends the sync block.
		MTController.getInst().forbidSync(false);
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case (0):
			// The file may be absent if the camera app did not write it, which is reported as a
			// capture error.
			if (lastImageFile != null && lastImageFile.exists()) {
				controller.addAttachment(lastImageFile, "image/jpeg", null, new SimpleProgressListener<DocumentAttachment>() {
					@Override
					public void onException(DocumentAttachment doc, Throwable th) {
						showDelayDlg(false);
						showProgressIndeterminate(false);
						MTController.getInst().forbidSync(false);
						ActivityExceptionHandler.handleException(getString(R.string.exception), th);
						// Removes the captured image, since it was not attached.
						if (lastImageFile != null && lastImageFile.exists()) {
							lastImageFile.delete();
						}
					}

					@Override
					public void onEnd(DocumentAttachment resultEntity) {
						super.onEnd(resultEntity);
						// Refreshes the list so the new photo appears.
						mAdapter.reload();
					};
				});
			} else {
				showAlert(R.string.error_capture_image_file);
			}
			break;
		}
	}

	/**
	 * Created at construction and passed to ImagesAdapter.
	 */
	protected final Handler handler = new Handler();

	@Override
	protected void onResume() {
		super.onResume();
		// Attached only while resumed and detached in onPause, so background progress updates
		// reach only a visible activity.
		controller.setBackgroundListener(backgroundListener);
		MTController.getInst().forbidSync(false);
		DocumentSyncSaver.getInst().setShowToast(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		controller.setBackgroundListener(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves in the background only when there are edits that were not saved, for example after
		// skip or back.
		if (controller.isChanged() && !controller.isSaved()) {
			controller.save(false, null);
		}
	}

	/**
	 * Toggles the title-bar spinner for controller background work. The spinner relies on the
	 * window feature requested in BaseActivity.onCreate.
	 */
	private ProgressListener<Void> backgroundListener = new ProgressListener<Void>() {
		@Override
		public void onStart(Void resultEntity) {
			runOnUiThread(new Runnable() {
				public void run() {
					// View calls are posted to the UI thread because onStart may be invoked from a
					// worker thread.
					setProgressBarIndeterminateVisibility(true);
				}
			});
		}

		@Override
		public void onEnd(Void resultEntity) {
			runOnUiThread(new Runnable() {
				public void run() {
					setProgressBarIndeterminateVisibility(false);
				}
			});
		}

		@Override
		public void onException(Void resultEntity, Throwable th) {
			ActivityExceptionHandler.handleException(th);
		}
	};

	protected SimpleProgressListener<Void> saveReadyDocListener = null;

	protected abstract BaseDocumentController getController();

	protected abstract View inflateHeaderView();

	protected abstract boolean isSmallListItemPhotoSize();

	protected abstract void preOnCreate(Bundle savedInstanceState);

	protected abstract void postOnCreate(Bundle savedInstanceState);

	@OnContextItemSelected(R.id.delete)
	public void deletePhoto(MenuItem item) {
		// The id check repeats the annotation's routing and only matches R.id.delete.
		if (item.getItemId() == R.id.delete) {
			// Converts the list position to an adapter index. With one header, position 3 becomes
			// adapter row 2.
			final int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position - photosListView.getHeaderViewsCount();
			showYesNoDialog(R.string.sure_delete_photo_question, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes by the adapter's item id only after the user confirms, then reloads
					// the list.
					MTController.getInst().deleteAttachment(mAdapter.getItemId(pos), new SimpleProgressListener<Void>() {
						@Override
						public void onEnd(Void resultEntity) {
							super.onEnd(resultEntity);
							mAdapter.reload();
						}
					});
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// Same header offset as deletePhoto: with one header, a tap on position 1 opens adapter
		// row 0.
		viewImage(mAdapter.getItemId(position - photosListView.getHeaderViewsCount()));
	}
	
	protected abstract String title();

	/**
	 * Overridable. By default it opens the attachment in the Gallery preview.
	 */
	protected void viewImage(long id) {
		Gallery.previewImage(this, id);
	}

}
