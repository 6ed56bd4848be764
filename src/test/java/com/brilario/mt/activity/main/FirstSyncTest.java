/*
 * Runs the first sync against a local back office, started from menu item 4 of the main screen.
 * SyncActivity is built from the intent the click recorded. The test waits for its completion
 * alert and checks that progress rows were added. It then checks what the sync brought: retails,
 * channels with unread messages, one log entry for the sync, and device settings that disable the
 * downloadDocuments preference.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.MTPreferencesActivity;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MainPageBean;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.entity.LogEntry;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RssChannel;
import com.brilario.stub.BackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The first sync after enrolment, started from the main menu: it shows its progress, fills the
 * tables, brings the message channels and the device settings (which lock their preferences), and
 * ends with a log entry of a slow sync.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstSyncTest {

    @Test
    public void firstSyncFillsTheTables() throws Exception {
        BackOffice b = StandIn.start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Menu item 4 only starts SyncActivity, so the test builds that activity itself from
            // the started intent.
            main.findViewById(R.id.mainMenuLayout).findViewWithTag("main_menu_4").performClick();
            Intent start = shadowOf(main).getNextStartedActivity();
            assertEquals(SyncActivity.class.getName(), start.getComponent().getClassName());
            SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, start).setup().get();
            // The sync runs in the background and ends by showing an alert, which is polled for
            // here.
            MessagesTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(sync.getString(R.string.sync_status_sync_completed),
                    ((TextView) done.findViewById(android.R.id.message)).getText().toString());
            // The task container holds a row for each sync step shown while it runs.
            assertTrue(((ViewGroup) sync.findViewById(R.id.task_container)).getChildCount() > 0);

            assertTrue(MT.pm().query(Retail.class).count() > 0);
            assertTrue(MT.pm().query(RssChannel.class).count() > 0);
            TestDb.Done<MainPageBean> bean = new TestDb.Done<MainPageBean>();
            MTController.getInst().composeMainPageBean(bean);
            // The synced channels bring messages not yet read, so the count is above zero.
            assertTrue(bean.await().getUnreadMessageQty() > 0);
            // The log entry is written after the alert appears, so it is polled for as well.
            MessagesTest.waitFor(() -> MT.pm().query(LogEntry.class).count() == 1);
            LogEntry log = (LogEntry) MT.pm().query(LogEntry.class).iterate().next();
            assertEquals(1, log.getStatus());
            assertEquals(1, log.getSlowSync());

            MTPreferencesActivity prefs = Robolectric.buildActivity(MTPreferencesActivity.class).setup().get();
            // downloadDocuments is disabled by the device settings the sync brought, while
            // onlyPacks stays enabled.
            assertFalse(prefs.findPreference("downloadDocuments").isEnabled());
            assertTrue(prefs.findPreference("onlyPacks").isEnabled());
        } finally {
            b.stop();
        }
    }
}
