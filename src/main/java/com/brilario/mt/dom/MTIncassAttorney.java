/*
 * Pairs an attorney number with its date; both start null and change only through the setters.
 */
package com.brilario.mt.dom;

import java.util.Date;

public class MTIncassAttorney {
      private String attorneyNum;
      private Date attorneyDate;

      public String getAttorneyNum() {
            return attorneyNum;
      }

      public void setAttorneyNum(String attorneyNum) {
            this.attorneyNum = attorneyNum;
      }

      public Date getAttorneyDate() {
            return attorneyDate;
      }

      public void setAttorneyDate(Date attorneyDate) {
            this.attorneyDate = attorneyDate;
      }
}
