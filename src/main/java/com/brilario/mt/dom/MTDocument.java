package com.brilario.mt.dom;

import com.brilario.mt.entity.Retail;

import java.util.Date;
import java.util.List;

/**
 * Base of every document the agent makes. DOCTYPE and STATUS are stored in Document rows by
 * ordinal (datatype, status) and sent to the server by name, so new constants go at the end.
 */
public abstract class MTDocument {

      public enum DOCTYPE {
            ORDER,
            RETURN,
            STOCK,
            PROFILE,
            CHECKLIST,
            TASK_REPORT,
            /* Перевод долга (приходный ордер) */
            INCASSORD,
            /* Отчет по инкассации */
            INCASSRPT
      }

      /**
       * In the order a document goes through: edited, waiting for a location fix, ready to send,
       * accepted by the server.
       */
      public enum STATUS {
            NEW,
            ACQUIRE_LOCATION,
            FOR_SEND,
            RECEIVED
      }

      /**
       * Null until the document is first saved.
       */
      private Long documentId;
      /* Номер, присвоенный сервером */
      private String guid;
      private String number;
      private Date date;
      private Retail retail;
      private STATUS status;
      private String note;
      private List<MTCustomAttrValue> customAttrs;
      /**
       * Boxed, so null means the source did not say.
       */
      private Boolean cancelled;
      private Float longitude;
      private Float latitude;
      private Float accuracy;
      private String locationProvider;
      private long locationTime;
      /**
       * Set when a loaded document names a ware that is not in the database.
       */
      private boolean haveBrokenObjectRef;

      public Long getDocumentId() {
            return documentId;
      }

      public void setDocumentId(Long documentId) {
            this.documentId = documentId;
      }

      public String getGuid() {
            return guid;
      }

      public void setGuid(String guid) {
            this.guid = guid;
      }

      public String getNumber() {
            return number;
      }

      public void setNumber(String number) {
            this.number = number;
      }

      public Date getDate() {
            return date;
      }

      public void setDate(Date date) {
            this.date = date;
      }

      public Retail getRetail() {
            return retail;
      }

      public void setRetail(Retail retail) {
            this.retail = retail;
      }

      public STATUS getStatus() {
            return status;
      }

      public void setStatus(STATUS status) {
            this.status = status;
      }

      public String getNote() {
            return note;
      }

      public void setNote(String note) {
            this.note = note;
      }

      public List<MTCustomAttrValue> getCustomAttrs() {
            return customAttrs;
      }

      public void setCustomAttrs(List<MTCustomAttrValue> customAttrs) {
            this.customAttrs = customAttrs;
      }

      public Boolean getCancelled() {
            return cancelled;
      }

      public void setCancelled(Boolean cancelled) {
            this.cancelled = cancelled;
      }

      public Float getLongitude() {
            return longitude;
      }

      public void setLongitude(Float longitude) {
            this.longitude = longitude;
      }

      public Float getLatitude() {
            return latitude;
      }

      public void setLatitude(Float latitude) {
            this.latitude = latitude;
      }

      public Float getAccuracy() {
            return accuracy;
      }

      public void setAccuracy(Float accuracy) {
            this.accuracy = accuracy;
      }

      public String getLocationProvider() {
            return locationProvider;
      }

      public void setLocationProvider(String locationProvider) {
            this.locationProvider = locationProvider;
      }

      public long getLocationTime() {
            return locationTime;
      }

      public void setLocationTime(long locationTime) {
            this.locationTime = locationTime;
      }

      public void setHaveBrokenObjectRef(boolean haveBrokenObjectRef) {
            this.haveBrokenObjectRef = haveBrokenObjectRef;
      }
}
