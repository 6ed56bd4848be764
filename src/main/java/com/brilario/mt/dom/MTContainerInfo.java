/*
 * Holds a container count and the fill of the last container. Both are boxed, so either may be
 * null, and unboxing a null into int or float throws NullPointerException.
 */
package com.brilario.mt.dom;

public class MTContainerInfo {

      private Integer containersCount;
      private Float lastContainerFill;

      public Integer getContainersCount() {
            return containersCount;
      }

      public void setContainersCount(Integer containersCount) {
            this.containersCount = containersCount;
      }

      public Float getLastContainerFill() {
            return lastContainerFill;
      }

      public void setLastContainerFill(Float lastContainerFill) {
            this.lastContainerFill = lastContainerFill;
      }
}
