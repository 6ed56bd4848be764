package com.brilario.core.xsync.core;

import org.kxml.generator.annotation.KxmlCollection;
import org.kxml.generator.annotation.KxmlMapping;
import org.kxml.generator.annotation.KxmlSingleValueTag;

import java.util.LinkedList;
import java.util.List;

/**
 * One message of a sync session, either way. Children are written in field order; only msgId is
 * always present, the other fields are left out when null.
 */
@KxmlMapping
public class SyncMsg {

    private String version;

    private int msgId;

    private Init init;

    @KxmlCollection(realTypes = {LinkedList.class})
    private List<Status> statuses;

    private Error error;

    @KxmlCollection(realTypes = {LinkedList.class})
    private List<Cmd> cmds;

    /**
     * Travels as the Final tag. Boxed, so null means the tag is absent; isFinalMsg() reads null
     * as false.
     */
    @KxmlSingleValueTag(alias = "Final")
    private Boolean finalMsg;

    public SyncMsg() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public Init getInit() {
        return init;
    }

    public void setInit(Init init) {
        this.init = init;
    }

    public List<Status> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<Status> statuses) {
        this.statuses = statuses;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public List<Cmd> getCmds() {
        return cmds;
    }

    public void setCmds(List<Cmd> cmds) {
        this.cmds = cmds;
    }

    public Boolean getFinalMsg() {
        return finalMsg;
    }

    public boolean isFinalMsg() {
        return finalMsg != null && finalMsg;
    }

    public void setFinalMsg(Boolean finalMsg) {
        this.finalMsg = finalMsg;
    }

    @Override
    public String toString() {
        return "SyncMsg{" +
                "version='" + version + '\'' +
                ", msgId=" + msgId +
                ", init=" + init +
                ", statuses=" + statuses +
                ", error=" + error +
                ", cmds=" + cmds +
                ", finalMsg=" + finalMsg +
                '}';
    }
}
