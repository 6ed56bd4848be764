/*
 * Bean mapped by the kxml generator that carries the values opening a sync session: the device id,
 * the last sync time, the sync type and the expected number of objects. Boxed types let each value
 * stay null when it is absent.
 */
package com.brilario.core.xsync.core;

import org.kxml.generator.annotation.KxmlMapping;

@KxmlMapping
public class Init {

    private String devId;
    private Long lastSync;
    private SyncType syncType;
    private Integer expectedObjectsNumber;

    public Init() {
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public Long getLastSync() {
        return lastSync;
    }

    public void setLastSync(Long lastSync) {
        this.lastSync = lastSync;
    }

    public SyncType getSyncType() {
        return syncType;
    }

    public void setSyncType(SyncType syncType) {
        this.syncType = syncType;
    }

    public Integer getExpectedObjectsNumber() {
        return expectedObjectsNumber;
    }

    public void setExpectedObjectsNumber(Integer expectedObjectsNumber) {
        this.expectedObjectsNumber = expectedObjectsNumber;
    }
}
