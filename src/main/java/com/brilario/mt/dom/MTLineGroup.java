package com.brilario.mt.dom;

/**
 * Header row of a ware group in the order and return lists. A null name stands for wares without
 * a group.
 */
public class MTLineGroup implements MTListItem, ReturnGroupLabel {

      private String name;

      public MTLineGroup(String name) {
            this.name = name;
      }

      @Override
      public String getName() {
            return name;
      }

      @Override
      public boolean isGroupItem() {
            return true;
      }
}
