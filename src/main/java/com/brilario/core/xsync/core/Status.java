package com.brilario.core.xsync.core;

import org.kxml.generator.annotation.KxmlAttribute;
import org.kxml.generator.annotation.KxmlMapping;

/**
 * Answer to one Cmd, matched to it by cmdId within the message. cmdId, type and code are XML
 * attributes; key and error are child tags.
 */
@KxmlMapping
public class Status {

    @KxmlAttribute
    private int cmdId;

    @KxmlAttribute
    private CmdType type;

    @KxmlAttribute
    private StatusCode code;

    /**
     * Key of the object the command touched, e.g. the guid of an added item.
     */
    private String key;

    /**
     * Set when the command failed; the client aborts the sync on any status carrying one.
     */
    private Error error;

    public Status() {
    }

    public int getCmdId() {
        return cmdId;
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    public CmdType getType() {
        return type;
    }

    public void setType(CmdType type) {
        this.type = type;
    }

    public StatusCode getCode() {
        return code;
    }

    public void setCode(StatusCode code) {
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "Status{" +
                "cmdId=" + cmdId +
                ", type=" + type +
                ", code=" + code +
                ", key='" + key + '\'' +
                ", error=" + error +
                '}';
    }
}
