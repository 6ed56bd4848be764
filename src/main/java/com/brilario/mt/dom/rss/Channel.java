package com.brilario.mt.dom.rss;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * The channel element of a feed. Its items follow one another directly, without a wrapping
 * element; with none, items stays null.
 */
@XStreamAlias("channel")
public class Channel {

    private String title;

    private String link;

    private String description;

    @XStreamImplicit(itemFieldName = "item")
    private List<Item> items;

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

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }
}
