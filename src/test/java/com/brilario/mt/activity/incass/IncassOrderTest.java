/*
 * Checks the cash receipt editor's save validation and its refusal to open. The first test opens
 * IncassOrderActivity through PhotoTest and presses save repeatedly, each time supplying what the
 * last message asked for: photo, legal person, sum, attorney fields, then a positive sum.
 * assertRefused presses save and expects a dialog with the given message while the screen stays
 * open. The second test stores an unsent collection report and checks that newDocument shows a
 * refusal and starts no screen.
 */
package com.brilario.mt.activity.incass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.brilario.android.activity.BasePhotoActivity;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.Docs;
import com.brilario.mt.controller.IncassOrderController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.dom.MTIncassReport;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.IncassOrder;

import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A cash receipt: each missing field is refused with its message; complete, it is stored ready to send. */
@RunWith(RobolectricTestRunner.class)
public class IncassOrderTest {

    /** On a phone 360 dp wide the action bar holds all three buttons; "done" disables its own. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void refusedUntilCompleteThenSaved() throws Exception {
        TestDb.open();
        Docs.retail();
        // Photos need a writable image directory, so a fresh temp directory is set before the
        // screen opens.
        MT.config().setImgDirPath(Files.createTempDirectory("img").toString());
        final IncassOrderActivity screen = PhotoTest.open();

        assertRefused(screen, R.string.please_make_photo_with_attorney);
        PhotoTest.takePhoto(screen);
        assertRefused(screen, R.string.choose_legal_person);
        screen.legalPerson.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The label joins the name and the code; code LP1 is what the saved order must store.
        assertEquals("Trade Ltd, id: LP1", screen.legalPerson.getText().toString());
        assertRefused(screen, R.string.enter_incass_sum);
        // A negative sum gets past the empty-sum check; with the attorney fields still empty,
        // please_fill_fields comes first, and the sign is checked only after they are filled.
        screen.collectSumEditText.setText("-5");
        assertRefused(screen, R.string.please_fill_fields);
        screen.attorneyNumEditText.setText("A-7");
        screen.attorneyDatePicker.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month index 3 shows as 04 in the field's text.
        picker.updateDate(2024, 3, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-04-01", screen.attorneyDatePicker.getText().toString());
        assertRefused(screen, R.string.collection_sum_must_be_positive);

        // 150 is positive, so the next save passes every check.
        screen.collectSumEditText.setText("150");
        shadowOf(screen).clickMenuItem(R.id.ab_save);
        // The screen finishes after saving, so isFinishing is polled.
        Docs.await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(BasePhotoActivity.RC_READY, shadowOf(screen).getResultCode());
        Document d = MT.pm().find(Document.class, IncassOrderController.getInstance().getDocument().getDocumentId());
        // The stored status must be whatever nextStatusForSend gives for this document, not a
        // fixed value.
        assertEquals(MTController.getInst().nextStatusForSend(d).ordinal(), d.getStatus());
        IncassOrder order = MT.pm().find(IncassOrder.class, d.getDocumentId());
        assertEquals(150f, order.getCollectionSum(), 0f);
        assertEquals("A-7", order.getIncassOrderAttorneyNum());
        assertEquals("LP1", order.getLegalPersonCode());
    }

    @Test
    public void refusedWhileACollectionReportIsUnsent() throws Exception {
        TestDb.open();
        MTIncassReport report = new MTIncassReport();
        report.setIncassSum(0f);
        // An incassation report with sum 0 stored as FOR_SEND is the unsent report that blocks new
        // receipts.
        Docs.save(report, Docs.retail(), new Date(), STATUS.FOR_SEND);
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity acts as the caller; newDocument gets retail R1 and 0.
        IncassOrderActivity.newDocument(card, "R1", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started; the refusal appears as a dialog instead, and only the start of its
        // message is checked.
        assertNull(shadowOf(card).getNextStartedActivity());
        assertEquals(true, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Нельзя создать документ о приеме денег"));
    }

    /**
     * Requires that the message belongs to a dialog shown on save; the screen must not be
     * finishing, since a refused save keeps it open.
     */
    private static void assertRefused(IncassOrderActivity screen, int message) {
        shadowOf(screen).clickMenuItem(R.id.ab_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(false, screen.isFinishing());
    }
}
