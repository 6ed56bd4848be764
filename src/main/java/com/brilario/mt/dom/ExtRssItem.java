/*
 * Wraps an RSS Item together with the channel it belongs to and a flag marking it as new.
 */
package com.brilario.mt.dom;

import com.brilario.mt.dom.rss.Item;
import com.brilario.mt.entity.RssChannel;

public class ExtRssItem extends Item {

      private boolean newItem;

      private RssChannel channel;

      /**
       * Copies five fields from the given item at construction; newItem starts false until
       * setNewItem is called.
       */
      public ExtRssItem(Item item, RssChannel channel) {
            this.setDescription(item.getDescription());
            this.setGuid(item.getGuid());
            this.setLink(item.getLink());
            this.setPubDate(item.getPubDate());
            this.setTitle(item.getTitle());
            this.channel = channel;
      }

      public RssChannel getChannel() {
            return channel;
      }

      public void setChannel(RssChannel channel) {
            this.channel = channel;
      }

      public boolean isNewItem() {
            return newItem;
      }

      public void setNewItem(boolean newItem) {
            this.newItem = newItem;
      }
}
