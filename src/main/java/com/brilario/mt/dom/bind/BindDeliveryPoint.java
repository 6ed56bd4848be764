/*
 * Gives the fields of BasePoint the element name DeliveryPoint in XML.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias(value = "DeliveryPoint")
public class BindDeliveryPoint extends BasePoint {
}
