/*
 * Contract for telling whether a list entry is a group item.
 */
package com.brilario.mt.dom;

public interface ReturnGroupLabel {
      public boolean isGroupItem();
}
