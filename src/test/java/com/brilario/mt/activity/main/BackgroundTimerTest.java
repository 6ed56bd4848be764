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
import com.brilario.mt.MTServiceStarter;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.RssChannel;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The service's alarm drives the timer: it posts the new-messages notification, syncs nothing
 * while background sync is off, and asks for a location fix that stamps a new document.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTimerTest {

    @Test
    public void alarmTickNotifiesAndLocatesWithoutSyncing() throws Exception {
        Enrolled.open();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("allowBackgroundSync", false).commit();
        RssChannel ch = new RssChannel();
        ch.setName("news");
        ch.setMessageQuantity(2);
        MT.pm().persist(ch);
        Document d = new Document();
        d.setStatus(MTDocument.STATUS.FOR_SEND.ordinal());
        MT.pm().persist(d);
        Document fresh = new Document();
        fresh.setStatus(MTDocument.STATUS.NEW.ordinal());
        fresh.setDate(new Date());
        MT.pm().persist(fresh);

        Robolectric.buildService(MTServiceStarter.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(MTServiceStarter.INTERVAL, alarm.interval);
        Intent tick = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MTBackgroundTimer.class.getName(), tick.getComponent().getClassName());
        new MTBackgroundTimer().onReceive(app, tick);

        assertFalse(MTController.getInst().isSyncStarted());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString().endsWith(": 2"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Document stamped = MT.pm().find(Document.class, fresh.getDocumentId());
        assertEquals("gps", stamped.getLocationProvider());
        assertEquals(55.75f, stamped.getLatitude(), 0.001f);
    }
}
