/*
 * Parses a two-element channel list with XStreamFactory's XStream and checks that the uri, name
 * and lastUpdate attributes map onto Channel's getters.
 */
package com.brilario.mt.sync.bind;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The server's list of message channels, as the channel sync reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelListTest {

    @Test
    public void channelListIsRead() {
        @SuppressWarnings("unchecked")
        List<Channel> list = (List<Channel>) XStreamFactory.getXStream().fromXML(
                "<list><Channel uri=\"news\" name=\"News\" lastUpdate=\"1717660800000\"/><Channel uri=\"promo\" name=\"Promo\" lastUpdate=\"0\"/></list>");
        assertEquals(2, list.size());
        assertEquals("news", list.get(0).getUri());
        assertEquals("News", list.get(0).getName());
        // This value is beyond the int range, so lastUpdate must be read as a long to come back
        // exact.
        assertEquals(1717660800000L, list.get(0).getLastUpdate());
        assertEquals(0L, list.get(1).getLastUpdate());
    }
}
