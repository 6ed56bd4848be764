/*
 * Checks that the list's journal action opens the journal for the tapped document, showing only
 * that document's entries, newest first. One received order is stored under guid 700, along with
 * three InboxJournalEntry rows: two for 700 and one for 701. The intent started by the journal
 * action is then used to build DocumentJournalActivity.
 */
package com.brilario.mt.activity.documentslist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.DocumentJournalActivity;
import com.brilario.mt.activity.Docs;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.entity.InboxJournalEntry;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The server's processing journal of a received document, newest entry first. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJournalTest {

    @After
    public void closeScreens() {
        Docs.closeScreens();
    }

    @Test
    public void journalOfAReceivedDocument() throws Exception {
        TestDb.open();
        // Guid 700, not the local document id, is the value the journal entries point to through
        // setDocumentId.
        Docs.received(Docs.order(Docs.retail(), new Date(), STATUS.NEW), 700);
        entry(700, 1000, "Accepted");
        entry(700, 2000, "Shipped");
        // This entry belongs to guid 701 and must be left out, so the journal shows two rows.
        entry(701, 3000, "Other document");

        DocumentsListActivity list = Docs.screen(DocumentsListActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        list.onContextItemSelected(new RoboMenuItem(R.id.journal) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        // The started intent is used unchanged to build the journal screen, so it must carry
        // everything that identifies the document.
        Intent intent = shadowOf(list).getNextStartedActivity();

        DocumentJournalActivity journal = Robolectric.buildActivity(DocumentJournalActivity.class, intent).setup().get();
        ListView rows = journal.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        // Shipped, at time 2000, comes before Accepted at 1000; the description is "about " plus
        // the title, as entry writes it.
        assertEquals("Shipped", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("about Shipped", ((TextView) first.findViewById(R.id.description)).getText().toString());
    }

    /**
     * Stores one entry with a fixed icon 1 and a description built from the title, so the row's
     * second text can be predicted.
     */
    private static void entry(long documentId, long time, String title) throws Exception {
        InboxJournalEntry e = new InboxJournalEntry();
        e.setDocumentId(documentId);
        e.setDatetime(time);
        e.setIcon(1);
        e.setTitle(title);
        e.setDescription("about " + title);
        MT.pm().persist(e);
    }
}
