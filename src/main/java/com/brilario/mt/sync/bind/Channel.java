package com.brilario.mt.sync.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A message channel in the server's channel list: its feed is fetched from the RSS url plus uri
 * when lastUpdate (milliseconds since the epoch) is newer than the device's copy.
 */
@XStreamAlias("Channel")
public class Channel {

    @XStreamAsAttribute
    private String uri;

    @XStreamAsAttribute
    private String name;

    @XStreamAsAttribute
    private long lastUpdate;

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }
}
