/*
 * Checks the message screens on channels stored as RSS feed bytes. Two channels hold three
 * messages in all. The list shows all three, and choosing the promo channel narrows it to one and
 * sets it as the title. Opening that message stores its known hash, lowers the unread count from 3
 * to 2 and cancels notification 1. The started RssItemActivity shows the title and a link that
 * opens the item's address. waitFor is shared with the other tests of this package.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.RssActivity;
import com.brilario.mt.activity.RssItemActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MainPageBean;
import com.brilario.mt.controller.NotificationHelper;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.entity.RssChannel;
import com.brilario.mt.entity.RssKnownMessageHash;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Messages of all channels are listed, the channel filter narrows them, and opening one marks it
 * read: the unread count and the notification drop, and the item shows with its link.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void listFilterAndRead() throws Exception {
        Enrolled.open();
        // The news feed holds two items and reports a quantity of 2; promo holds one, so three
        // messages are unread in all.
        channel("news", item("Plan", "https://example.com/news/1", "Mon, 01 Dec 2025 09:00:00 +0300")
                + item("Stock", "https://example.com/news/2", "Tue, 02 Dec 2025 14:30:00 +0300"), 2);
        channel("promo", item("Cookies", "https://example.com/promo/1", "Wed, 03 Dec 2025 08:15:00 +0300"), 1);
        // Notification 1 is posted first so the test can see it cancelled once a message is read.
        NotificationHelper.getInst().notify(NotificationHelper.MessageType.NEW_RSS_MESSAGES);
        NotificationManager nm = (NotificationManager) MT.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));

        final RssActivity a = Robolectric.buildActivity(RssActivity.class).setup().get();
        final ListView lv = a.getListView();
        waitFor(() -> lv.getAdapter().getCount() == 3);

        // Cleared so that the latest dialog below is the channel chooser opened by this click.
        ShadowAlertDialog.reset();
        shadowOf(a).clickMenuItem(R.id.select_channel);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the chooser is the promo channel, as the title check below confirms.
        shadowOf(dlg).clickOnItem(2);
        // the list is filled first, then the title is set on the UI thread
        waitFor(() -> lv.getAdapter().getCount() == 1 && "promo".equals(a.getTitle().toString()));

        // Opening the only remaining row stores its hash, so it counts as read.
        lv.performItemClick(null, 0, 0);
        waitFor(() -> MT.pm().query(RssKnownMessageHash.class).count() == 1);
        TestDb.Done<MainPageBean> bean = new TestDb.Done<MainPageBean>();
        MTController.getInst().composeMainPageBean(bean);
        // 3 unread minus the one just opened gives 2.
        assertEquals(2, bean.await().getUnreadMessageQty());
        assertNull(shadowOf(nm).getNotification(1));

        // The same click started RssItemActivity, which is built here from that intent.
        Intent open = shadowOf(a).getNextStartedActivity();
        RssItemActivity item = Robolectric.buildActivity(RssItemActivity.class, open).setup().get();
        assertEquals("Cookies", ((TextView) item.findViewById(R.id.title)).getText().toString());
        View link = item.findViewById(R.id.link);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        // Clicking the link starts an activity whose data is the item's link.
        assertEquals("https://example.com/promo/1", shadowOf(item).getNextStartedActivity().getDataString());
    }

    /**
     * Builds one RSS 2.0 item whose guid equals its link and whose description is the title plus "
     * text".
     */
    private static String item(String title, String link, String date) {
        return "<item><title>" + title + "</title><link>" + link + "</link><description>" + title + " text</description><pubDate>"
                + date + "</pubDate><guid>" + link + "</guid></item>";
    }

    /**
     * The whole feed is stored as UTF-8 bytes in the channel, with the uri equal to the name and
     * qty as its message quantity.
     */
    private static void channel(String name, String items, long qty) throws Exception {
        RssChannel ch = new RssChannel();
        ch.setName(name);
        ch.setUri(name);
        ch.setMessageQuantity(qty);
        ch.setData(("<rss version=\"2.0\"><channel><title>" + name + "</title>" + items + "</channel></rss>").getBytes("UTF-8"));
        MT.pm().persist(ch);
    }

    /**
     * Polls up to 200 times at 50 ms (about ten seconds), idling the main looper each round so
     * posted UI work runs; the final assertion fails if the condition never held.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, done.call());
    }
}
