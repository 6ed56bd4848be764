/*
 * Gives the fields of BasePoint the element name IncassRetail in XML.
 */
package com.brilario.mt.dom.bind;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias(value = "IncassRetail")
public class BindIncassRetail extends BasePoint {
}
