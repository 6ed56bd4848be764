/*
 * Profile document holding retail properties, keyed by each property's own key and kept in
 * insertion order.
 */
package com.brilario.mt.dom;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MTProfile extends MTDocument {
      private Map<String, RetailProperty> properties = Collections.synchronizedMap(new LinkedHashMap<String, RetailProperty>());

      /**
       * Returns null for an unknown key.
       */
      public RetailProperty getProperty(String key) {
            return properties.get(key);
      }

      /**
       * Uses the property's own key. A second property with the same key replaces the first but
       * keeps the first one's place in iteration order. A null property throws
       * NullPointerException.
       */
      public void setProperty(RetailProperty property) {
            this.properties.put(property.getKey(), property);
      }

      /**
       * Returns a live view backed by the map, not a copy, so later setProperty calls show through
       * it.
       */
      public Collection<RetailProperty> all() {
            return this.properties.values();
      }

      @Override
      public String toString() {
            return "MTProfile {" +
                "documentId=" + getDocumentId() +
                ", number='" + getNumber() + '\'' +
                ", date=" + getDate() +
                ", retail=" + getRetail() +
                ", status=" + getStatus() +
                ", note='" + getNote() + '\'' +
                ", properties=" + properties +
                '}';
      }
}
