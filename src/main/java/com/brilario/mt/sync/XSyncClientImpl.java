/*
 * Runs one sync request/response exchange over HTTP POST. Each invoke serializes a message with
 * the provider-backed serializer, as WBXML or XML depending on a shared preference. It sends the
 * message with the JSESSIONID cookie kept from earlier replies and parses the reply into a new
 * message. A transport error or a non-200 status forgets the session, so the next call starts a
 * new one. After every parsed or failed response, the provider's persistence session is cleared,
 * and request and response sizes are added to running byte counters.
 */
package com.brilario.mt.sync;

import android.preference.PreferenceManager;
import android.util.Log;

import com.brilario.core.xsync.client.DefaultClient;
import com.brilario.core.xsync.core.SyncMsg;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncParserFacade;
import com.brilario.core.xsync.core.XSyncProvider;
import com.brilario.core.xsync.core.XSyncSerializerFacade;
import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;
import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.CheckListByRetailCategory;
import com.brilario.mt.entity.DeviceSetting;
import com.brilario.mt.entity.DiscountMatrix;
import com.brilario.mt.entity.Distributor;
import com.brilario.mt.entity.HardMatrix;
import com.brilario.mt.entity.Image;
import com.brilario.mt.entity.ImageKeywords;
import com.brilario.mt.entity.InboxEntry;
import com.brilario.mt.entity.InboxJournalEntry;
import com.brilario.mt.entity.LegalPerson;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailCategory;
import com.brilario.mt.entity.RetailCheckList;
import com.brilario.mt.entity.RetailDebt;
import com.brilario.mt.entity.RetailForProfile;
import com.brilario.mt.entity.RetailProfileForm;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.SalesAgent;
import com.brilario.mt.entity.SalesAgentPlan;
import com.brilario.mt.entity.SalesAgentWarehouse;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.entity.Task;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WareMatrix;
import com.brilario.mt.entity.WarePack;
import com.brilario.mt.entity.WareStock;
import com.brilario.mt.entity.Warehouse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public final class XSyncClientImpl extends DefaultClient {

    public static final String CONTENT_TYPE_WBXML = "application/vnd.xsync+wbxml";
    public static final String CONTENT_TYPE_XML = "text/xml+xsync";
    /**
     * Returned by the provider's sequence(), so this array alone fixes the type order the sync
     * engine sees.
     */
    private static final Class[] sequence = new Class[]{
            Distributor.class, RetailCategory.class, Retail.class, SalesAgent.class,
            Image.class, ImageKeywords.class, WarePack.class, Ware.class, CheckList.class,
            RetailProfileForm.class, RetailCheckList.class, WareMatrix.class,
            SalesAgentPlan.class, RetailForProfile.class, SortRule.class,
            CheckListByRetailCategory.class, RetailDebt.class, DeviceSetting.class,
            InboxJournalEntry.class, InboxEntry.class, Warehouse.class, WareStock.class,
            SalesAgentWarehouse.class, Task.class, RetailTask.class, HardMatrix.class,
            DiscountMatrix.class, LegalPerson.class
    };
    /**
     * Read once per client; a preference change applies only to clients created afterwards, and
     * when unset WBXML is used.
     */
    private boolean useWbxml = PreferenceManager
            .getDefaultSharedPreferences(MT.getContext()).getBoolean("useWbXML", true);
    /**
     * Holds the whole Set-Cookie value that contained JSESSIONID, sent back verbatim as the cookie
     * header; null means no server session.
     */
    private String sessionId = null;

    private HttpPost post = null;

    /**
     * Cumulative byte counts over this client's lifetime, never reset here; inbound counts the raw
     * response body, outbound the serialized request.
     */
    private long inboundTraffic = 0;
    private long outboundTraffic = 0;

    private String url = MT.properties().url(MTProperties.DestinationURL.XSYNC);

    /**
     * The provider is an anonymous subclass of XSyncAndroidProvider, which makes the cast in
     * invoke's finally block hold.
     */
    private XSyncProvider provider = new XSyncAndroidProvider() {
        @Override
        public Class[] sequence() {
            return XSyncClientImpl.sequence;
        }
    };

    private XSyncParserFacade parser = new XSyncParserFacade(provider);

    private XSyncSerializerFacade serializer = new XSyncSerializerFacade(provider);

    public XSyncClientImpl() throws XSyncException {
    }

    @Override
    public XSyncProvider provider() {
        return provider;
    }

    @Override
    public boolean isInSession() {
        return sessionId != null;
    }

    @Override
    public SyncMsg invoke(SyncMsg msg) throws XSyncException, IOException {

        byte[] output;
        long t = System.currentTimeMillis();
        post = new HttpPost(url);
        if (sessionId != null) {
            post.addHeader("cookie", sessionId);
        }
        // The content type must match the format chosen for serializing here and for parsing
        // below, since both use the same flag.
        post.setHeader("content-type", useWbxml ? CONTENT_TYPE_WBXML : CONTENT_TYPE_XML);

        try {

            output = serializer.format(msg, useWbxml);
            outboundTraffic += output.length;
            ByteArrayEntity bodyEntity = new ByteArrayEntity(output);
            post.setEntity(bodyEntity);
        } catch (Exception e) {
            throw new XSyncException(e);
        }

        HttpResponse resp;
        try {
            resp = SecureHttpClient.execute(post);

        } catch (IOException e) {
            // The session is dropped before rethrowing, so a retry does not reuse a cookie the
            // server may no longer honour.
            this.sessionId = null;
            throw e;
        }

        if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            this.sessionId = null;
            // The request is aborted instead of reading the body, since an error reply is not
            // parsed.
            post.abort();
            throw new XSyncException("invalid status code: "
                    + resp.getStatusLine().getStatusCode(),
                    XSyncException.DestType.SERVER_EXCEPTION);
        }

        // The cookie is captured only when no session is held; if several headers contain
        // JSESSIONID, the last one wins.
        if (sessionId == null) {
            for (Header h : resp.getHeaders("Set-Cookie")) {
                if (h.getValue().indexOf("JSESSIONID") > -1) {
                    sessionId = h.getValue();
                }
            }
        }

        InputStream in = resp.getEntity().getContent();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buf = new byte[4 * 1024];
        int l;
        SyncMsg ret;
        try {
            // The body is copied in chunks of up to 4 KiB, so a 10000-byte reply takes three reads
            // of 4096, 4096 and 1808 bytes.
            while ((l = in.read(buf)) != -1)
                baos.write(buf, 0, l);
            inboundTraffic += baos.size();
            ret = parser.parse(baos.toByteArray(), useWbxml);
        } catch (Exception e) {
            // Both read and parse failures are reported as client-side exceptions, unlike the
            // server-side one for a bad status.
            throw new XSyncException(e, XSyncException.DestType.CLIENT_EXCEPTION);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
            baos.close();
            // Consuming the entity releases the connection, and clearing the provider session
            // frees entities loaded during this exchange whether parsing succeeded or not.
            resp.getEntity().consumeContent();
            ((XSyncAndroidProvider) provider).clearSession();
            Log.d("ASSISTEX", "single request time: " + (System.currentTimeMillis() - t) + " ms ");
        }

        return ret;
    }

    public long getInboundTraffic() {
        return inboundTraffic;
    }

    public long getOutboundTraffic() {
        return outboundTraffic;
    }


}
