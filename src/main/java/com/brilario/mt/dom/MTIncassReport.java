/*
 * Report document that groups debt-transfer orders under one payment number and date, with a
 * report total and a legal person, on top of the inherited document fields.
 */
package com.brilario.mt.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MTIncassReport extends MTDocument {

      /**
       * Starts empty and synchronized, so orders can be added concurrently; setIncassOrders stores
       * the given list as is.
       */
      private List<MTIncassOrder> incassOrders = Collections.synchronizedList(new ArrayList<MTIncassOrder>());

      /* Номер платежной поручячи */
      private String checkNum;

      private Date checkDate;

      /* Сумма отчета */
      private Float incassSum;

      /**
       * Separate from each order's own legal person; nothing here checks that they match.
       */
      private MTLegalPerson legalPerson;

      /**
       * The report sum is stored, not computed from the orders. It can differ from the orders'
       * collection sums unless the caller keeps them aligned.
       */
      public Float getIncassSum() {
            return incassSum;
      }

      public void setIncassSum(Float incassSum) {
            this.incassSum = incassSum;
      }

      public String getCheckNum() {
            return checkNum;
      }

      public void setCheckNum(String checkNum) {
            this.checkNum = checkNum;
      }

      public Date getCheckDate() {
            return checkDate;
      }

      public void setCheckDate(Date checkDate) {
            this.checkDate = checkDate;
      }

      public List<MTIncassOrder> getIncassOrders() {
            return incassOrders;
      }

      public void setIncassOrders(List<MTIncassOrder> incassOrders) {
            this.incassOrders = incassOrders;
      }

      public MTLegalPerson getLegalPerson() {
            return legalPerson;
      }

      public void setLegalPerson(MTLegalPerson legalPerson) {
            this.legalPerson = legalPerson;
      }
}
