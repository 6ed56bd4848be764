/*
 * Contract for list entries: each supplies a display name.
 */
package com.brilario.mt.dom;

public interface MTListItem {
      String getName();
}
