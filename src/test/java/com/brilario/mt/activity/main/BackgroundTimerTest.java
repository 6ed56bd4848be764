/*
 * Exercises MTBackgroundTimer as the alarm of MTServiceStarter fires it. In the first test,
 * background sync is off and there are two unread messages. The tick leaves sync stopped, posts
 * notification 1 with the count, and listens for a location that it writes into the NEW document
 * of today. In the second test, a local back office runs, the main screen has been destroyed and
 * the last sync is older than the interval. There, a tick sends the saved incass order, which
 * comes back RECEIVED, and moves LAST_SYNC to now.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brilario.mt.MT;
import com.brilario.mt.MTBackgroundTimer;
import com.brilario.mt.MTProperties;
import com.brilario.mt.MTServiceStarter;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.controller.IncassOrderController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.LogEntry;
import com.brilario.mt.entity.RssChannel;
import com.brilario.stub.BackOffice;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The service's alarm drives the timer: it posts the new-messages notification, syncs nothing
 * while background sync is off, and asks for a location fix that stamps a new document; with
 * background sync on and the app idle it sends the waiting documents and syncs.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTimerTest {

    @Test
    public void alarmTickNotifiesAndLocatesWithoutSyncing() throws Exception {
        Enrolled.open();
        Context app = RuntimeEnvironment.getApplication();
        // The location permission is granted so the tick can register for GPS updates; the
        // simulated fix below reaches it only through that registration.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With background sync off, the waiting FOR_SEND document must not start a sync.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("allowBackgroundSync", false).commit();
        RssChannel ch = new RssChannel();
        ch.setName("news");
        // The count of 2 is what the notification text ends with below.
        ch.setMessageQuantity(2);
        MT.pm().persist(ch);
        Document d = new Document();
        d.setStatus(MTDocument.STATUS.FOR_SEND.ordinal());
        MT.pm().persist(d);
        // A document dated now is the one the location fix is written into; the FOR_SEND one above
        // only checks that nothing is sent.
        Document fresh = new Document();
        fresh.setStatus(MTDocument.STATUS.NEW.ordinal());
        fresh.setDate(new Date());
        MT.pm().persist(fresh);

        // Creating the service schedules a repeating alarm every INTERVAL whose pending intent
        // targets MTBackgroundTimer; the test calls onReceive with that intent itself instead of
        // waiting.
        Robolectric.buildService(MTServiceStarter.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(MTServiceStarter.INTERVAL, alarm.interval);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MTBackgroundTimer.class.getName(), tick.getComponent().getClassName());
        new MTBackgroundTimer().onReceive(app, tick);

        assertFalse(MTController.getInst().isSyncStarted());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the new message count in its text, here ending in ": 2".
        assertTrue(shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString().endsWith(": 2"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the listener the tick registered.
        shadowOf(Looper.getMainLooper()).idle();
        Document stamped = MT.pm().find(Document.class, fresh.getDocumentId());
        assertEquals("gps", stamped.getLocationProvider());
        // The latitude is compared within 0.001, as the document keeps it as a float.
        assertEquals(55.75f, stamped.getLatitude(), 0.001f);
    }

    @Test
    public void idleTickSendsWaitingDocumentsAndSyncs() throws Exception {
        // The back office is stopped in finally, so a failed assertion does not leave it running
        // for later tests.
        BackOffice b = StandIn.start();
        try {
            StandIn.sync(2);
            Context app = RuntimeEnvironment.getApplication();
            // saveLocation is off, so the tick does not ask for a fix; the interval preference is
            // stored as the string "1".
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("saveLocation", false)
                    .putString("backgroundSyncInterval", "1").commit();
            IncassOrderController c = IncassOrderController.getInstance();
            TestDb.Done<Void> created = new TestDb.Done<Void>();
            c.newDocument("R1", created);
            // The new document must exist before the collection sum is set and the document saved.
            created.await();
            c.setCollectionSum(50f);
            TestDb.Done<Void> saved = new TestDb.Done<Void>();
            c.save(true, saved);
            saved.await();
            long id = c.getDocument().getDocumentId();

            // the agent left the app; the last sync was two minutes ago, the interval is one
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            // 120000 ms is two minutes, past the one-minute interval set above, so this tick is
            // due to sync.
            MT.properties().set(MTProperties.LAST_SYNC, System.currentTimeMillis() - 120000);
            new MTBackgroundTimer().onReceive(app, new Intent(app, MTBackgroundTimer.class));
            // Sending and syncing run in the background, so the test polls until two log entries
            // have been written.
            MessagesTest.waitFor(() -> MT.pm().query(LogEntry.class).count() == 2);
            assertEquals(MTDocument.STATUS.RECEIVED.ordinal(), MT.pm().find(Document.class, id).getStatus());
            // LAST_SYNC now lies within the last minute, no longer two minutes back.
            assertTrue(MT.properties().getAsLong(MTProperties.LAST_SYNC) > System.currentTimeMillis() - 60000);
        } finally {
            b.stop();
        }
    }
}
