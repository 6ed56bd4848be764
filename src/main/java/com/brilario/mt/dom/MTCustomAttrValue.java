package com.brilario.mt.dom;

import com.brilario.mt.sync.preferences.CustomAttr;

/**
 * Value of one custom attribute of a document. For list attributes value holds the item key and
 * visibleValue its text; for the others both hold the same text.
 */
public class MTCustomAttrValue {

      private String attrId;
      private String title;
      private String value;
      private String visibleValue;

      public MTCustomAttrValue() {
      }

      /**
       * Starts from the attribute's default value, shown as is.
       */
      public MTCustomAttrValue(CustomAttr attr) {
            this.attrId = attr.getId();
            this.title = attr.getDisplayTitle();
            this.value = attr.getDefaultValue();
            this.visibleValue = attr.getDefaultValue();
      }

      public String getAttrId() {
            return attrId;
      }

      public void setAttrId(String attrId) {
            this.attrId = attrId;
      }

      public String getTitle() {
            return title;
      }

      public void setTitle(String title) {
            this.title = title;
      }

      public String getValue() {
            return value;
      }

      public void setValue(String value) {
            this.value = value;
      }

      public String getVisibleValue() {
            return visibleValue;
      }

      public void setVisibleValue(String visibleValue) {
            this.visibleValue = visibleValue;
      }
}
