package com.brilario.mt.dom;

import com.brilario.mt.entity.Warehouse;

import java.util.Date;

/**
 * Order: the list document with a warehouse, a delivery date and container fill. All three stay
 * null until set.
 */
public class MTOrder extends MTListDocument {

      private Warehouse warehouse;

      /* Дата доставки */
      private Date deliveryDate;

      private MTContainerInfo containerInfo;

      public Warehouse getWarehouse() {
            return warehouse;
      }

      public void setWarehouse(Warehouse warehouse) {
            this.warehouse = warehouse;
      }

      public Date getDeliveryDate() {
            return deliveryDate;
      }

      public void setDeliveryDate(Date deliveryDate) {
            this.deliveryDate = deliveryDate;
      }

      public MTContainerInfo getContainerInfo() {
            return containerInfo;
      }

      public void setContainerInfo(MTContainerInfo containerInfo) {
            this.containerInfo = containerInfo;
      }
}
