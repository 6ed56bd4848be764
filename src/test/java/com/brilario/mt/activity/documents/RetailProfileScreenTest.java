/*
 * Drives the retail profile screen against a form that setUp stores with four properties: a
 * select, a set, a text and a photo. The test fills each field through its widgets and writes a
 * JPEG into the file named by the camera intent. It then saves with the done menu item and decodes
 * the PROFILE document's XML to check each property's value; the photo property carries the id of
 * the document's first attachment. Last, it reopens the saved document to check that the set's
 * stored ticks come back and that one more tick is added to the stored value. The private find
 * helpers pick widgets by type and position in the generated fields area.
 */
package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.RetailProfileActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.ProfileController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.bind.BindRetailProperty;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.RetailProfileForm;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The retail profile: the server's form filled (spinner, multi-choice, text, photo), saved and sent. */
@RunWith(RobolectricTestRunner.class)
public class RetailProfileScreenTest {

    @Before
    public void setUp() throws Exception {
        // syncedData opens the new database, so it must run before the form is persisted, or the
        // form would land in a database the screen no longer reads.
        Screens.syncedData();
        RetailProfileForm form = new RetailProfileForm();
        form.setRetailProfileFormId("default");
        // Property order fixes the row order in fields_area that the test depends on: row 3 holds
        // the photo button, the only EditText is the owner's, and check boxes 0, 1 and 2 stand for
        // tea, milk and bread.
        form.setXml(("<Profile><Property id=\"size\" displayTitle=\"Shop size\" type=\"Select\" defaultValue=\"small\">"
                + "<Value>small</Value><Value>big</Value></Property>"
                + "<Property id=\"goods\" displayTitle=\"Goods\" type=\"Set\"><Value>tea</Value><Value>milk</Value><Value>bread</Value></Property>"
                + "<Property id=\"owner\" displayTitle=\"Owner\" type=\"Text\"/>"
                + "<Property id=\"front\" displayTitle=\"Front\" type=\"Photo\"/></Profile>").getBytes("UTF-8"));
        MT.pm().persist(form);
        MediaStand.install();
    }

    /**
     * The index is wrapped in a one-element array so that every branch of the recursion counts
     * down one shared counter; if there are fewer matches, the inner call returns null and
     * cls.cast passes it through.
     */
    private static <V extends View> V find(View root, Class<V> cls, int index) {
        int[] n = {index};
        return cls.cast(find(root, cls, n));
    }

    private static View find(View v, Class<?> cls, int[] n) {
        // The post-decrement returns the match found while the counter is still 0. For index 2
        // among check boxes, the first box takes it from 2 to 1, the second from 1 to 0, and the
        // third is returned. A view is tested before its children.
        if (cls.isInstance(v) && n[0]-- == 0) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched in order, and the first non-null result ends the walk, so no
            // later match decrements the counter.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, n);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void formFilledSavedAndSentAndTheRetailIsProfiled() throws Exception {
        Intent i = new Intent(MT.getContext(), RetailProfileActivity.class).putExtra("retailId", "R1");
        final RetailProfileActivity a = Screens.start(RetailProfileActivity.class, i);
        final LinearLayout fields = (LinearLayout) a.findViewById(R.id.fields_area);
        // The rows are built by background work after the screen starts, so the test waits until
        // all four exist.
        Screens.await(() -> fields.getChildCount() == 4);

        find(fields, Spinner.class, 0).setSelection(1);
        // Runs the main looper for 100 ms so that the spinner's selection is handled before other
        // fields change.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // This ticks tea and bread. The expected "tea,bread" below shows that ticked values are
        // joined with commas.
        find(fields, CheckBox.class, 0).performClick();
        find(fields, CheckBox.class, 2).performClick();
        find(fields, EditText.class, 0).setText("J. Smith");

        // The photo row's button starts an image-capture activity for result. The shadow records
        // that intent instead of launching a camera.
        fields.getChildAt(3).findViewWithTag("button").performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40×30 JPEG is written to the path in EXTRA_OUTPUT, as a camera would do, because the
        // result below carries no data.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo is taken in on background work, so the test waits until the controller holds a
        // value for the front field.
        Screens.await(() -> ProfileController.getInst().getFieldValue("front") != null);

        shadowOf(a).clickMenuItem(R.id.action_done);
        assertTrue(a.isFinishing());
        // Saving finishes the screen with result code 1.
        assertEquals(1, shadowOf(a).getResultCode());
        Document d = Screens.readyToSend(MTDocument.DOCTYPE.PROFILE.ordinal());
        Map<String, String> sent = new HashMap<String, String>();
        // This collects each sent property as id to value, so the checks below do not depend on
        // property order in the XML.
        for (BindRetailProperty p : Screens.sent(d).getRetailProfile().getRetailProperties()) {
            sent.put(p.getId(), p.getValue());
        }
        assertEquals("big", sent.get("size"));
        assertEquals("tea,bread", sent.get("goods"));
        assertEquals("J. Smith", sent.get("owner"));
        // The photo property's value is the id of the first attachment stored for this document.
        assertEquals(MTController.getInst().attachmentIdsListSynchronous(d.getDocumentId()).get(0).toString(), sent.get("front"));
        // Saving also records a last profile for retail R1.
        assertNotNull(MTController.getInst().searchLastProfileSynchronous("R1"));

        // reopened, the stored choices show ticked and a further tick keeps them
        RetailProfileActivity edit = Screens.start(RetailProfileActivity.class, new Intent(i).putExtra("docId", d.getDocumentId()));
        // Started with docId, the screen loads the stored values, not the form defaults.
        final LinearLayout again = (LinearLayout) edit.findViewById(R.id.fields_area);
        Screens.await(() -> again.getChildCount() == 4);
        assertTrue(find(again, CheckBox.class, 0).isChecked());
        assertTrue(find(again, CheckBox.class, 2).isChecked());
        find(again, CheckBox.class, 1).performClick();
        // Milk, ticked last, is appended after the stored values. The value therefore follows tick
        // order, not the form's order.
        assertEquals("tea,bread,milk", ProfileController.getInst().getFieldValue("goods"));
    }
}
