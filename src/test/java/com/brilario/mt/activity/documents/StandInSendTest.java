/*
 * Runs the document screens end to end against a BackOffice started in process on a copy of
 * stubs/data. Before each test, the client is pointed at the server's ports, loads a certificate
 * by token and runs a full sync, which supplies the retail, wares and forms the screens use. Each
 * test then makes documents on the screens and waits until each is FOR_SEND. It syncs again and
 * fetches each document back from the server by its guid to check its lines, values and
 * attachments. sync turns the controller's listener callbacks into a blocking call, and kept
 * requires the local document to be RECEIVED before querying the server.
 */
package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;
import com.brilario.mt.R;
import com.brilario.mt.activity.checklist.CheckListActivity;
import com.brilario.mt.activity.checklist.CheckListFieldsFragment;
import com.brilario.mt.activity.checklist.CheckListImagesFragment;
import com.brilario.mt.activity.RetailProfileActivity;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.activity.returns.ReturnActivity;
import com.brilario.mt.controller.CheckListController;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.OrderController;
import com.brilario.mt.controller.ReturnController;
import com.brilario.mt.controller.StockController;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.dom.MTOrder;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.sync.SecureHttpClient;
import com.brilario.stub.BackOffice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On data synced from the stand-in back office, the documents made on their screens reach the back
 * office on the next sync, with their lines, values and photos.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInSendTest {

    /**
     * Started in enrolAndSync and stopped in stop, so each test has its own server.
     */
    private BackOffice server;

    @Before
    public void enrolAndSync() throws Exception {
        // Each test gives the server a new temporary directory holding a copy of the stub data.
        Path data = Files.createTempDirectory("back-office");
        Path from = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each directory is created
            // before files are copied into it. The walk's first entry is the root itself, which
            // resolves to data, already present; REPLACE_EXISTING lets that copy succeed.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The ports the server actually bound are read back from it below.
        server = BackOffice.start(data.toFile(), 0, 0);
        TestDb.open();
        SecureHttpClient.deconfigure();
        MT.properties().setHost("127.0.0.1");
        MT.properties().setHttpsPort(Integer.toString(server.httpsPort()));
        MT.properties().setSecurePort(Integer.toString(server.authPort()));
        SecureHttpClient.loadCertificateByToken("demo");
        // The sync needs the database open and the host, ports and certificate set, hence its
        // place after them.
        sync();
        // Location saving is turned off so that sending does not wait for a location.
        PreferenceManager.getDefaultSharedPreferences(MT.getContext()).edit().putBoolean("saveLocation", false).commit();
        MT.config().setImgDirPath(Files.createTempDirectory("mt-img").toString());
        MediaStand.install();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Blocks until the listener reports completion or an error; both count the latch down. It
     * fails after 60 s, and it rethrows a reported error as an AssertionError once the listener is
     * removed.
     */
    private static void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        MTListener listener = new MTListener() {
            @Override
            public void onSyncComplete() {
                done.countDown();
            }

            @Override
            public void onSyncError(Throwable e) {
                failure[0] = e;
                done.countDown();
            }
        };
        // The listener is added before the sync starts, so no callback from a fast sync is missed.
        MTController.getInst().addListener(listener);
        try {
            MTController.getInst().sync(MTController.MODE_SYNC_ALL);
            assertTrue(done.await(60, TimeUnit.SECONDS));
        } finally {
            // Removal sits in finally so that listeners from earlier calls do not pile up on the
            // controller.
            MTController.getInst().removeListener(listener);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** The document as the back office keeps it, once a sync has delivered it. */
    private static String kept(long documentId) throws Exception {
        Document d = MT.pm().find(Document.class, documentId);
        // RECEIVED shows the sync delivered the document; only then is the server asked for its
        // copy.
        assertEquals(MTDocument.STATUS.RECEIVED.ordinal(), d.getStatus());
        // Fetches the server's copy from the DOC URL by the document's guid and decodes it as
        // UTF-8 text.
        return EntityUtils.toString(SecureHttpClient.execute(new HttpGet(
                MT.properties().url(MTProperties.DestinationURL.DOC) + "?id=" + d.getGuid())).getEntity(), StandardCharsets.UTF_8);
    }

    @Test
    public void orderAndCheckListWithAPhotoReachTheBackOffice() throws Exception {
        Intent i = new Intent(MT.getContext(), OrderActivity.class).putExtra("retailId", "R1")
                .putExtra("mode", OrderActivity.MODE.ORDER).putExtra("waitingForSave", true);
        OrderActivity order = OrderScreenTest.loaded(Screens.start(OrderActivity.class, i));
        MTLine line = OrderController.getInst().getAllItems().get(0);
        // Four of the first listed ware, checked at 543 in the server's copy.
        OrderController.getInst().manageLine(line.getWare().getWareId(), 4f);
        shadowOf(order).clickMenuItem(R.id.save_send);
        OrderScreenTest.awaitFinish(order);
        // Waiting for FOR_SEND before the next screen makes sure the order is queued for the later
        // sync.
        long orderId = Screens.readyToSend(MTDocument.DOCTYPE.ORDER.ordinal()).getDocumentId();

        final CheckListActivity list = Screens.start(CheckListActivity.class, new Intent(MT.getContext(), CheckListActivity.class)
                .putExtra("retailId", "R1").putExtra("checkListId", "CL2"));
        // Both fragments' list views exist only after their views are created, and the fields list
        // must have rows before one is clicked.
        Screens.await(() -> list(list, CheckListFieldsFragment.class) != null && list(list, CheckListImagesFragment.class) != null
                && list(list, CheckListFieldsFragment.class).getAdapter().getCount() > 0);
        ListView fields = list(list, CheckListFieldsFragment.class);
        // Clicking the first field opens a keypad dialog fragment tagged with that item's name.
        fields.performItemClick(fields.getAdapter().getView(0, null, fields), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment keypad = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag(
                CheckListController.getInst().getItems().get(0).getItem().getName());
        // Pressing 7 and saving gives the item the value 7, checked at 546.
        keypad.getView().findViewById(R.id.num7).performClick();
        keypad.getView().findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).clickMenuItem(R.id.item_action_photo);
        Intent camera = shadowOf(list).getNextStartedActivityForResult().intent;
        // A 40×30 JPEG is written where the camera intent asks for it, standing for a taken photo.
        try (FileOutputStream out = new FileOutputStream(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(list).receiveResult(camera, Activity.RESULT_OK, null);
        // One image in the list shows that the photo was stored.
        Screens.await(() -> list(list, CheckListImagesFragment.class).getAdapter().getCount() == 1);
        shadowOf(list).clickMenuItem(R.id.item_action_done);
        long checkId = Screens.readyToSend(MTDocument.DOCTYPE.CHECKLIST.ordinal()).getDocumentId();

        // This second sync sends both queued documents.
        sync();
        String sentOrder = kept(orderId);
        // (?s) lets .* cross line breaks. The pattern needs a Line tag with this wareId and, later
        // in the same tag, quantity="4".
        assertTrue(sentOrder, sentOrder.matches("(?s).*<Line [^>]*wareId=\"" + line.getWare().getWareId() + "\"[^>]* quantity=\"4\".*"));
        String sentList = kept(checkId);
        String itemId = CheckListController.getInst().getItems().get(0).getItem().getId();
        assertTrue(sentList, sentList.matches("(?s).*itemId=\"" + itemId + "\"[^>]* value=\"7\".*"));
        // The check-list photo must reach the server as an attachment with a JPEG content type.
        assertTrue(sentList, sentList.contains("<Attachment ") && sentList.contains("contentType=\"image/jpeg\""));
    }

    @Test
    public void returnStockAuditAndProfileReachTheBackOffice() throws Exception {
        // Saved as FOR_SEND and synced before the return screen opens; that screen is then
        // expected to list exactly this one order.
        MTOrder earlier = new MTOrder();
        earlier.setRetail(MT.pm().find(Retail.class, "R1"));
        earlier.setDate(new Date());
        earlier.setNumber("1");
        earlier.setStatus(MTDocument.STATUS.FOR_SEND);
        MTLine bought = new MTLine();
        bought.setWare(MT.pm().find(Ware.class, "W3"));
        bought.setQuantity(6f);
        bought.setGrossPrice(45f);
        earlier.getItems().add(bought);
        MTController.getInst().saveDocumentSynchronous(earlier);
        sync();

        final ReturnActivity ret = Screens.start(ReturnActivity.class, new Intent(MT.getContext(), ReturnActivity.class).putExtra("retailId", "R1"));
        Screens.await(() -> ret.findViewById(R.id.ordersList) != null && ((ListView) ret.findViewById(R.id.ordersList)).getAdapter() != null
                && ((ListView) ret.findViewById(R.id.ordersList)).getAdapter().getCount() == 1);
        ((ListView) ret.findViewById(R.id.ordersList)).performItemClick(null, 0, 0);
        // The wait ends only once the first return line is tied to the picked order.
        Screens.await(() -> !ReturnController.getInst().getDocument().getItems().isEmpty()
                && ReturnController.getInst().getDocument().getItems().get(0).getByOrderId() != null);
        // Returns 2 of the 6 bought.
        ReturnController.getInst().manageLine(ReturnController.getInst().getDocument().getItems().get(0), 2f);
        shadowOf(ret).clickMenuItem(R.id.doOrder);
        long returnId = Screens.readyToSend(MTDocument.DOCTYPE.RETURN.ordinal()).getDocumentId();

        OrderActivity stock = OrderScreenTest.loaded(Screens.start(OrderActivity.class, new Intent(MT.getContext(), OrderActivity.class)
                .putExtra("retailId", "R1").putExtra("mode", OrderActivity.MODE.STOCK).putExtra("waitingForSave", true)));
        // Counts 9 of W3 on the stock screen.
        StockController.getInst().manageLine("W3", 9f);
        shadowOf(stock).clickMenuItem(R.id.save_send);
        OrderScreenTest.awaitFinish(stock);
        long stockId = Screens.readyToSend(MTDocument.DOCTYPE.STOCK.ordinal()).getDocumentId();

        final RetailProfileActivity profile = Screens.start(RetailProfileActivity.class,
                new Intent(MT.getContext(), RetailProfileActivity.class).putExtra("retailId", "R1"));
        // Four rows mean the synced profile form is built. The first row's second child is the
        // text field filled next.
        Screens.await(() -> ((LinearLayout) profile.findViewById(R.id.fields_area)).getChildCount() == 4);
        ((EditText) ((LinearLayout) ((LinearLayout) profile.findViewById(R.id.fields_area)).getChildAt(0)).getChildAt(1)).setText("Ivanov");
        shadowOf(profile).clickMenuItem(R.id.action_done);
        long profileId = Screens.readyToSend(MTDocument.DOCTYPE.PROFILE.ordinal()).getDocumentId();

        sync();
        String sentReturn = kept(returnId);
        // Each server copy must hold a Line for W3 with the quantity set on its screen.
        assertTrue(sentReturn, sentReturn.matches("(?s).*<Line [^>]*wareId=\"W3\"[^>]* quantity=\"2\".*"));
        String sentStock = kept(stockId);
        assertTrue(sentStock, sentStock.matches("(?s).*<Line [^>]*wareId=\"W3\"[^>]* quantity=\"9\".*"));
        String sentProfile = kept(profileId);
        assertTrue(sentProfile, sentProfile.contains("Ivanov"));
    }

    /**
     * Returns the android.R.id.list view of the first fragment of the given class whose view
     * exists. It returns null before then, which the waits tolerate.
     */
    private static ListView list(CheckListActivity a, Class<? extends Fragment> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) {
                return (ListView) f.getView().findViewById(android.R.id.list);
            }
        }
        return null;
    }
}
