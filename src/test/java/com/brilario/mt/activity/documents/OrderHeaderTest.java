/*
 * Exercises the order info page, the hard matrix, warehouse stock, container fill and the preview,
 * all the way to the sent order. setUp adds a third ware W3 and a branch warehouse WH2 that alone
 * holds 5 of W1. It also sets Tea's size and the container configuration, stores a hard matrix
 * admitting only W1 and W2, and installs a select custom attribute titled "Payment". Tests open
 * the screen into the field a and drive it with tap, which clicks the setter of the info row with
 * a given title, and choose, which picks an entry in the latest alert dialog. They then read the
 * OrderController, the screen's views and the bound document that was sent.
 */
package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.PreviewFragment;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.activity.order.OrderInfoFragment;
import com.brilario.mt.adapter.DocAttributeItem;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.controller.Rule;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.bind.BindDocument;
import com.brilario.mt.entity.HardMatrix;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WareStock;
import com.brilario.mt.entity.Warehouse;
import com.brilario.mt.sync.preferences.CustomAttr;
import com.brilario.mt.sync.preferences.DevicePreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The order header on its info page (warehouse, delivery date, note, the device settings' custom
 * attribute), the hard matrix, the stock of the chosen warehouse, container fill and the preview page.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHeaderTest {

    private OrderActivity a;

    @After
    public void quiet() throws Exception {
        // Runs Screens.quiet after each test in this class.
        Screens.quiet();
    }

    @Before
    public void setUp() throws Exception {
        Screens.syncedData();
        // W3 in group "Food" lies outside the hard matrix stored below, which is why only two
        // order lines appear.
        MT.pm().persist(Screens.ware("W3", "Salt", "Food", 1f));
        Warehouse branch = new Warehouse();
        branch.setWarehouseId("WH2");
        branch.setName("Branch");
        MT.pm().persist(branch);
        Ware tea = MT.pm().find(Ware.class, "W1");
        // Tea's size and the three config values set the container arithmetic that
        // headerMatrixStockAndPreviewReachTheSentOrder checks, with 2 containers and the last at
        // 50.
        tea.setSize(0.15f);
        MT.pm().persist(tea);
        MT.config().setValue("containerSize", "200000");
        MT.config().setValue("densityFactor", "1");
        MT.config().setValue("minFillBound", "80");
        // W1 has stock only in WH2, so its distributor stock reads 5 only after "Branch" is
        // chosen.
        WareStock stock = new WareStock();
        stock.setWare(MT.pm().find(Ware.class, "W1"));
        stock.setWarehouse(branch);
        stock.setQuantity(5f);
        MT.pm().persist(stock);
        HardMatrix hm = new HardMatrix();
        hm.setHardMatrixId("H1");
        hm.setName("Sellable");
        // The rule admits ware ids W1 and W2 and is stored as UTF-8 JSON bytes through
        // saveHardMatrix.
        hm.setRuleAsJson(new Rule().in("ware.wareId", new HashSet<String>(Arrays.asList("W1", "W2"))).toJson().getBytes("UTF-8"));
        MTController.getInst().saveHardMatrix(hm);
        // The preferences XML is parsed, and only its order custom attributes are serialized again
        // into the "orderCustomAttrs.list" property. That property is where the "Payment" row the
        // test taps comes from. Its default is key 1 ("Cash"), and the test chooses key 2
        // ("Card").
        DevicePreferences prefs = (DevicePreferences) DevicePreferences.xs().fromXML("<Preferences>"
                + "<OrderCustomAttrs><CustomAttr id=\"pay\" displayTitle=\"Payment\" defaultValue=\"1\" type=\"select\">"
                + "<Value key=\"1\" value=\"Cash\"/><Value key=\"2\" value=\"Card\"/></CustomAttr></OrderCustomAttrs></Preferences>");
        MT.properties().set("orderCustomAttrs.list", CustomAttr.getXs().toXML(prefs.getOrderCustomAttrs()));
    }

    /**
     * Returns the first fragment of the class. If there is none it throws an AssertionError naming
     * the class, so a missing page fails at once.
     */
    private <F extends Fragment> F fragment(Class<F> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError(cls.getName());
    }

    /** Taps the value of the info page's row with this title. */
    private void tap(String title) {
        // Scans the rows of the info page list and skips any that are not DocAttributeItem. For
        // the first row whose title matches, it clicks the first child of its setter layout, then
        // idles so the resulting dialog is shown. A title with no row fails with that title as the
        // message.
        ListView lv = (ListView) fragment(OrderInfoFragment.class).getView().findViewById(R.id.retailAttr);
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i) instanceof DocAttributeItem && title.equals(((DocAttributeItem) ad.getItem(i)).getTitle())) {
                ((LinearLayout) ad.getView(i, null, lv).findViewById(R.id.setterLayout)).getChildAt(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    private static void choose(String label) {
        // The item is picked by the position of its label among the latest alert dialog's items.
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        d.clickOnItem(Arrays.asList(d.getItems()).indexOf(label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCheckAttributeWithNoValueIsListedAndATapTicksIt() throws Exception {
        // Replaces setUp's attribute list with one check attribute that has no default value. It
        // is set before the screen opens.
        DevicePreferences prefs = (DevicePreferences) DevicePreferences.xs().fromXML("<Preferences>"
                + "<OrderCustomAttrs><CustomAttr id=\"gift\" displayTitle=\"Gift\" type=\"check\"/></OrderCustomAttrs></Preferences>");
        MT.properties().set("orderCustomAttrs.list", CustomAttr.getXs().toXML(prefs.getOrderCustomAttrs()));
        a = OrderScreenTest.open(OrderActivity.MODE.ORDER);
        tap("Gift");
        // The ticked value is stored as the string "true".
        assertEquals("true", OrderController.getInst().getCustomVal("gift"));
    }

    @Test
    public void headerMatrixStockAndPreviewReachTheSentOrder() throws Exception {
        a = OrderScreenTest.open(OrderActivity.MODE.ORDER);
        // outside the hard matrix
        assertEquals(2, OrderController.getInst().getAllItems().size());

        // Choosing the branch warehouse loads W1's stock of 5 from WH2.
        tap(a.getString(R.string.warehouse));
        choose("Branch");
        assertEquals(Float.valueOf(5f), OrderScreenTest.line("W1").getDistributorStock());
        tap(a.getString(R.string.delivery_date));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in DatePicker, so 0 is January and the sent date begins with
        // 2030-01-15.
        date.updateDate(2030, 0, 15);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(a.getString(R.string.note));
        AlertDialog noteDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(noteDialog).getView()).setText("after 5 pm");
        noteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap("Payment");
        choose("Card");

        a.onOrderLongItemClick(OrderScreenTest.line("W1"));
        // "+2": 2 x 0.15 of a 0.2 container make 2 containers, the last half full
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        TextView fill = (TextView) a.findViewById(R.id.container_calc);
        // The fill label must mention 50, matching the last container's fill.
        assertTrue(fill.getText().toString(), fill.getText().toString().contains("50"));
        // The preview fragment's view is the WebView. Its page is read back through the WebView's
        // own client, and the \A delimiter makes Scanner return the whole stream as one token.
        WebView preview = (WebView) fragment(PreviewFragment.class).getView();
        String url = shadowOf(preview).getLastLoadedUrl();
        String html = new Scanner(shadowOf(preview).getWebViewClient().shouldInterceptRequest(preview, url).getData(), "UTF-8")
                .useDelimiter("\\A").next();
        assertTrue(html, html.contains("Tea"));

        shadowOf(a).clickMenuItem(R.id.save_send);
        OrderScreenTest.awaitFinish(a);
        // Screens.saved finds the stored order, and Screens.sent gives the document as it is bound
        // for sending.
        BindDocument sent = Screens.sent(Screens.saved(MTDocument.DOCTYPE.ORDER.ordinal()));
        assertEquals("WH2", sent.getOrder().getWarehouse().getWarehouseId());
        assertTrue(sent.getOrder().getDeliveryDate(), sent.getOrder().getDeliveryDate().startsWith("2030-01-15"));
        assertEquals("after 5 pm", sent.getNote());
        // The sent custom value carries both the key "2" and its visible label "Card".
        assertEquals("2", sent.getCustomValues().get(0).getValue());
        assertEquals("Card", sent.getCustomValues().get(0).getVisibleValue());
        assertEquals("W1", sent.getOrder().getLines().get(0).getWareId());
        assertEquals("2", sent.getOrder().getContainerInfo().getContainersCount());
        // Container count and last fill arrive as strings. The fill is parsed and compared within
        // 0.01.
        assertEquals(50f, Float.parseFloat(sent.getOrder().getContainerInfo().getLastContainerFill()), 0.01f);
    }
}
