/*
 * Checks which screen a tap on each row of the documents list starts, by document type and by
 * whether it was received. It also checks that a preview answering RC_NEW_FROM_GIVEN makes the
 * list start a new order. Four documents a minute apart fix the rows: new order, received order,
 * received receipt, new receipt. The loop clicks each position and compares the started class with
 * opened at that index.
 */
package com.brilario.mt.activity.documentslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brilario.mt.activity.DocInfoFragment;
import com.brilario.mt.activity.Docs;
import com.brilario.mt.activity.LineDocsPreviewActivity;
import com.brilario.mt.activity.PreviewActivity;
import com.brilario.mt.activity.incass.IncassOrderActivity;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Retail;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tap on a listed document opens its editor while it is new, else its read-only preview, whose answer is handed on. */
@RunWith(RobolectricTestRunner.class)
public class OpenDocumentTest {

    @After
    public void closeScreens() {
        Docs.closeScreens();
    }

    @Test
    public void newOpensTheEditorSentThePreview() throws Exception {
        TestDb.open();
        Retail retail = Docs.retail();
        long now = System.currentTimeMillis();
        // the list is newest first
        Docs.order(retail, new Date(now), MTDocument.STATUS.NEW);
        // Guid 501 marks this order as received; received orders open LineDocsPreviewActivity,
        // while the received receipt (502) opens PreviewActivity.
        Docs.received(Docs.order(retail, new Date(now - 60000), MTDocument.STATUS.NEW), 501);
        Docs.received(Docs.incassOrder(retail, new Date(now - 120000), MTDocument.STATUS.NEW, 5f), 502);
        Docs.incassOrder(retail, new Date(now - 180000), MTDocument.STATUS.NEW, 5f);

        DocumentsListActivity screen = Docs.screen(DocumentsListActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        DocListFragment list = Docs.fragment(screen, DocListFragment.class);
        // Indexed by position: editors for the new documents at 0 and 3, previews for the received
        // ones at 1 and 2.
        Class<?>[] opened = {OrderActivity.class, LineDocsPreviewActivity.class, PreviewActivity.class, IncassOrderActivity.class};
        for (int pos = 0; pos < opened.length; pos++) {
            list.listView.performItemClick(null, pos, 0);
            // Each intent is consumed, so the next click reads only its own.
            assertEquals(opened[pos].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }

        // the sent order's preview answers "new by this one": a new order is built from it
        list.listView.performItemClick(null, 1, 0);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        // Hands the preview's result back to the list with the docId taken from the preview
        // intent, defaulting to 0.
        shadowOf(screen).receiveResult(preview, DocInfoFragment.RC_NEW_FROM_GIVEN, new Intent().putExtra("docId", preview.getLongExtra("docId", 0)));
        Intent order = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        // The default false makes this fail if the extra is missing.
        assertTrue(order.getBooleanExtra("newFromGiven", false));
    }
}
