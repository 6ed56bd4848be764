/*
 * Shows the report screen for one retail task: a status line, an editable note and a list of photo
 * attachments. onCreate finds the RetailTask from the intent or saved state, then loads its task
 * document or creates a new one through TaskReportController. When that finishes, it fills the
 * status and note on the UI thread and reloads the attachment ids for the controller's current
 * document. The action-bar camera button writes a capture to a file, and onActivityResult adds
 * that file as an attachment. Back or ready copies the note (and completion, on ready) into the
 * controller and saves before finishing.
 */
package com.brilario.mt.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brilario.android.activity.BaseFragmentActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.activity.service.Gallery;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.TaskReportController;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.DocumentAttachment;
import com.brilario.mt.entity.RetailTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ContentView(content = R.layout.task_attachment)
public class TaskAttachmentActivity extends BaseFragmentActivity {

	/**
	 * Result code the caller receives after the ready button is used.
	 */
	public static final int RC_READY = 1;
	public static final int RC_SKIP = 2;
	
	/**
	 * Content type sent with every captured photo to addAttachment.
	 */
	private static final String CT_JPEG_IMAGE = "image/jpeg";
	
	@BindView(R.id.noteTextEdit)
	private EditText noteTextEdit;
	@BindView(R.id.listView)
	ListView listView;
	@BindView(R.id.statusTextView)
	private TextView statusView;
	
	ImagesAdapter adapter;
	
	/**
	 * Note text as restored from the task; onBackPressed compares the current text with it to
	 * decide whether a save is needed.
	 */
	String noteStringOnInit = "";
	/**
	 * True shows the completed status and false the rejected one; the value is also passed to
	 * setCompleted when the task is marked ready.
	 */
	Boolean success = false;
	/**
	 * Set only by onReadyButtonClick; it forces a save on back even when the note is unchanged.
	 */
	private boolean isReady = false;
	
	RetailTask retailTask;
	
	/**
	 * Both arguments must be non-null: the id is turned into a string with toString and the flag
	 * is unboxed into the extra. The extra keys match the ones onCreate reads.
	 */
	public static void finishTask(Activity context, Long retailTaskId, Boolean success) {
		Intent intent = new Intent(context, TaskAttachmentActivity.class);
		intent.putExtra("retailTaskId", retailTaskId.toString());
		intent.putExtra("success", success);
		
		context.startActivityForResult(intent, 25800);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setProgressBarIndeterminateVisibility(false);
		
		initActionBar();
		
		adapter = new ImagesAdapter(this);
		listView.setAdapter(adapter);
		
		String rtId;
		
		// A first launch reads the intent; a recreated activity reads the bundle written by
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			rtId = getIntent().getStringExtra(RETAIL_TASK_ID_KEY);
			success = getIntent().getBooleanExtra(SUCCESS_KEY, false);
		} else {
			rtId = savedInstanceState.getString(RETAIL_TASK_ID_KEY);
			success = savedInstanceState.getBoolean(SUCCESS_KEY);
		}
		
		retailTask = MT.pm().find(RetailTask.class, rtId);
		
		// Without a task there is nothing to report on, so the screen alerts and finishes; return
		// keeps the code below from dereferencing null.
		if (retailTask == null) {
			showAlert(R.string.no_retail_task);
			finish();
			return;
		}

		// The document is looked up by retail id and task id; a null docId below selects
		// newDocument instead of loadDocument.
		final Document doc = TaskReportController.getInst().findTaskDocument(retailTask.getRetail().getRetailId(), retailTask.getTask().getTaskId());
		final Long docId = doc == null ? null : doc.getDocumentId();

		// Shared end callback for loadDocument and newDocument. It may run off the UI thread, so
		// view updates are posted with runOnUiThread. adapter.reload reads the controller's
		// current document, so it must run only after loading has finished.
		SimpleProgressListener<Void> comJob = new SimpleProgressListener<Void>() {

			@Override
			public void onEnd(Void result) {
				super.onEnd(result);
				runOnUiThread(new Runnable() {
					public void run() {
						StringBuilder builder = new StringBuilder();
						builder.append(getString(R.string.status)).append(": ");
						int color;
						if (success) {
							builder.append(getString(R.string.status_completed));
							color = DARK_GREEN;
						} else {
							builder.append(getString(R.string.status_rejected));
							color = Color.RED;
						}
						statusView.setText(builder.toString());
						statusView.setTextColor(color);
						
						// The note is restored only when the task has non-empty report text and a
						// document already existed; noteStringOnInit then equals the field, so
						// leaving without edits skips the save.
						if (retailTask.getReportText() != null && !retailTask.getReportText().equals("") && doc != null) {
							noteTextEdit.setText(retailTask.getReportText());
							noteStringOnInit = retailTask.getReportText();
						} 
					}
				});
				adapter.reload();
			}
			
		};

		if (docId != null) {
			TaskReportController.getInst().loadDocument(docId, comJob);
		} else {
			TaskReportController.getInst().newDocument(retailTask.getRetail().getRetailId(), retailTask.getTask().getTaskId(), comJob);
		}

		
	}
	
	/**
	 * Keys shared by the intent extras and the saved-state bundle; instance fields are initialised
	 * before onCreate runs.
	 */
	String SUCCESS_KEY = "success";
	String RETAIL_TASK_ID_KEY = "retailTaskId";
	@Override
	public void onBackPressed() {
		// Example: the note starts as "" and the user types "ok", so the texts differ and a save
		// runs with isReady false. With an unchanged note and no ready press, the screen just
		// finishes. After a save, finish waits for the save callback.
		if (noteTextEdit.getText().toString().equals(noteStringOnInit) && !isReady) {
			finish();
		} else {
			setTaskFields(isReady);
			
			TaskReportController.getInst().save(isReady, new SimpleProgressListener<Void>(){
				public void onEnd(Void result) {
					super.onEnd(result);
					TaskAttachmentActivity.this.finish();
				}
			});
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(SUCCESS_KEY, success);
		// Stored as a string, the same form the intent carries, so onCreate reads both paths
		// alike.
		outState.putString(RETAIL_TASK_ID_KEY, String.valueOf(retailTask.getRetailTaskId()));
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Holds attachment ids of the controller's current document; each row picks its image from the
	 * attachment file's status.
	 */
	public class ImagesAdapter extends BaseAdapter {

		private Context mContext;
		private final List<Long> items = Collections.synchronizedList(new ArrayList<Long>());
		
		public ImagesAdapter(Context context) {
			mContext = context;
		}

		public void reload() {
			// A null document id leaves the list as it is.
			Long docId = TaskReportController.getInst().getDocument().getDocumentId();
			if (docId != null) {
				Log.d("ASSISTEX", "DocId not null and equals to " + docId.toString());
				MTController.getInst().attachmentIdsList(docId, new SimpleProgressListener<List<Long>>() {

					@Override
					public void onEnd(final List<Long> res) {
						super.onEnd(res);
						// Clear and refill under one lock on the UI thread, right before the
						// UI is notified, so the list view never sees unannounced changes.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								synchronized(items) {
									items.clear();
									items.addAll(res);
								}
								adapter.notifyDataSetChanged();								
							}
						});
					}
				});
			} 
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// Row ids are just positions.
			return new Integer(position).longValue();
		}

		public boolean isEmpty() {
			return items.isEmpty();
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Long id = items.get(position);
			View root = convertView == null ? LayoutInflater.from(mContext).inflate(R.layout.photo_list_item_m, null) : convertView;
			
			final ImageView img = (ImageView)root.findViewById(R.id.imageView);
			
			// The image view is tagged with the attachment id it now shows; the async loader
			// checks this tag before setting a bitmap, so a recycled row never gets another
			// attachment's picture.
			root.setTag(img.getTag());
			img.setTag(R.id.imageView, id);
			root.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					PopupMenu popup = new PopupMenu(mContext, v);
					// Long press offers a single item; choosing it asks for confirmation, deletes
					// the attachment and reloads the list when the delete ends.
					popup.getMenu().add("\u0423\u0434\u0430\u043b\u0438\u0442\u044c").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							TaskAttachmentActivity.this.showYesNoDialog(R.string.sure_delete_photo_question, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MTController.getInst().deleteAttachment(id, new SimpleProgressListener<Void>() {
										
										@Override
										public void onEnd(Void result) {
											super.onEnd(result);
											reload();
										}
									});
								}
							});
							
							return false;
						}
					});
					popup.show();
					return true;
				}
			});

			// If the status check throws, the row falls back to the not-found image.
			MTController.AttachmentStatus status = MTController.AttachmentStatus.NOT_FOUND;
			try {
				status = MTController.getInst().getAttachmentFilePersistenceStatus(id);
			} catch (NoSuchAlgorithmException e1) {
				ActivityExceptionHandler.handleException(e1);
			}

			switch (status) {
			case ORIGINAL:
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// Content is streamed into bout asynchronously; on completion the bytes are
				// decoded on the UI thread.
				MTController.getInst().loadAttachmentContent(id, 0, new SimpleProgressListener<Void>() {
					
					@Override
					public void onException(Void input, Throwable e) {
						super.onException(input, e);
					}

					@Override
					public void onEnd(Void result) {
						super.onEnd(result);
						TaskAttachmentActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (id.equals(img.getTag(R.id.imageView))) {
										img.setImageBitmap(BitmapFactory.decodeByteArray(bout.toByteArray(), 0, bout.size()));
									}
								} finally {
									try {
										bout.close();
									} catch (IOException e) {
									}
								}
							}
						});
					}
				}, bout);
				break;
			case CHANGED:
				// Changed or missing files get a fixed drawable at once, without loading.
				img.setImageDrawable(getResources().getDrawable(R.drawable.file_was_changed));
				break;
			case NOT_FOUND:
				img.setImageDrawable(getResources().getDrawable(R.drawable.file_not_found));
				break;
			default:
				break;
			}
				
			root.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The id is read from items when clicked, not when the row was built.
					Gallery.previewImage(TaskAttachmentActivity.this, items.get(position));
				}
			});
			root.setClickable(true);
			root.setLongClickable(true);
			
			return root;
		}

	}
	
	/**
	 * The custom bar with add-photo and ready buttons is installed only on Honeycomb or later and
	 * only when an action bar exists.
	 */
	private void initActionBar() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ActionBar bar = getActionBar();
			if (bar != null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View customView = inflater.inflate(R.layout.task_attachment_actionbar, null);
				((ImageView)customView.findViewById(R.id.add_photo)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TaskAttachmentActivity.this.camera(null);
					}
				});
				((LinearLayout)customView.findViewById(R.id.ready_button)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TaskAttachmentActivity.this.onReadyButtonClick();
					}
				});
				// Shows only the custom view, hiding home and title.
				bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
				bar.setCustomView(customView);
			}
		}
	}
	
	/**
	 * Capture target kept across the camera round trip for onActivityResult; being static, it
	 * outlives a recreated activity in the same process.
	 */
	static File lastImageFile;
	
	public void camera(MenuItem item) {
		// Photos are stored on external storage, so capture stops when it is missing.
		if (Environment.getExternalStorageDirectory() == null || !Environment.getExternalStorageDirectory().exists()) {
			showAlert(R.string.error_memory_card_not_found);
			return;
		}
		File tempDir = new File(MT.config().getImgDirPath());
		if (!tempDir.exists()) {
			// mkdir creates only the last path element, so a missing parent fails here with an
			// alert.
			if (!tempDir.mkdir()) {
				showAlert(R.string.error_create_img_dir);
				return;
			}
		}
		
		// Names come from the current millisecond count, so a count of 12345 gives 12345.jpg.
		final File tempFile = new File(tempDir, System.currentTimeMillis() + ".jpg");
		lastImageFile = tempFile;
		final Uri tempUri = Uri.fromFile(tempFile);
		
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to this file; request code 0 is what onActivityResult
		// checks for.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
		cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		startActivityForResult(cameraIntent, 0);
	}
	
	public void onReadyButtonClick() {
		// The flag and result must be set before onBackPressed so that it takes the saving path
		// with isReady true.
		isReady = true;
		setResult(RC_READY);
		onBackPressed();
	}
	
	private void setTaskFields(boolean isReady) {
		TaskReportController controller = TaskReportController.getInst();
		
		// Completion is recorded only on ready; the note is copied every time.
		if (isReady) {
			controller.setCompleted(success);
		}
		controller.setNote(noteTextEdit.getText().toString());
	}
	
	final int DARK_GREEN = Color.parseColor("#007700");
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logHeapParams();
		
		// Only a successful capture for request code 0 is handled, and the file must exist on
		// disk.
		if (resultCode == RESULT_OK && requestCode == 0) {
			if (lastImageFile != null && lastImageFile.exists()) {
				try {
					// The list is reloaded after the attachment is added; any exception goes to
					// the shared handler.
					TaskReportController.getInst().addAttachment(
						lastImageFile, CT_JPEG_IMAGE, "", new SimpleProgressListener<DocumentAttachment>() {

						@Override
						public void onEnd(DocumentAttachment result) {
							super.onEnd(result);
							adapter.reload();
						}
						
					});
						
				} catch (Exception e) {
					ActivityExceptionHandler.handleException(e);
				}
			} else {
				showAlert(R.string.error_capture_image_file);
			}
		}
	}
	
	/**
	 * Writes current, maximum and free heap sizes to the verbose log.
	 */
	private void logHeapParams() {
		String heapSizeString = "Heap size: " + Runtime.getRuntime().totalMemory();
		String maxHeapSizeString = "Max heap size: " + Runtime.getRuntime().maxMemory(); 
		String heapFreeSizeString = "Heap free size: " + Runtime.getRuntime().freeMemory();
		Log.v("ASSISTEX", heapSizeString);
		Log.v("ASSISTEX", maxHeapSizeString);
		Log.v("ASSISTEX", heapFreeSizeString);
	}
}
