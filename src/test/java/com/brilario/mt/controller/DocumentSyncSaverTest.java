/*
 * Creates a collection document for retail R1 through IncassOrderController and saves it twice,
 * checking the stored Document row each time. The plain save must store NEW and clear the changed
 * flag. The send save, with nothing changed, must keep the same id and store the status
 * nextStatusForSend gives, leaving exactly one row. Every controller call is asynchronous, and
 * each is awaited through TestDb.Done before the next starts.
 */
package com.brilario.mt.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.brilario.mt.MT;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An editor's document is stored through DocumentSyncSaver: whole when changed, else its status. */
@RunWith(RobolectricTestRunner.class)
public class DocumentSyncSaverTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets a new, empty database, so the retail row is persisted here before any
        // document is made for it.
        TestDb.open();
        Retail retail = new Retail();
        retail.setRetailId("R1");
        retail.setName("Corner shop");
        MT.pm().persist(retail);
    }

    @Test
    public void sendingStoresTheStatusThatNextStatusForSendGives() throws Exception {
        IncassOrderController c = IncassOrderController.getInstance();
        TestDb.Done<Void> created = new TestDb.Done<Void>();
        c.newDocument("R1", created);
        created.await();
        c.setCollectionSum(100f);

        TestDb.Done<Void> saved = new TestDb.Done<Void>();
        c.save(false, saved);
        saved.await();
        // The id is read from the controller's document after the first save and is compared
        // against after the second.
        Long id = c.getDocument().getDocumentId();
        Document stored = MT.pm().find(Document.class, id);
        assertEquals(MTDocument.STATUS.NEW.ordinal(), stored.getStatus());
        assertFalse(c.isChanged());

        MTDocument.STATUS expected = MTController.getInst().nextStatusForSend(stored);
        // If sending kept NEW, the final status check would pass without the send updating
        // anything.
        assertNotEquals(MTDocument.STATUS.NEW, expected);
        TestDb.Done<Void> sent = new TestDb.Done<Void>();
        c.save(true, sent);
        sent.await();
        assertEquals(id, c.getDocument().getDocumentId());
        assertEquals(expected.ordinal(), MT.pm().find(Document.class, id).getStatus());
        // A single row shows the send updated the existing row rather than inserting a second one.
        assertEquals(1L, MT.pm().query(Document.class).count().longValue());
    }
}
