/*
 * Parses an RSS 2.0 string with Rss.factory() three times: twice the same and once with the second
 * item's title changed. It checks the parsed fields and shows that Item.hashCode follows the
 * item's content, not the parse run. ExtRssItem, built from a parsed item, gives the same hash.
 */
package com.brilario.mt.dom.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.brilario.mt.dom.ExtRssItem;

/** A channel's feed is read into items whose hash, stored to mark a message read, survives re-reading. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RssFeedTest {

    /**
     * Builds a two-item channel in which only the second item's title varies. The second item has
     * no link and no pubDate.
     */
    private static String feed(String secondTitle) {
        return "<rss version=\"2.0\"><channel><title>News</title><link>https://example.test/</link><description>d</description>"
                + "<item><title>Prices</title><link>https://example.test/1</link><description>New prices</description>"
                + "<pubDate>Tue, 3 Jun 2014 10:15:00 +0000</pubDate><guid>1</guid></item>"
                + "<item><title>" + secondTitle + "</title><description>Plan</description><guid>2</guid></item>"
                + "</channel></rss>";
    }

    @Test
    public void itemsKeepTheirHashAcrossReads() {
        Rss first = (Rss) Rss.factory().fromXML(feed("Plan"));
        Rss again = (Rss) Rss.factory().fromXML(feed("Plan"));
        Rss edited = (Rss) Rss.factory().fromXML(feed("Plan (changed)"));
        Item prices = first.getChannel().getItems().get(0);
        assertEquals(2, first.getChannel().getItems().size());
        assertEquals("New prices", prices.getDescription());
        // The expected millis is the pubDate's instant taken with its +0000 offset, so the result
        // does not depend on the JVM's time zone.
        assertEquals(1401790500000L, prices.getPubDate().getTime());
        // An element that is missing from the XML leaves its field null.
        assertNull(first.getChannel().getItems().get(1).getLink());

        assertEquals(prices.hashCode(), again.getChannel().getItems().get(0).hashCode());
        // the list screen's copy of an item carries the same hash as the item read at sync
        assertEquals(prices.hashCode(), new ExtRssItem(prices, null).hashCode());
        // A changed title gives a different hash, so a hash stored for the old item no longer
        // matches the edited one.
        assertNotEquals(first.getChannel().getItems().get(1).hashCode(), edited.getChannel().getItems().get(1).hashCode());
    }

    @Test
    public void aFeedWithoutItemsHasNone() {
        Rss rss = (Rss) Rss.factory().fromXML("<rss version=\"2.0\"><channel><title>Empty</title></channel></rss>");
        // A channel with no item elements leaves the list null rather than empty.
        assertNull(rss.getChannel().getItems());
    }
}
