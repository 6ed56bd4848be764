/*
 * Return document that refers to a source document by date and number and holds the returned lines
 * as ReturnItem objects.
 */
package com.brilario.mt.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MTReturn extends MTDocument {
      private Date byDocumentDate;

      private String byDocumentNumber;

      /**
       * Starts empty and synchronized; setItems stores the given list as is.
       */
      private List<ReturnItem> items = Collections.synchronizedList(new ArrayList<ReturnItem>());

      public Date getByDocumentDate() {
            return byDocumentDate;
      }

      public void setByDocumentDate(Date byDocumentDate) {
            this.byDocumentDate = byDocumentDate;
      }

      public String getByDocumentNumber() {
            return byDocumentNumber;
      }

      public void setByDocumentNumber(String byDocumentNumber) {
            this.byDocumentNumber = byDocumentNumber;
      }

      public List<ReturnItem> getItems() {
            return items;
      }

      public void setItems(List<ReturnItem> items) {
            this.items = items;
      }

      /**
       * Prints only this class's own fields, not the inherited document id, number, date or
       * status.
       */
      @Override
      public String toString() {
            return "MTReturn{" +
                "byDocumentDate=" + byDocumentDate +
                ", byDocumentNumber='" + byDocumentNumber + '\'' +
                ", items=" + items +
                '}';
      }
}
