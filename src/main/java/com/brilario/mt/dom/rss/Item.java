package com.brilario.mt.dom.rss;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Arrays;
import java.util.Date;

/**
 * One message of a feed. equals and hashCode cover only the five feed fields, so an item read
 * again from the same feed, or copied into an ExtRssItem, has the same hash; that hash is stored
 * to mark the message read.
 */
@XStreamAlias("item")
public class Item {

    private String title;

    private String link;

    private String description;

    private Date pubDate;

    private String guid;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    private Object[] key() {
        return new Object[]{title, link, description, pubDate, guid};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Item && Arrays.equals(key(), ((Item) o).key());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key());
    }
}
