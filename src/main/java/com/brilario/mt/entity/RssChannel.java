package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;

/**
 * Locally kept RSS channel: its uri on the server, the last downloaded feed and its item count.
 */
@Entity
public class RssChannel {

    // Generated on insert, so it is 0 until the row is saved.
    @Id(autoIncrement = true)
    private long rssChannelId;

    private String uri;
    private String name;
    // Time of the last download, epoch milliseconds.
    private long lastUpdate;
    // Raw feed XML, stored as a large object.
    @Lob
    private byte[] data;
    private long messageQuantity;

    public long getRssChannelId() {
        return rssChannelId;
    }

    public void setRssChannelId(long rssChannelId) {
        this.rssChannelId = rssChannelId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getMessageQuantity() {
        return messageQuantity;
    }

    public void setMessageQuantity(long messageQuantity) {
        this.messageQuantity = messageQuantity;
    }
}
