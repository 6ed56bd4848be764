/*
 * Goods line in a return. It extends MTLine with the source order's id, number and date, the
 * ordered quantity and a delivery date.
 */
package com.brilario.mt.dom;

import java.util.Date;

public class ReturnItem extends MTLine implements ReturnGroupLabel {

      /**
       * Boxed order fields, each null until set.
       */
      private Long byOrderId;

      private String byOrderNumber;

      private Date byOrderDate;

      /**
       * Kept apart from the inherited primitive quantity: this one can be null, while that one
       * defaults to 0.
       */
      private Float orderedQuantity;

      private Date deliveryDate;

      public Long getByOrderId() {
            return byOrderId;
      }

      public void setByOrderId(Long byOrderId) {
            this.byOrderId = byOrderId;
      }

      public String getByOrderNumber() {
            return byOrderNumber;
      }

      public void setByOrderNumber(String byOrderNumber) {
            this.byOrderNumber = byOrderNumber;
      }

      public Date getByOrderDate() {
            return byOrderDate;
      }

      public void setByOrderDate(Date byOrderDate) {
            this.byOrderDate = byOrderDate;
      }

      public Float getOrderedQuantity() {
            return orderedQuantity;
      }

      public void setOrderedQuantity(Float orderedQuantity) {
            this.orderedQuantity = orderedQuantity;
      }

      public Date getDeliveryDate() {
            return deliveryDate;
      }

      public void setDeliveryDate(Date deliveryDate) {
            this.deliveryDate = deliveryDate;
      }

      /**
       * Always false: a ReturnItem is never a group item.
       */
      @Override
      public boolean isGroupItem() {
            return false;
      }
}
