/*
 * Persistent record of a document made for a retail point. It holds numbering, a date, a status,
 * the full content as XML bytes, an order total and the location fix taken when it was made. Two
 * indexes, on date and on retailId, back lookups by those columns. OrderLine rows refer back to a
 * Document through a many-to-one reference and index a documentId column.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Index;
import com.brilario.android.persistence.annotation.Indexes;
import com.brilario.android.persistence.annotation.Lob;

import java.util.Arrays;
import java.util.Date;

@Entity
@Indexes({
        // The index column names match the date and retailId fields, so renaming either field
        // means updating these entries.
        @Index(columns = "date", name = "document_idx1"),
        @Index(columns = "retailId", name = "document_idx2")
})
public class Document {

    // Marked autoIncrement; a new object holds 0 here until a value is assigned.
    @Id(autoIncrement = true)
    private long documentId;

    private String docNumber;
    private Date date;
    private String retailName;
    // Status and datatype are bare integer codes with no constants in this class, so their meaning
    // is set by the code that writes them.
    private int status;
    // The whole document body is kept as a binary large value of XML bytes.
    @Lob
    private byte[] xml;
    private int datatype;
    private String retailId;
    // A primitive float, so an unset order sum reads 0 rather than null.
    private float orderSum;
    private String checkListNuid;
    private String taskId;
    // Longitude, latitude and accuracy are boxed, so a document without a location fix can leave
    // them null.
    private Float longitude;
    private Float latitude;
    private Float accuracy;
    private String locationProvider;
    // A primitive long, unlike the boxed coordinates, so it reads 0 when no fix time was recorded.
    private long locationTime;
    // Cancellation is a separate flag, not a status code, so a cancelled document still keeps its
    // last status value.
    private boolean cancelled;
    // A boxed Long, so a document without a guid keeps null.
    private Long guid;

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getRetailName() {
        return retailName;
    }

    public void setRetailName(String retailName) {
        this.retailName = retailName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getXml() {
        return xml;
    }

    public void setXml(byte[] xml) {
        this.xml = xml;
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public String getRetailId() {
        return retailId;
    }

    public void setRetailId(String retailId) {
        this.retailId = retailId;
    }

    public float getOrderSum() {
        return orderSum;
    }

    public void setOrderSum(float orderSum) {
        this.orderSum = orderSum;
    }

    public String getCheckListNuid() {
        return checkListNuid;
    }

    public void setCheckListNuid(String checkListNuid) {
        this.checkListNuid = checkListNuid;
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

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Long getGuid() {
        return guid;
    }

    public void setGuid(Long guid) {
        this.guid = guid;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String toString() {
        // The XML bytes are printed as a numeric list by Arrays.toString, so the string grows with
        // the document body.
        return "Document{" +
                "documentId=" + documentId +
                ", docNumber='" + docNumber + '\'' +
                ", date=" + date +
                ", retailName='" + retailName + '\'' +
                ", status=" + status +
                ", xml=" + Arrays.toString(xml) +
                ", datatype=" + datatype +
                ", retailId='" + retailId + '\'' +
                ", orderSum=" + orderSum +
                ", checkListNuid='" + checkListNuid + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", accuracy=" + accuracy +
                ", locationProvider='" + locationProvider + '\'' +
                ", locationTime=" + locationTime +
                ", cancelled=" + cancelled +
                ", guid=" + guid +
                ", taskId='" + taskId + '\'' +
                '}';
    }
}
