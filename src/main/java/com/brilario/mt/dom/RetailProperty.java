package com.brilario.mt.dom;

/**
 * One field of a retail profile: the form field's name (key), its title, the value entered and
 * the field type's name (TEXT, SPINNER, SET, PHOTO; a PHOTO value is an attachment id).
 */
public class RetailProperty {

      private String key;
      private String description;
      private String value;
      private String type;

      public RetailProperty(String key, String description, String value, String type) {
            this.key = key;
            this.description = description;
            this.value = value;
            this.type = type;
      }

      public String getKey() {
            return key;
      }

      public String getDescription() {
            return description;
      }

      public String getValue() {
            return value;
      }

      public void setValue(String value) {
            this.value = value;
      }

      public String getType() {
            return type;
      }

      @Override
      public String toString() {
            return "RetailProperty{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
      }
}
