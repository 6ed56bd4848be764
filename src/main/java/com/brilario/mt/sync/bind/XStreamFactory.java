/*
 * Builds the XStream instance used for the bind model. The annotations of the six bind classes are
 * registered first, and then a custom converter takes over BindDay. Each call returns a new
 * instance, so callers share nothing.
 */
package com.brilario.mt.sync.bind;

import com.brilario.android.util.XStream;
import com.brilario.mt.dom.bind.BindCheckList;
import com.brilario.mt.dom.bind.BindItem;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class XStreamFactory {

    public static XStream getXStream() {

        XStream xs = new XStream();
        xs.processAnnotations(BindProfile.class);
        xs.processAnnotations(BindProperty.class);
        xs.processAnnotations(BindCheckList.class);
        xs.processAnnotations(BindItem.class);
        xs.processAnnotations(BindDay.class);
        xs.processAnnotations(Channel.class);

        // Handles BindDay only. Unmarshal reads the Date attribute of the current element, then
        // steps into each child and collects its RetailId attribute; the child element name is not
        // checked. For example, a day with Date="d" and children carrying RetailId 7 and 9 yields
        // a BindDay with retail [7, 9]. The moveUp after each child returns the reader to the day
        // level before the next hasMoreChildren test.
        xs.registerConverter(new Converter() {
            public boolean canConvert(Class clazz) {
                return BindDay.class.equals(clazz);
            }

            public void marshal(Object object, HierarchicalStreamWriter hierarchicalStreamWriter, MarshallingContext marshallingContext) {
                // Read-only converter: BindDay is never written back
            }

            public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
                BindDay bindDay = new BindDay();
                bindDay.setDate(reader.getAttribute("Date"));
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    bindDay.getRetail().add(reader.getAttribute("RetailId"));
                    reader.moveUp();
                }
                return bindDay;
            }
        });
        return xs;


    }

}
