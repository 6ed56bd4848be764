/*
 * Debt-transfer document that adds an order id, a legal person, a transfer date, transferred and
 * closed sums, and an attorney record to the inherited document fields.
 */
package com.brilario.mt.dom;

import java.util.Date;

public class MTIncassOrder extends MTDocument {

      /* Номер перевода долга */
      private Long incassOrderId;

      /**
       * Kept apart from the inherited retail field; nothing here links the two.
       */
      private MTLegalPerson legalPerson;

      /* Дата перевода долга */
      private Date incassOrderDate;

      /* Сумма перевода долга */
      private Float collectionSum;

      /* Сумма закрытия */
      private Float closedSum;

      /* Доверенность */
      private MTIncassAttorney attorney;

      public Date getIncassOrderDate() {
            return incassOrderDate;
      }

      public void setIncassOrderDate(Date incassOrderDate) {
            this.incassOrderDate = incassOrderDate;
      }

      /**
       * Sums are Float objects that start null, so callers doing arithmetic must check for null
       * before unboxing.
       */
      public Float getCollectionSum() {
            return collectionSum;
      }

      public void setCollectionSum(Float collectionSum) {
            this.collectionSum = collectionSum;
      }

      /**
       * Returns the held attorney object itself rather than a copy, so changes made to it show in
       * this order.
       */
      public MTIncassAttorney getAttorney() {
            return attorney;
      }

      public void setAttorney(MTIncassAttorney attorney) {
            this.attorney = attorney;
      }

      public Long getIncassOrderId() {
            return incassOrderId;
      }

      public void setIncassOrderId(Long incassOrderId) {
            this.incassOrderId = incassOrderId;
      }

      public MTLegalPerson getLegalPerson() {
            return legalPerson;
      }

      public void setLegalPerson(MTLegalPerson legalPerson) {
            this.legalPerson = legalPerson;
      }

      /**
       * Nothing here relates closedSum to collectionSum; any rule between them must be kept by the
       * caller.
       */
      public Float getClosedSum() {
            return closedSum;
      }

      public void setClosedSum(Float closedSum) {
            this.closedSum = closedSum;
      }
}
