/*
 * Gives the fields of BasePoint the element name ReceiptPoint in XML.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias(value = "ReceiptPoint")
public class BindReceiptPoint extends BasePoint {
}
