package com.brilario.mt.dom;

/**
 * Legal person a cash collection is made for: its code (the LegalPerson entity's id) and name.
 */
public class MTLegalPerson {

      private String code;
      private String name;

      public MTLegalPerson(String code, String name) {
            this.code = code;
            this.name = name;
      }

      public String getCode() {
            return code;
      }

      public String getName() {
            return name;
      }
}
