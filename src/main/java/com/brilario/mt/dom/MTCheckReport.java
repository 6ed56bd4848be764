/*
 * Document that adds a check list and the values recorded against it to the fields inherited from
 * MTDocument.
 */
package com.brilario.mt.dom;

import com.brilario.mt.entity.CheckList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MTCheckReport extends MTDocument {
      private CheckList checkList;
      /**
       * Starts as an empty synchronized list, so values can be added from several threads without
       * extra setup; setValues stores whatever list it is given as is.
       */
      private List<CheckValue> values = Collections.synchronizedList(new ArrayList<CheckValue>());

      public CheckList getCheckList() {
            return checkList;
      }

      public void setCheckList(CheckList checkList) {
            this.checkList = checkList;
      }

      public List<CheckValue> getValues() {
            return values;
      }

      public void setValues(List<CheckValue> values) {
            this.values = values;
      }

      /**
       * Prints the inherited document fields, the check list and every value; printing the
       * synchronized list takes its lock for the whole iteration.
       */
      @Override
      public String toString() {
            return "MTCheckReport{" +
                "documentId=" + getDocumentId() +
                ", number='" + getNumber() + '\'' +
                ", date=" + getDate() +
                ", retail=" + getRetail() +
                ", status=" + getStatus() +
                ", note='" + getNote() + '\'' +
                ", checkList=" + checkList +
                ", values=" + values +
                '}';
      }
}
