/*
 * Seeds the rows behind the main screen's counters and reads them back from the menu. The rows are
 * three retails, one plan visit today, one document waiting to be sent, a channel with four
 * messages and a last sync time. Each menu item's additionalInfo text is filled in the background,
 * so the test polls until the sync counter appears.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RssChannel;
import com.brilario.mt.entity.SalesAgentPlan;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's counters come from the database rows. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void countersShowTheDatabase() throws Exception {
        Enrolled.open();
        for (String id : new String[]{"r1", "r2", "r3"}) {
            Retail r = new Retail();
            r.setRetailId(id);
            r.setName(id);
            MT.pm().persist(r);
        }
        SalesAgentPlan plan = new SalesAgentPlan();
        plan.setRetail(MT.pm().find(Retail.class, "r2"));
        // The visit date is today in yyyy-MM-dd form, so it counts as one of today's visits: 3
        // retails, 1 visit.
        plan.setVisitDateStr(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        MT.pm().persist(plan);
        Document d = new Document();
        d.setStatus(MTDocument.STATUS.FOR_SEND.ordinal());
        MT.pm().persist(d);
        RssChannel ch = new RssChannel();
        ch.setName("news");
        ch.setMessageQuantity(4);
        MT.pm().persist(ch);
        // The last sync is stored as epoch milliseconds under last_sync and shown back in
        // dd.MM.yyyy HH:mm form.
        MT.properties().set("last_sync", new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("02.03.2026 10:15").getTime());

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 100 times at 50 ms (about five seconds), idling the main looper so the
        // posted text updates run.
        for (int i = 0; i < 100 && info(a, 4).length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(a.getString(R.string.visits_additional, 3L, 1L), info(a, 0));
        assertEquals(a.getString(R.string.new_messages) + ": 4", info(a, 5));
        // The 1 is the single FOR_SEND document, shown together with the formatted last sync time.
        assertEquals(a.getString(R.string.sync_additional, 1L, "02.03.2026 10:15"), info(a, 4));
    }

    /**
     * Each menu entry is tagged main_menu_ plus its index and holds a TextView tagged
     * additionalInfo.
     */
    private static String info(MainActivity a, int item) {
        return ((TextView) a.findViewById(R.id.mainMenuLayout).findViewWithTag("main_menu_" + item)
                .findViewWithTag("additionalInfo")).getText().toString();
    }
}
