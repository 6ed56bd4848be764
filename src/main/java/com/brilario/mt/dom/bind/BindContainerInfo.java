/*
 * Maps a ContainerInfo element whose two fields, a container count and the fill of the last
 * container, are written as XML attributes. Both are kept as text, so no number parsing or range
 * check happens here.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("ContainerInfo")
public class BindContainerInfo {

    @XStreamAsAttribute
    String containersCount;

    @XStreamAsAttribute
    String lastContainerFill;

    public String getContainersCount() {
        return containersCount;
    }

    public void setContainersCount(String containersCount) {
        this.containersCount = containersCount;
    }

    public String getLastContainerFill() {
        return lastContainerFill;
    }

    public void setLastContainerFill(String lastContainerFill) {
        this.lastContainerFill = lastContainerFill;
    }
}
