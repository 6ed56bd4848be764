/*
 * Writes two LogEntry rows directly through MT.pm(), then checks LogActivity and
 * LogDetailsActivity. The entry that started later must be at position 0, with a title made of its
 * start time formatted as dd.MM.yyyy HH:mm and its duration. Tapping that entry must open
 * LogDetailsActivity. That screen shows the error bytes as text, the sent and received sizes
 * through Util.size, and the text of R.string.sync_status_0.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.Util;
import com.brilario.mt.activity.LogActivity;
import com.brilario.mt.activity.LogDetailsActivity;
import com.brilario.mt.entity.LogEntry;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sync log lists entries newest first; a tapped entry shows its traffic and error. */
@RunWith(RobolectricTestRunner.class)
public class SyncLogTest {

    @Test
    public void newestFirstAndDetailsOfTheTappedOne() throws Exception {
        Enrolled.open();
        // The entries start at 1000000000000 ms and 1100000000000 ms after the epoch, so the
        // second one is newer and must be listed first even though it is stored last.
        entry(1000000000000L, 1, null);
        entry(1100000000000L, 0, "HTTP 402");

        LogActivity list = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView lv = list.getListView();
        // The list is measured and laid out by hand so that getChildAt returns row views. Without
        // a layout pass the ListView has no children.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 800);
        assertEquals(2, lv.getCount());
        TextView first = (TextView) lv.getChildAt(0).findViewById(R.id.title);
        // The duration comes from entry: the end minus the start is 65000 ms, which is 65 s, shown
        // as 1 min. 5 sec.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(1100000000000L)) + ", 1 min. 5 sec.",
                first.getText().toString());

        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(LogDetailsActivity.class.getName(), next.getComponent().getClassName());
        LogDetailsActivity details = Robolectric.buildActivity(LogDetailsActivity.class, next).setup().get();
        assertEquals("HTTP 402", ((TextView) details.findViewById(R.id.exception)).getText().toString());
        // Every entry is stored with 2048 and 4096 bytes, so the expected line is built with
        // Util.size itself rather than with fixed text.
        assertEquals(Util.size(2048) + "/" + Util.size(4096), ((TextView) details.findViewById(R.id.sendReceive)).getText().toString());
        assertEquals(details.getString(R.string.sync_status_0), ((TextView) details.findViewById(R.id.status)).getText().toString());
    }

    private static void entry(long start, int status, String error) throws Exception {
        LogEntry e = new LogEntry();
        e.setDtStart(new Date(start));
        e.setDtEnd(new Date(start + 65000));
        e.setStatus(status);
        e.setRequestDataSize(2048);
        e.setResponseDataSize(4096);
        // Stored as UTF-8 bytes. A null error leaves the older entry without an exception.
        e.setException(error == null ? null : error.getBytes("UTF-8"));
        MT.pm().persist(e);
    }
}
