package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;

import java.util.Date;

/**
 * Journal row of one synchronization run.
 */
@Entity
public class LogEntry {

    // Generated on insert, so it is 0 until the row is saved.
    @Id(autoIncrement = true)
    private long logEntryId;

    private Date dtStart;
    private Date dtEnd;
    // Body bytes sent and received.
    private long requestDataSize;
    private long responseDataSize;
    private int receiveDocs;
    // 0 and 1 are the two outcomes the journal names; any other value is shown as a third.
    private int status;
    // 1 for a slow (full) sync, 0 for a fast one.
    private int slowSync;
    // Stack trace of the failure, if any. Stored as a large object, which the list skips.
    @Lob
    private byte[] exception;

    public long getLogEntryId() {
        return logEntryId;
    }

    public void setLogEntryId(long logEntryId) {
        this.logEntryId = logEntryId;
    }

    public Date getDtStart() {
        return dtStart;
    }

    public void setDtStart(Date dtStart) {
        this.dtStart = dtStart;
    }

    public Date getDtEnd() {
        return dtEnd;
    }

    public void setDtEnd(Date dtEnd) {
        this.dtEnd = dtEnd;
    }

    public long getRequestDataSize() {
        return requestDataSize;
    }

    public void setRequestDataSize(long requestDataSize) {
        this.requestDataSize = requestDataSize;
    }

    public long getResponseDataSize() {
        return responseDataSize;
    }

    public void setResponseDataSize(long responseDataSize) {
        this.responseDataSize = responseDataSize;
    }

    public int getReceiveDocs() {
        return receiveDocs;
    }

    public void setReceiveDocs(int receiveDocs) {
        this.receiveDocs = receiveDocs;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSlowSync() {
        return slowSync;
    }

    public void setSlowSync(int slowSync) {
        this.slowSync = slowSync;
    }

    public byte[] getException() {
        return exception;
    }

    public void setException(byte[] exception) {
        this.exception = exception;
    }
}
