/*
 * Stores a check list of two String items and opens CheckListActivity for retail R1 with it.
 * Values are entered through the keypad dialog of each field row, and two photos are taken through
 * the camera intent, with MediaStand answering the media provider call. One photo is deleted, the
 * list is finished, and the test reads the document queued for sending to check its values and its
 * single attachment. The helpers list, enter and photo all work on the field a, so the test must
 * start the activity into it before calling any of them.
 */
package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.checklist.CheckListActivity;
import com.brilario.mt.activity.checklist.CheckListFieldsFragment;
import com.brilario.mt.activity.checklist.CheckListImagesFragment;
import com.brilario.mt.controller.CheckListController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.bind.BindCheckReportItem;
import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A check list with photos: values through the keypad dialog, photos taken and deleted, sent. */
@RunWith(RobolectricTestRunner.class)
public class CheckListScreenTest {

    /**
     * Set by the test before any helper runs.
     */
    private CheckListActivity a;

    @Before
    public void setUp() throws Exception {
        // The shared screen data includes the retail R1 that the intent names.
        Screens.syncedData();
        // Registers MediaStand under the authority "media", so the provider call made after the
        // camera returns gets a Bundle pointing back at the output file.
        MediaStand.install();
        CheckList list = new CheckList();
        list.setCheckListId("CL1");
        list.setTitle("Display");
        list.setInputType("String");
        // The two items appear as row 0 (i1, "Shelf") and row 1 (i2, "Price tags").
        list.setXml("<CheckList inputType=\"String\"><Item id=\"i1\" name=\"Shelf\"/><Item id=\"i2\" name=\"Price tags\"/></CheckList>".getBytes("UTF-8"));
        MT.pm().persist(list);
    }

    /**
     * Returns the list of the first fragment of the given class whose view exists, or null while
     * no such view has been built. The await conditions in the test rely on that null.
     */
    private ListView list(Class<? extends Fragment> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) {
                return (ListView) f.getView().findViewById(android.R.id.list);
            }
        }
        return null;
    }

    /**
     * The array is indexed by digit value, so c - '0' turns the character '4' into index 4 and the
     * button R.id.num4.
     */
    private static final int[] DIGITS = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6,
        R.id.num7, R.id.num8, R.id.num9};

    /** Opens the keypad of a row, presses the digits and save; whether the dialog closed. */
    private boolean enter(int row, String typed) {
        ListView fields = list(CheckListFieldsFragment.class);
        // The click goes through the adapter's own row view. Idling the main looper afterwards
        // lets the keypad dialog fragment be added before it is looked up.
        fields.performItemClick(fields.getAdapter().getView(row, null, fields), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The keypad is tagged with the item's name, so row 1 is found under "Price tags".
        DialogFragment keypad = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(
                CheckListController.getInst().getItems().get(row).getItem().getName());
        for (char c : typed.toCharArray()) {
            keypad.getView().findViewById(DIGITS[c - '0']).performClick();
        }
        keypad.getView().findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After save and an idle, a keypad that is no longer added was dismissed, meaning the
        // value was accepted. A keypad still added means the value was refused.
        return !keypad.isAdded();
    }

    /**
     * Plays the camera's part. It presses the photo action, takes the started intent, and writes a
     * 40 by 30 JPEG to the intent's EXTRA_OUTPUT path. It then returns RESULT_OK and waits until
     * the images list has grown by exactly one.
     */
    private void photo() throws Exception {
        shadowOf(a).clickMenuItem(R.id.item_action_photo);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The count is read before the result is delivered, so the wait compares against the size
        // before this photo was added.
        final int before = list(CheckListImagesFragment.class).getAdapter().getCount();
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Screens.await(() -> list(CheckListImagesFragment.class).getAdapter().getCount() == before + 1);
    }

    @Test
    public void valuesFromTheKeypadAndPhotosAreSent() throws Exception {
        Intent i = new Intent(MT.getContext(), CheckListActivity.class).putExtra("retailId", "R1").putExtra("checkListId", "CL1");
        a = Screens.start(CheckListActivity.class, i);
        // The screen counts as ready once both fragments have views and the fields adapter shows
        // both items.
        Screens.await(() -> list(CheckListFieldsFragment.class) != null && list(CheckListFieldsFragment.class).getAdapter() != null
                && list(CheckListFieldsFragment.class).getAdapter().getCount() == 2 && list(CheckListImagesFragment.class) != null);

        // too big for an integer: refused, the dialog stays and the value unset
        assertTrue(!enter(0, "99999999999"));
        // The refusal is shown as an alert carrying the integer-value error text.
        assertTrue(OrderScreenTest.alerted(a.getString(R.string.error_int_value_req)));
        assertNull(CheckListController.getInst().getItems().get(0).getValue());
        // Typing "042" stores "42", so the leading zero is dropped.
        assertTrue(enter(1, "042"));
        assertEquals("42", CheckListController.getInst().getItems().get(1).getValue());

        photo();
        photo();
        ListView images = list(CheckListImagesFragment.class);
        // The second image's id is kept. The first is deleted, and the deletion only takes effect
        // once the confirmation dialog's positive button is pressed.
        final long kept = images.getAdapter().getItemId(1);
        a.onDelete(images.getAdapter().getItemId(0));
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.await(() -> list(CheckListImagesFragment.class).getAdapter().getCount() == 1);

        shadowOf(a).clickMenuItem(R.id.item_action_done);
        assertEquals(CheckListActivity.RC_SEND_CHECK_LIST, shadowOf(a).getResultCode());
        // Looks up the check-list document that is ready to send.
        Document d = Screens.readyToSend(MTDocument.DOCTYPE.CHECKLIST.ordinal());
        Map<String, String> sent = new HashMap<String, String>();
        // Maps each sent item id to its value. i1 was never given a value, so assertNull holds
        // whether it is missing from the map or present with a null value.
        for (BindCheckReportItem item : Screens.sent(d).getCheckReport().getItems()) {
            sent.put(item.getItemId(), item.getValue());
        }
        assertEquals("42", sent.get("i2"));
        assertNull(sent.get("i1"));
        // Only the photo that was not deleted is attached to the sent document.
        assertEquals(java.util.Collections.singletonList(kept), MTController.getInst().attachmentIdsListSynchronous(d.getDocumentId()));
    }
}
