package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * The warehouse an order is shipped from.
 */
@XStreamAlias(value = "Warehouse")
public class BindWarehouse {
    @XStreamAsAttribute
    private String warehouseId;
    @XStreamAsAttribute
    private String name;

    /**
     * For reading: XStream's reflection provider here needs a constructor without arguments.
     */
    public BindWarehouse() {
    }

    public BindWarehouse(String warehouseId, String name) {
        this.warehouseId = warehouseId;
        this.name = name;
    }

    public String getWarehouseId() {
        return warehouseId;
    }
}
