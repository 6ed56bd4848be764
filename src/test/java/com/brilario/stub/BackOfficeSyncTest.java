/*
 * Syncs the app end to end against an in-process BackOffice that reads a temp copy of stubs/data.
 * Before each test the data is copied and both ports are started on free ones. MTProperties is
 * pointed at the server and the device enrols with the token demo. sync() runs MODE_SYNC_ALL and
 * blocks on a latch until a listener callback reports the result, so each step of the test sees a
 * finished sync.
 */
package com.brilario.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Image;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.LogEntry;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailForProfile;
import com.brilario.mt.entity.RssChannel;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WareStock;
import com.brilario.mt.entity.Warehouse;
import com.brilario.mt.sync.SecureHttpClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A freshly enrolled app syncs with the stand-in back office, which reads a copy of stubs/data:
 * its tables fill from the data files, a document it sends comes back as an inbox entry, and after
 * an edit of a data file a fast sync brings that change alone.
 */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeSyncTest {

    /**
     * A new server is made for each test, so its in-memory state, including the used-token set,
     * starts empty and demo can enrol again.
     */
    private BackOffice server;
    /**
     * A private copy, so the test can edit data files without touching stubs/data.
     */
    private Path data;

    @Before
    public void enrol() throws Exception {
        data = Files.createTempDirectory("back-office");
        Path from = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk gives the root first and each directory before its contents. The root
            // resolves to data itself, still empty, which REPLACE_EXISTING may replace, and each
            // directory is copied as an empty one before its files.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 for both takes free ports, read back through httpsPort() and authPort().
        server = BackOffice.start(data.toFile(), 0, 0);
        TestDb.open();
        // Drops any key store loaded earlier. The auth port answers 403 to any certificate this
        // server did not issue, so the client must use the one from this enrolment.
        SecureHttpClient.deconfigure();
        MT.properties().setHost("127.0.0.1");
        MT.properties().setHttpsPort(Integer.toString(server.httpsPort()));
        MT.properties().setSecurePort(Integer.toString(server.authPort()));
        // The server looks the token up in the data files, issues a certificate for that agent,
        // and refuses the token if it comes again.
        SecureHttpClient.loadCertificateByToken("demo");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void fillsTablesTakesDocumentsAndBringsOnlyChanges() throws Exception {
        // The counts below are those of the copied data files, so changing stubs/data changes
        // them.
        sync();
        assertEquals(4, count(Retail.class));
        assertEquals(5, count(Ware.class));
        assertEquals(7, count(WareStock.class));
        assertEquals(2, count(RetailForProfile.class));
        // The stored image must have as many bytes as the file the server served.
        assertEquals(new File(data.toFile(), "images/drinks.png").length(), MT.pm().find(Image.class, "drinks").getContent().length);
        assertEquals("Новости компании", ((RssChannel) MT.pm().query(RssChannel.class).getFirstResult()).getName());
        assertEquals("Руб.", MT.config().getValue("currency"));
        assertEquals(1, lastLog().getSlowSync());

        // The order is saved with status FOR_SEND, so the next sync sends it. The sync after that
        // is expected to mark it RECEIVED and create an inbox entry under its guid.
        Document sent = MTController.getInst().saveDocumentSynchronous(order());
        sync();
        Document received = MT.pm().find(Document.class, sent.getDocumentId());
        assertEquals(MTDocument.STATUS.RECEIVED.ordinal(), received.getStatus());
        assertEquals("ORDER", MT.pm().find(InboxEntry.class, received.getGuid()).getDocType());
        // The server keeps the document by guid and returns it on the DOC URL; it is parsed with
        // BindDocument's XStream.
        HttpResponse kept = SecureHttpClient.execute(new HttpGet(MT.properties().url(MTProperties.DestinationURL.DOC) + "?id=" + received.getGuid()));
        assertEquals("ORDER", ((BindDocument) BindDocument.getXs().fromXML(kept.getEntity().getContent())).getDocType());

        // the device's own copy of R2 shows whether a sync sends what did not change
        Path retails = data.resolve("sync/02-retails.xml");
        // R1's name changes only in the data file, and R2 changes only on the device. A sync that
        // sent unchanged rows would overwrite R2's local name.
        Files.writeString(retails, Files.readString(retails).replace("Продукты у дома", "Продукты 24 часа"));
        Retail r2 = MT.pm().find(Retail.class, "R2");
        r2.setName("local");
        MT.pm().persist(r2);
        // commit() writes the preference synchronously, so it is in place before the sync starts.
        PreferenceManager.getDefaultSharedPreferences(MT.getContext()).edit().putBoolean("useWbXML", false).commit();
        sync();
        assertEquals("Продукты 24 часа", MT.pm().find(Retail.class, "R1").getName());
        assertEquals("local", MT.pm().find(Retail.class, "R2").getName());
        // A slowSync of 0 marks the last sync as a fast one.
        assertEquals(0, lastLog().getSlowSync());
    }

    /** A full sync as the app runs it: documents, channels, the xsync classes, images. */
    private static void sync() throws Exception {
        // Whichever callback fires counts the latch down; an error or a cancel is carried out of
        // the callback in failure.
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        Throwable[] failure = new Throwable[1];
        MTListener listener = new MTListener() {
            @Override
            public void onSyncComplete() {
                done.countDown();
            }

            @Override
            public void onSyncError(Throwable e) {
                failure[0] = e;
                done.countDown();
            }

            @Override
            public void onSyncCanceled() {
                failure[0] = new AssertionError("cancelled");
                done.countDown();
            }
        };
        MTController.getInst().addListener(listener);
        try {
            MTController.getInst().sync(MTController.MODE_SYNC_ALL);
            // Fails the test if no callback comes within 60 seconds.
            assertTrue(done.await(60, TimeUnit.SECONDS));
        } finally {
            // Removed in finally, so a listener left from a timed-out wait cannot count down a
            // later sync's latch.
            MTController.getInst().removeListener(listener);
        }
        if (failure[0] != null) {
            // Rethrown on the test thread so the sync's own error fails the test.
            throw new AssertionError(failure[0]);
        }
    }

    private static long count(Class<?> type) {
        return MT.pm().query(type).count();
    }

    private static LogEntry lastLog() {
        LogEntry last = null;
        // The last entry the query iterates is taken as the latest sync's log.
        for (Iterator<LogEntry> i = MT.pm().query(LogEntry.class).iterate(); i.hasNext(); ) {
            last = i.next();
        }
        return last;
    }

    private static MTOrder order() {
        MTOrder order = new MTOrder();
        // R3, WH1 and W3 are ids found in the copied data files.
        order.setRetail(MT.pm().find(Retail.class, "R3"));
        order.setDate(new Date());
        order.setNumber("1");
        order.setStatus(MTDocument.STATUS.FOR_SEND);
        order.setWarehouse(MT.pm().find(Warehouse.class, "WH1"));
        MTLine line = new MTLine();
        line.setWare(MT.pm().find(Ware.class, "W3"));
        // One line: 6 units of W3 at a gross price of 42.
        line.setQuantity(6f);
        line.setGrossPrice(42f);
        order.getItems().add(line);
        return order;
    }
}
