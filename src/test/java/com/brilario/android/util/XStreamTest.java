/*
 * Round-trips a one-element list of Item through this package's XStream with Item aliased and
 * checks both fields. It then expects ForbiddenClassException when the XML names a class from
 * outside the app.
 */
package com.brilario.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.thoughtworks.xstream.security.ForbiddenClassException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's own classes read back from XML; classes from elsewhere are refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XStreamTest {

    public static class Item {
        String title;
        Integer order;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsTheAppsClassesOnly() {
        XStream xs = new XStream();
        // With the alias, the element for Item is named TaskItem instead of the nested class's
        // name.
        xs.alias("TaskItem", Item.class);
        Item item = new Item();
        item.title = "Order";
        item.order = 2;
        List<Item> list = new ArrayList<Item>();
        list.add(item);

        List<Item> read = (List<Item>) xs.fromXML(xs.toXML(list));
        assertEquals("Order", read.get(0).title);
        assertEquals(Integer.valueOf(2), read.get(0).order);

        try {
            // A JUnit class is on the test classpath, so the ForbiddenClassException here comes
            // from the class check, not from a class that cannot be found.
            xs.fromXML("<org.junit.runner.Result/>");
            fail("a type outside the app was read");
        } catch (ForbiddenClassException e) {
            // expected
        }
    }
}
