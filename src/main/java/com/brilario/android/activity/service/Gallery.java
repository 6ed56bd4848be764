package com.brilario.android.activity.service;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;

/**
 * Shows a photo attachment full size, over the whole screen; a tap closes it.
 */
public class Gallery {

	/**
	 * A photo whose file is missing or unreadable, or was changed after it was taken, shows the
	 * same picture as in the photo lists instead.
	 */
	public static void previewImage(Activity activity, long attachmentId) {
		Bitmap bitmap = null;
		MTController.AttachmentStatus status;
		try {
			status = MTController.getInst().getAttachmentFilePersistenceStatus(attachmentId);
			if (status == MTController.AttachmentStatus.ORIGINAL) {
				// resolution 1 is the photo itself, 0 its thumbnail
				bitmap = decode(MTController.getInst().getAttachmentFilePath(attachmentId, 1), activity.getResources().getDisplayMetrics());
			}
		} catch (Exception e) {
			ActivityExceptionHandler.handleException(e);
			return;
		}
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView view = new ImageView(activity);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageResource(status == MTController.AttachmentStatus.CHANGED ? R.drawable.file_was_changed : R.drawable.file_not_found);
		}
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Decodes the file at a power-of-two reduction that still covers the screen, so a camera photo
	 * does not take tens of megabytes: 3264x2448 on a 480x800 screen is read at 1/4, 816x612.
	 * Returns null when the file is missing or is no image.
	 */
	static Bitmap decode(String path, DisplayMetrics screen) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int side = Math.max(screen.widthPixels, screen.heightPixels);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= side) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
