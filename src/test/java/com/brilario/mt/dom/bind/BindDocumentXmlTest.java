/*
 * Builds BindDocument trees by hand and writes them with the shared XStream from
 * BindDocument.getXs(). It checks exact pieces of the XML text: element and attribute names,
 * escaping, indentation, section order and sections left out. It then parses the text back to
 * check the values survive. One test covers an order with a line, totals and a custom value. The
 * other parses a check list form and writes a check report built from its items.
 */
package com.brilario.mt.dom.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.thoughtworks.xstream.XStream;

/** The Document XML the server reads, as BindDocument.getXs() writes and reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BindDocumentXmlTest {

    /**
     * The aliases and field order registered in getXs decide every expected string below, so
     * changing that registration changes these tests.
     */
    private final XStream xs = BindDocument.getXs();

    @Test
    public void orderIsWrittenInTheServersFormAndReadBack() {
        BindDocument doc = new BindDocument();
        doc.setDocType("ORDER");
        doc.setCreated("2024-05-06T10:15:00");
        doc.getFrom().setSalesAgentId("A1");
        doc.setNote("after 5 pm");
        BindOrder order = new BindOrder();
        doc.setOrder(order);
        order.setNumber("17");
        order.setDocumentDate("2024-05-06T10:15:00");
        order.setWarehouse(new BindWarehouse("W1", "Main"));
        order.getPoint().setRetailId("R1");
        // The quotes test attribute escaping: they must be written as &quot; and read back as
        // quotes.
        order.getPoint().setName("Shop \"Corner\"");
        BindLine line = new BindLine();
        line.setLineNumber("1");
        line.setWareId("WA1");
        // Quantity and price are strings in the binding and are written exactly as given, while
        // the order sum is a float and is written as 25.0.
        line.setQuantity("2.5");
        line.setPrice("10.0");
        order.getLines().add(line);
        order.getTotals().setLinesAmount(1);
        order.getTotals().setOrderSum(25f);
        doc.setCustomValues(new ArrayList<BindCustomValue>());
        BindCustomValue cv = new BindCustomValue();
        cv.setAttrId("pay");
        cv.setValue("1");
        cv.setVisibleValue("Cash");
        doc.getCustomValues().add(cv);

        String xml = xs.toXML(doc);
        assertTrue(xml, xml.startsWith("<Document xmlns=\"https://secure.mtvendor.example/mt/xsd/Document.xsd\" docType=\"ORDER\" created=\"2024-05-06T10:15:00\" version=\"1.0\">"));
        assertTrue(xml, xml.contains("<From salesAgentId=\"A1\"/>"));
        assertTrue(xml, xml.contains("<Order number=\"17\" date=\"2024-05-06T10:15:00\">"));
        assertTrue(xml, xml.contains("<DeliveryPoint retailId=\"R1\" name=\"Shop &quot;Corner&quot;\"/>"));
        assertTrue(xml, xml.contains("<Warehouse warehouseId=\"W1\" name=\"Main\"/>"));
        // The fragment includes XStream's newlines and indentation, so a change in nesting depth
        // or pretty printing breaks it.
        assertTrue(xml, xml.contains("<Lines>\n      <Line lineNumber=\"1\" wareId=\"WA1\" quantity=\"2.5\" price=\"10.0\"/>\n    </Lines>"));
        assertTrue(xml, xml.contains("<Totals linesAmount=\"1\" orderSum=\"25.0\"/>"));
        assertTrue(xml, xml.contains("<CustomValues>\n    <CustomValue attrId=\"pay\" value=\"1\" visibleValue=\"Cash\"/>"));
        // sections follow the registered field order, the note last; unset sections are left out
        assertTrue(xml, xml.indexOf("<From") < xml.indexOf("<Order") && xml.indexOf("<Order") < xml.indexOf("<CustomValues") && xml.indexOf("<CustomValues") < xml.indexOf("<Note>"));
        // Location, Stock and cancellation were never set, and none of them may appear in the
        // output.
        assertFalse(xml, xml.contains("<Location") || xml.contains("<Stock") || xml.contains("cancelled"));

        BindDocument back = (BindDocument) xs.fromXML(xml);
        assertEquals("ORDER", back.getDocType());
        assertEquals("W1", back.getOrder().getWarehouse().getWarehouseId());
        assertEquals("Shop \"Corner\"", back.getOrder().getPoint().getName());
        assertEquals("2.5", back.getOrder().getLines().get(0).getQuantity());
        assertEquals(Float.valueOf(25f), back.getOrder().getTotals().getOrderSum());
        assertEquals("Cash", back.getCustomValues().get(0).getVisibleValue());
        assertEquals("after 5 pm", back.getNote());
        // A section never set in the written document reads back as null.
        assertNull(back.getCheckReport());
    }

    @Test
    public void checkListFormIsReadAndItsReportWritten() {
        // The same check list form XML that DocumentRoundTripTest stores is parsed here.
        BindCheckList form = (BindCheckList) xs.fromXML(
                "<CheckList inputType=\"String\"><Item id=\"i1\" name=\"Shelf\"/><Item id=\"i2\" name=\"Price tags\"/></CheckList>");
        assertEquals("String", form.getInputType());
        assertEquals(2, form.getItems().size());
        assertEquals("Price tags", form.getItems().get(1).getName());

        BindDocument doc = new BindDocument();
        doc.setDocType("CHECKLIST");
        BindCheckReport report = new BindCheckReport();
        report.setRetailId("R1");
        report.setCheckListId("CL1");
        report.setCheckListName("Display");
        for (BindItem item : form.getItems()) {
            BindCheckReportItem value = new BindCheckReportItem();
            value.setItemId(item.getId());
            value.setTitle(item.getName());
            // Only item i1 gets a value; i2 keeps null.
            value.setValue(item.getId().equals("i1") ? "3" : null);
            report.getItems().add(value);
        }
        doc.setCheckReport(report);

        String xml = xs.toXML(doc);
        // The null value is written with no value attribute at all, while i1's value is written as
        // an attribute.
        assertTrue(xml, xml.contains("<CheckReport retailId=\"R1\" checkListId=\"CL1\" checkListName=\"Display\">\n"
                + "    <Value itemId=\"i1\" title=\"Shelf\" value=\"3\"/>\n"
                + "    <Value itemId=\"i2\" title=\"Price tags\"/>\n"
                + "  </CheckReport>"));

        BindCheckReport back = ((BindDocument) xs.fromXML(xml)).getCheckReport();
        assertEquals("CL1", back.getCheckListId());
        assertEquals("3", back.getItems().get(0).getValue());
        // The missing attribute reads back as null, not as an empty string.
        assertNull(back.getItems().get(1).getValue());
    }
}
