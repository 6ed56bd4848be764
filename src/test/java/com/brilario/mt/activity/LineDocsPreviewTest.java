/*
 * Opens the preview of an order queued for sending and checks that its status button returns the
 * order to NEW and closes the screen. It then opens an order marked received under server id 77.
 * There the button, after a confirming dialog, marks the order cancelled and FOR_SEND and closes
 * the screen with RC_DOC_STATE_CHANGED as its result.
 */
package com.brilario.mt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.order.OrderInfoFragment;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A sent order's preview: its status button withdraws it from the queue or cancels it once received. */
@RunWith(RobolectricTestRunner.class)
public class LineDocsPreviewTest {

    @Test
    public void statusButtonWithdrawsOrCancels() throws Exception {
        // This runs before Docs stores anything through MT.pm().
        TestDb.open();
        Retail retail = Docs.retail();
        Document queued = Docs.order(retail, new Date(), MTDocument.STATUS.FOR_SEND);
        LineDocsPreviewActivity screen = open(queued);
        DocInfoFragment info = Docs.fragment(screen, OrderInfoFragment.class);
        // A queued order offers document_cancel_receive rather than doc_cancel.
        assertEquals(screen.getString(R.string.document_cancel_receive), info.statusButton.getText().toString());
        info.statusButton.performClick();
        waitFinished(screen);
        assertEquals(MTDocument.STATUS.NEW.ordinal(), MT.pm().find(Document.class, queued.getDocumentId()).getStatus());

        // Stored as NEW, then rewritten as RECEIVED with guid 77, the way a sync would mark it.
        Document received = Docs.received(Docs.order(retail, new Date(), MTDocument.STATUS.NEW), 77);
        screen = open(received);
        info = Docs.fragment(screen, OrderInfoFragment.class);
        assertEquals(screen.getString(R.string.doc_cancel), info.statusButton.getText().toString());
        assertEquals(View.VISIBLE, info.newFromGivenBtn.getVisibility());
        info.statusButton.performClick();
        // Lets the click's confirmation dialog show before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFinished(screen);
        Document cancelled = MT.pm().find(Document.class, received.getDocumentId());
        assertTrue(cancelled.isCancelled());
        // Cancelling a received order sets the cancelled flag and puts the order back to FOR_SEND,
        // and the row is still found, not deleted.
        assertEquals(MTDocument.STATUS.FOR_SEND.ordinal(), cancelled.getStatus());
        assertEquals(DocInfoFragment.RC_DOC_STATE_CHANGED, shadowOf(screen).getResultCode());
    }

    /**
     * Builds the preview for the document id and polls up to 100 times, 50 ms apart (about 5 s),
     * until previewFragment is set. It then idles the main looper once more so that pending work
     * settles.
     */
    private static LineDocsPreviewActivity open(Document d) throws Exception {
        Intent intent = new Intent(MT.getContext(), LineDocsPreviewActivity.class).putExtra("docId", d.getDocumentId());
        LineDocsPreviewActivity screen = Robolectric.buildActivity(LineDocsPreviewActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && screen.previewFragment == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void waitFinished(LineDocsPreviewActivity screen) throws Exception {
        // Uses the same 5 s polling as open, then fails if the screen has still not called finish.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
    }
}
