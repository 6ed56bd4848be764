/*
 * Abstract base for documents made of goods lines, adding a line list to the inherited document
 * fields.
 */
package com.brilario.mt.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MTListDocument extends MTDocument {
      /**
       * Starts empty and synchronized; setItems replaces it with the given list as is, which need
       * not be synchronized.
       */
      private List<MTLine> items = Collections.synchronizedList(new ArrayList<MTLine>());

      public List<MTLine> getItems() {
            return items;
      }

      public void setItems(List<MTLine> items) {
            this.items = items;
      }

      /**
       * Prints the inherited fields and every line.
       */
      @Override
      public String toString() {
            return "MTListDocument{" +
                "documentId=" + getDocumentId() +
                ", number='" + getNumber() + '\'' +
                ", date=" + getDate() +
                ", retail=" + getRetail() +
                ", status=" + getStatus() +
                ", note='" + getNote() + '\'' +
                ", items=" + items +
                '}';
      }
}
