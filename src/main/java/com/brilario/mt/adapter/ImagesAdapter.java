/*
 * Shows a document's attachments as image thumbnails. reload asks the controller for attachment
 * ids asynchronously, swaps them into the list under its lock and posts notifyDataSetChanged
 * through the handler. For each row, getView checks whether the attachment's file is missing,
 * changed or original. It shows a placeholder for the first two. For an original file it loads the
 * bytes into memory and decodes them on the handler's thread, provided the image view still
 * belongs to that attachment.
 */
package com.brilario.mt.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.mt.R;
import com.brilario.mt.controller.BaseDocumentController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTController.AttachmentStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImagesAdapter extends BaseAdapter implements ReloadableAdapter {
	private BaseDocumentController controller;
	private boolean smallSize;
	/**
	 * A synchronized list because the reload callback may write it on the thread that delivers the
	 * listener result while the adapter reads it for the UI.
	 */
	private final List<Long> items = Collections.synchronizedList(new ArrayList<Long>());
	
	private Activity activity;
	private Handler handler;
	
	public ImagesAdapter(Activity activity, Handler handler, BaseDocumentController controller, boolean smallSize) {
		super();
		this.activity = activity;
		this.handler = handler;
		this.controller = controller;
		this.smallSize = smallSize;
	}

	@Override
	public void reload() {
		this.controller.attachmentIds(new SimpleProgressListener<List<Long>>() {
			@Override
			public void onEnd(List<Long> result) {
				// Clear and refill happen under one lock so a reader never sees a half-replaced
				// list.
				synchronized (items) {
					items.clear();
					items.addAll(result);
				}
				// The notification is posted through the handler, which must run on the UI thread
				// for views to be updated there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
				super.onEnd(result);
			}
		});
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The attachment id doubles as the row id.
		return this.items.get(position);
	}
	
	@Override
	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Long attachmentId = items.get(position);
		Log.d("ASSISTEX", "Load attachment = " + attachmentId.toString());
		if (convertView == null) {
			// The size choice applies only when a new view is inflated; a recycled view keeps its
			// layout.
			int layout = this.smallSize ? R.layout.photo_list_item_s : R.layout.photo_list_item_m;			
			convertView = activity.getLayoutInflater().inflate(layout, null);
		}
		final ImageView img = (ImageView)convertView.findViewById(R.id.imageView);
		convertView.setTag(img.getTag());
		// Records which attachment this image view now stands for; the load callback compares
		// against it because the view may be recycled before the bytes arrive.
		img.setTag(R.id.imageView, attachmentId);

		// Stays NOT_FOUND if the status lookup throws, after the exception has been passed to the
		// handler.
		AttachmentStatus loadStatus = AttachmentStatus.NOT_FOUND;
		try {
			loadStatus = MTController.getInst().getAttachmentFilePersistenceStatus(attachmentId);
		} catch (Exception ex) {
			ActivityExceptionHandler.handleException(ex);
		}
		switch (loadStatus) {
		case NOT_FOUND:
			img.setImageDrawable(activity.getResources().getDrawable(R.drawable.file_not_found));
			break;
		case CHANGED:
			img.setImageDrawable(activity.getResources().getDrawable(R.drawable.file_was_changed));
			break;			
		case ORIGINAL:
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The content is written into the in-memory stream; on completion the decode is posted
			// to the handler.
			MTController.getInst().loadAttachmentContent(attachmentId,
					0, new ProgressListener<Void>() {
						public void onEnd(Void result) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										// If the view has meanwhile been rebound to another
										// attachment, the decoded bitmap is dropped rather than
										// shown in the wrong row.
										if (attachmentId.equals(img.getTag(R.id.imageView))) {
											img.setImageBitmap(BitmapFactory.decodeByteArray(bout.toByteArray(), 0, bout.size()));
										}
									} finally {
										// The stream is closed whether or not the bitmap was used.
										try {
											bout.close();
										} catch (IOException ex) {
										}
									}
								}
							});
						}
					}, bout);
			break;
		}
		return convertView;
	}
}
