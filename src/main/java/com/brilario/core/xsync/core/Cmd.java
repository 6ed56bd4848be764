/*
 * Mutable bean for one sync command, mapped to XML by the kxml generator annotations. The command
 * id and type are written as attributes, the key and class as plain values, and the item as a
 * nested structure whose concrete type is XSyncItemImpl. The parser and serializer facades convert
 * the class value to and from its simple name.
 */
package com.brilario.core.xsync.core;

import org.kxml.generator.annotation.KxmlAttribute;
import org.kxml.generator.annotation.KxmlMapping;
import org.kxml.generator.annotation.KxmlStructure;

@KxmlMapping
public class Cmd {

    @KxmlAttribute
    private int cmdId;

    @KxmlAttribute
    private CmdType type;

    private String key;
    /**
     * Nested as a structure; realTypes names XSyncItemImpl as the concrete class to build and
     * write for this interface-typed field.
     */
    @KxmlStructure(realTypes = {XSyncItemImpl.class})
    private XSyncItem item;
    /**
     * Holds a Class object despite its name. On parsing it resolves only to classes in the
     * provider's sequence, and an unknown name gives null.
     */
    private Class className;


    public Cmd() {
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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public XSyncItem getItem() {
        return item;
    }

    public void setItem(XSyncItem item) {
        this.item = item;
    }

    public Class getClassName() {
        return className;
    }

    public void setClassName(Class className) {
        this.className = className;
    }

    @Override
    public String toString() {
        return "Cmd{" +
                "cmdId=" + cmdId +
                ", type=" + type +
                ", key='" + key + '\'' +
                ", item=" + item +
                ", className='" + className + '\'' +
                '}';
    }
}
