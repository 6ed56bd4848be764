/*
 * Checks the photo list of an incass order screen. open builds the screen for retail R1. takePhoto
 * answers its camera intent by writing a JPEG into the requested file. A tap on the photo row then
 * shows the stored picture full size in a dialog that closes on tap, and the delete context
 * action, once confirmed, removes both the row and the DocumentAttachment. The static helpers are
 * package-visible and are also used by IncassReportsTest.
 */
package com.brilario.mt.activity.incass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ImageView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.Docs;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.entity.DocumentAttachment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A photo taken on a document screen: tapped it shows full size; its context action deletes it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Test
    public void viewFullSizeAndDelete() throws Exception {
        TestDb.open();
        Docs.retail();
        MT.config().setImgDirPath(Files.createTempDirectory("img").toString());
        final IncassOrderActivity screen = open();
        takePhoto(screen);

        // Photo rows follow the list's header views, so the first photo sits at the position equal
        // to the header count.
        screen.onItemClick(list(screen), null, list(screen).getHeaderViewsCount(), 0);
        Dialog full = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // the photo itself as stored (800 px, the default image quality), not a placeholder
        assertEquals(800, Math.max(shown.getWidth(), shown.getHeight()));
        // Tapping the full-size image dismisses its dialog.
        image.performClick();
        assertEquals(false, full.isShowing());

        // deletePhoto reads the row position from the menu info; it is the header count again, the
        // single photo.
        screen.deletePhoto(new RoboMenuItem(R.id.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, list(screen).getHeaderViewsCount(), 0);
            }
        });
        Docs.yes();
        // The row and the stored attachment are both removed after the confirmation, off the main
        // thread.
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return photos(screen) == 0 && MT.pm().query(DocumentAttachment.class).count() == 0;
            }
        });
    }

    static ListView list(Activity screen) {
        return (ListView) screen.findViewById(android.R.id.list);
    }

    static int photos(Activity screen) {
        // Header views are subtracted, so a screen with no photos gives 0.
        return list(screen).getAdapter().getCount() - list(screen).getHeaderViewsCount();
    }

    static IncassOrderActivity open() throws Exception {
        // The screen is opened for retail R1.
        Intent intent = new Intent(MT.getContext(), IncassOrderActivity.class).putExtra("retailId", "R1");
        final IncassOrderActivity screen = Robolectric.buildActivity(IncassOrderActivity.class, intent).setup().get();
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                // The screen sets this field during its own setup, which this wait lets finish
                // before the screen is returned.
                return screen.gpsIconImgV != null;
            }
        });
        return screen;
    }

    /** The camera menu item, as the camera app answers it: a picture in the file asked for. */
    static void takePhoto(final Activity screen) throws Exception {
        // Recorded so that the wait below expects exactly one more photo row.
        final int before = photos(screen);
        shadowOf(screen).clickMenuItem(R.id.ab_camera);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The screen names the output file in EXTRA_OUTPUT, and the camera app is expected to
        // write there.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(out);
        FileOutputStream file = new FileOutputStream(new File(out.getPath()));
        // A blank 640 by 480 bitmap, compressed as JPEG at quality 90, stands in for the camera's
        // picture.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        file.close();
        // The result carries no data intent, so the screen has to read the picture from the file
        // it asked for.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return photos(screen) == before + 1;
            }
        });
    }
}
