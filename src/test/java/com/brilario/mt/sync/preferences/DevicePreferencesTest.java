/*
 * Reads a server Preferences document through DevicePreferences.xs(). It checks the simple
 * name/value preferences, the task sequence, and an order custom attribute of type select with its
 * values. It then round-trips the custom attributes through CustomAttr.getXs() and the whole
 * object through DevicePreferences.xs(), to show that both keep the values.
 */
package com.brilario.mt.sync.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device settings XML the server sends, read into the app's objects and kept as the app keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DevicePreferencesTest {

    /**
     * The assertions pick simple preferences, tasks and values by position, so the parsed lists
     * must keep document order.
     */
    private static final String SERVER_XML = "<Preferences>"
            + "<Preference name=\"saveLocation\" value=\"false\"/>"
            + "<Preference name=\"currency\" value=\"EUR\"/>"
            + "<TaskSequence><Task doctype=\"ORDER\" enabled=\"true\"/><Task doctype=\"STOCK\" enabled=\"false\"/></TaskSequence>"
            + "<OrderCustomAttrs><CustomAttr id=\"pay\" displayTitle=\"Payment\" defaultValue=\"1\" type=\"select\">"
            + "<Value key=\"1\" value=\"Cash\"/><Value key=\"2\" value=\"Card\"/></CustomAttr></OrderCustomAttrs>"
            + "</Preferences>";

    @Test
    public void serverSettingsAreReadAndTheirCustomAttrsKept() {
        DevicePreferences prefs = (DevicePreferences) DevicePreferences.xs().fromXML(SERVER_XML);
        assertEquals(2, prefs.getSimple().size());
        assertEquals("saveLocation", prefs.getSimple().get(0).getName());
        assertEquals("EUR", prefs.getSimple().get(1).getValue());
        assertEquals("STOCK", prefs.getTaskSequence().get(1).getDoctype());
        // The attribute enabled="false" becomes the boolean false.
        assertFalse(prefs.getTaskSequence().get(1).isEnabled());
        CustomAttr pay = prefs.getOrderCustomAttrs().get(0);
        assertEquals("select", pay.getType());
        // Index 1 is the second Value element, with key 2.
        assertEquals("Card", pay.getValues().get(1).getValue());

        // SharedPreferencesConfig keeps the attributes with CustomAttr's XStream and reads them back
        @SuppressWarnings("unchecked")
        List<CustomAttr> kept = (List<CustomAttr>) CustomAttr.getXs().fromXML(CustomAttr.getXs().toXML(prefs.getOrderCustomAttrs()));
        assertEquals("Payment", kept.get(0).getDisplayTitle());
        assertEquals("2", kept.get(0).getValues().get(1).getKey());

        // the device sends its locked settings back in the same form
        DevicePreferences sent = (DevicePreferences) DevicePreferences.xs().fromXML(DevicePreferences.xs().toXML(prefs));
        // A simple preference's value stays the string "false" after a full round trip.
        assertEquals("false", sent.getSimple().get(0).getValue());
        assertEquals("Cash", sent.getOrderCustomAttrs().get(0).getValues().get(0).getValue());
    }
}
