/*
 * Seeds a test database with a ware, a check list, a task and a profile form, then builds one
 * document of each of eight types. Each document is stored or looked up, and its page is fetched
 * through LocalStorageWebClient. The test checks that the page is served as text/html and headed
 * by the type's title string. It then starts PreviewActivity with the same document id and checks
 * that its WebView loaded the address that documentUrl builds for that id. All entities go through
 * the shared MT.pm() store, so TestDb.open must run before the first persist.
 */
package com.brilario.mt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTCheckReport;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTIncassOrder;
import com.brilario.mt.dom.MTIncassReport;
import com.brilario.mt.dom.MTLegalPerson;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.dom.MTProfile;
import com.brilario.mt.dom.MTReturn;
import com.brilario.mt.dom.MTStock;
import com.brilario.mt.dom.MTTaskReport;
import com.brilario.mt.dom.ReturnItem;
import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailProfileForm;
import com.brilario.mt.entity.Task;
import com.brilario.mt.entity.Ware;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each stored document type is shown as the HTML page that the mt://documents/ address serves. */
@RunWith(RobolectricTestRunner.class)
public class PreviewHtmlTest {

    @Test
    public void everyTypeHasItsPage() throws Exception {
        // TestDb.open comes before every MT.pm() call in this test.
        TestDb.open();
        // This retail is the one every document saved below is tied to, both through Docs.save and
        // Docs.incassOrder.
        Retail retail = Docs.retail();
        Ware ware = new Ware();
        ware.setWareId("W1");
        ware.setName("Tea");
        MT.pm().persist(ware);
        CheckList cl = new CheckList();
        cl.setCheckListId("CL1");
        cl.setTitle("Display");
        cl.setInputType("String");
        // The check list holds a single String item; the check report below points at it.
        cl.setXml("<CheckList inputType=\"String\"><Item id=\"i1\" name=\"Shelf\"/></CheckList>".getBytes("UTF-8"));
        MT.pm().persist(cl);
        Task task = new Task();
        task.setTaskId("T1");
        task.setTitle("Check the shelf");
        MT.pm().persist(task);
        RetailProfileForm form = new RetailProfileForm();
        form.setRetailProfileFormId("default");
        // This is the only RetailProfileForm stored, and the MTProfile in the table below is
        // created empty.
        form.setXml("<Profile><Property id=\"owner\" displayTitle=\"Owner\" type=\"Text\"/></Profile>".getBytes("UTF-8"));
        MT.pm().persist(form);

        MTOrder order = new MTOrder();
        // Order, stock and return each get one line of quantity 2 at gross price 3, built by
        // line().
        order.getItems().add(line(new MTLine(), ware));
        MTStock stock = new MTStock();
        stock.getItems().add(line(new MTLine(), ware));
        MTReturn ret = new MTReturn();
        ret.getItems().add(line(new ReturnItem(), ware));
        MTCheckReport check = new MTCheckReport();
        check.setCheckList(cl);
        MTTaskReport taskReport = new MTTaskReport();
        taskReport.setTask(task);
        MTIncassReport report = new MTIncassReport();
        report.setCheckNum("PP-3");
        report.setIncassSum(5f);
        report.setLegalPerson(new MTLegalPerson("LP1", "Trade Ltd"));
        // The incass order is created through Docs.incassOrder with sum 5, passed through
        // Docs.received and read back with loadDocumentSynchronous. It therefore already has a
        // document id, unlike the other seven documents.
        MTIncassOrder closed = (MTIncassOrder) MTController.getInst().loadDocumentSynchronous(
                Docs.received(Docs.incassOrder(retail, new Date(), MTDocument.STATUS.NEW, 5f), 900), false);
        // The closed sum equals the 5 given to Docs.incassOrder.
        closed.setClosedSum(5f);
        report.getIncassOrders().add(closed);

        // each page is headed by its type's title
        Object[][] pages = {{order, R.string.order_num}, {stock, R.string.stock_title2},
                {ret, R.string.return_num1}, {check, R.string.check_list_num},
                {new MTProfile(), R.string.profile_num}, {taskReport, R.string.task_report_num},
                {closed, R.string.incass_order_num}, {report, R.string.incass_report_num}};
        for (Object[] page : pages) {
            MTDocument doc = (MTDocument) page[0];
            // Only documents that already carry an id are looked up, which here is just the incass
            // order. The rest are saved as NEW for the same retail, and Docs.save returns the
            // stored Document entity.
            Document d = doc.getDocumentId() != null ? MT.pm().find(Document.class, doc.getDocumentId())
                    : Docs.save(doc, retail, new Date(), MTDocument.STATUS.NEW);
            // The WebView argument is null, so the response here comes from the address alone.
            WebResourceResponse r = new LocalStorageWebClient().shouldInterceptRequest(null,
                    LocalStorageWebClient.documentUrl(d.getDocumentId()));
            String html = read(r.getData());
            assertEquals("text/html", r.getMimeType());
            // The page itself is the assertion message, so a failure shows the HTML that was
            // served.
            assertTrue(html, html.contains("<H2>" + MT.getContext().getString((Integer) page[1])));
            // the preview screen loads that address
            Intent show = new Intent(MT.getContext(), PreviewActivity.class).putExtra("docId", d.getDocumentId());
            PreviewActivity screen = Robolectric.buildActivity(PreviewActivity.class, show).setup().get();
            // The WebView is taken as the first child of the activity's content view.
            WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            // The Robolectric shadow records the last URL the WebView was asked to load.
            assertEquals(LocalStorageWebClient.documentUrl(d.getDocumentId()), shadowOf(web).getLastLoadedUrl());
        }
    }

    /**
     * The type parameter lets the same helper fill a plain MTLine and a ReturnItem and return each
     * as its own type. Every line gets quantity 2 and gross price 3.
     */
    private static <L extends MTLine> L line(L line, Ware ware) {
        line.setWare(ware);
        line.setQuantity(2f);
        line.setGrossPrice(3f);
        return line;
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns 0 or -1. The bytes are decoded as
     * UTF-8 only once at the end, so a multi-byte character split across two chunks stays whole.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
