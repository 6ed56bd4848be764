/*
 * Pairs a retail point with a sales agent plan, the date of its latest document and a checked
 * flag; all four are plain fields with no logic tying them together.
 */
package com.brilario.mt.dom;

import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.SalesAgentPlan;

import java.util.Date;

public class RetailPlaneItem {

      private Retail retail;
      private SalesAgentPlan salesAgentPlan;
      /**
       * Stays null until set; nothing here fills it in.
       */
      private Date lastDocumentDate;
      /**
       * Starts false and changes only through setChecked.
       */
      private boolean checked;

      public Retail getRetail() {
            return retail;
      }

      public void setRetail(Retail retail) {
            this.retail = retail;
      }

      public SalesAgentPlan getSalesAgentPlan() {
            return salesAgentPlan;
      }

      public void setSalesAgentPlan(SalesAgentPlan salesAgentPlan) {
            this.salesAgentPlan = salesAgentPlan;
      }

      public Date getLastDocumentDate() {
            return lastDocumentDate;
      }

      public void setLastDocumentDate(Date lastDocumentDate) {
            this.lastDocumentDate = lastDocumentDate;
      }

      public boolean isChecked() {
            return checked;
      }

      public void setChecked(boolean checked) {
            this.checked = checked;
      }
}
