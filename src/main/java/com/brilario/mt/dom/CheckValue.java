package com.brilario.mt.dom;

import com.brilario.mt.dom.bind.BindItem;

import java.io.Serializable;

/**
 * A check list item with the value entered for it; null until entered. Serializable, since it
 * travels in a dialog's arguments.
 */
public class CheckValue implements Serializable {

      private BindItem item;
      private String value;

      public BindItem getItem() {
            return item;
      }

      public void setItem(BindItem item) {
            this.item = item;
      }

      public String getValue() {
            return value;
      }

      public void setValue(String value) {
            this.value = value;
      }

      @Override
      public String toString() {
            return "CheckValue{" +
                "item=" + item +
                ", value='" + value + '\'' +
                '}';
      }
}
