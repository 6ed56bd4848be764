/*
 * One goods line of a document. It holds the ware, net, tax and gross prices, quantity, an
 * attached rule and a discount flag, plus stock levels and the last order price and date captured
 * when the line was made. It is Serializable and Cloneable, and it takes its list name from the
 * ware.
 */
package com.brilario.mt.dom;

import com.brilario.mt.controller.Rule;
import com.brilario.mt.entity.Ware;

import java.io.Serializable;
import java.util.Date;

public class MTLine implements Serializable, Cloneable, MTListItem {

      private Ware ware;

      /**
       * The three price fields are independent: setting one never updates the others. For example,
       * netPrice 100 and nds 20 leave grossPrice at whatever was last set.
       */
      private float netPrice;

      private float nds;

      private float grossPrice;

      private float quantity;

      private Rule rule;

      /**
       * Package-private; written by hasDiscountRule, read by hasDiscount, and left out of
       * toString.
       */
      boolean hasDiscount;

      /* Остаток торговой точки на момент составления */
      private Float retailStock;

      /* Остаток дистрибьтора на момент составления */
      private Float distributorStock;

      /* Цена последнего заказа */
      private float pervOrderValue;

      /* Дата последнего заказа */
      private Date pervOrderDate;

      public Ware getWare() {
            return ware;
      }

      public void setWare(Ware ware) {
            this.ware = ware;
      }

      public float getNetPrice() {
            return netPrice;
      }

      public void setNetPrice(float netPrice) {
            this.netPrice = netPrice;
      }

      public float getNds() {
            return nds;
      }

      public void setNds(float nds) {
            this.nds = nds;
      }

      public float getGrossPrice() {
            return grossPrice;
      }

      public void setGrossPrice(float grossPrice) {
            this.grossPrice = grossPrice;
      }

      public float getQuantity() {
            return quantity;
      }

      public void setQuantity(float quantity) {
            this.quantity = quantity;
      }

      public Rule getRule() {
            return rule;
      }

      public void setRule(Rule rule) {
            this.rule = rule;
      }

      public float getPervOrderValue() {
            return pervOrderValue;
      }

      public void setPervOrderValue(float pervOrderValue) {
            this.pervOrderValue = pervOrderValue;
      }

      public Date getPervOrderDate() {
            return pervOrderDate;
      }

      public void setPervOrderDate(Date pervOrderDate) {
            this.pervOrderDate = pervOrderDate;
      }

      public Float getRetailStock() {
            return retailStock;
      }

      public void setRetailStock(Float retailStock) {
            this.retailStock = retailStock;
      }

      public Float getDistributorStock() {
            return distributorStock;
      }

      public void setDistributorStock(Float distributorStock) {
            this.distributorStock = distributorStock;
      }

      public boolean hasDiscount() {
            return hasDiscount;
      }

      public void hasDiscountRule(boolean hasDiscount) {
            this.hasDiscount = hasDiscount;
      }

      /**
       * Leaves out the discount flag, both stocks and the last-order fields.
       */
      @Override
      public String toString() {
            return "MTLine{" +
                "ware=" + ware +
                ", netPrice=" + netPrice +
                ", nds=" + nds +
                ", grossPrice=" + grossPrice +
                ", quantity=" + quantity +
                ", rule=" + rule +
                '}';
      }

      /**
       * Shallow copy from Object.clone: the copy shares the same Ware, Rule and Date objects, so
       * mutating one of them affects both lines. Primitives and the flag are copied by value.
       */
      @Override
      public Object clone() throws CloneNotSupportedException {
            return super.clone();
      }

      /**
       * Display name for lists; it is null when no ware is set, so callers must handle a null
       * name.
       */
      @Override
      public String getName() {
            return ware != null ? ware.getName() : null;
      }
}
