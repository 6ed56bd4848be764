package com.brilario.mt.sync;

import com.brilario.android.transport.SslAuthHttpClient;
import com.brilario.android.transport.TransportException;
import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.kxml.generator.runtime.Base64;

/**
 * Every HTTPS call to the back office goes through this class, signed with the client certificate.
 * <p/>
 * The certificate call ({@link #loadCertificateByToken(String)}):
 * <ul>
 * <li>Request: {@code POST https://<host>:<https_port><server_context>/device/cert}, the URL of
 * {@code MTProperties.DestinationURL.TOKEN} (the plain HTTPS port, no client certificate; the
 * client trusts any server certificate). Header
 * {@code Content-Type: application/x-www-form-urlencoded; charset=UTF-8}, body {@code token=<token>}
 * (URL-encoded UTF-8; the token is the text the enrolment SMS carries after its first line, or
 * the literal {@code demo} for the demo connection).</li>
 * <li>Answer 200: the body is the raw bytes of a PKCS12 key store (any content type, e.g.
 * {@code application/x-pkcs12}), password {@code 1111}, holding the client's private key and
 * certificate under the alias {@code client pair} (its subject's CN and O, the agent and the
 * company, are shown on the main screen). The client stores the Base64 of those bytes in the
 * {@code Property} row {@code certificate} and presents that key to the auth port
 * ({@code secure_port}) in every later call.
 * A body that is not such a key store fails the call (TransportException without status).</li>
 * <li>Any other status (403 for an unknown or used token): TransportException with that status;
 * the body is ignored and nothing is stored.</li>
 * </ul>
 * A cancelled call ({@link #cancelAll()}) ends in an InterruptedIOException "Connection already shutdown".
 */
public final class SecureHttpClient {

    public static final String KEYSTORE_PASSWORD = "1111";
    public static final String KEY_ALIAS = "client pair";

    private static KeyStore keyStore;
    private static SslAuthHttpClient client;
    // Requests sent and not yet collected: cancelAll aborts them, also while their body is read.
    private static final Set<HttpUriRequest> requests = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<HttpUriRequest, Boolean>()));

    private SecureHttpClient() {
    }

    /**
     * Sends the request with the client certificate. If cancelAll aborts it, the IOException says
     * "Connection already shutdown".
     */
    public static HttpResponse execute(final HttpUriRequest request) throws IOException {
        requests.add(request);
        HttpResponse resp;
        try {
            resp = client().execute(request);
        } catch (IOException e) {
            throw aborted(request, e);
        } catch (RuntimeException e) {
            if (request.isAborted()) {
                throw aborted(request, e);
            }
            throw e;
        }
        if (resp.getEntity() != null) {
            // reading the body of an aborted request fails the same way
            resp.setEntity(new HttpEntityWrapper(resp.getEntity()) {
                @Override
                public InputStream getContent() throws IOException {
                    return new FilterInputStream(super.getContent()) {
                        @Override
                        public int read() throws IOException {
                            try {
                                return super.read();
                            } catch (IOException e) {
                                throw aborted(request, e);
                            }
                        }

                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            try {
                                return super.read(b, off, len);
                            } catch (IOException e) {
                                throw aborted(request, e);
                            }
                        }
                    };
                }
            });
        }
        return resp;
    }

    private static IOException aborted(HttpUriRequest request, Exception e) {
        if (!request.isAborted()) {
            return (IOException) e;
        }
        IOException cancelled = new InterruptedIOException("Connection already shutdown");
        cancelled.initCause(e);
        return cancelled;
    }

    private static synchronized SslAuthHttpClient client() {
        if (client == null) {
            client = new SslAuthHttpClient(keyStore(), KEYSTORE_PASSWORD);
        }
        return client;
    }

    /**
     * The key store stored in Property "certificate", loaded once; null while none is stored or
     * the database is not open.
     */
    private static synchronized KeyStore keyStore() {
        if (keyStore == null && MT.isPmReady()) {
            String stored = MT.properties().getAsString(MTProperties.CERTIFICATE);
            if (stored != null) {
                try {
                    keyStore = open(Base64.decode(stored));
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return keyStore;
    }

    private static KeyStore open(byte[] pkcs12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(pkcs12), KEYSTORE_PASSWORD.toCharArray());
        if (!ks.isKeyEntry(KEY_ALIAS) || ks.getCertificate(KEY_ALIAS) == null) {
            throw new Exception("No key \"" + KEY_ALIAS + "\" in the key store");
        }
        return ks;
    }

    public static boolean haveKeystore() {
        return keyStore() != null;
    }

    public static X509Certificate getCertificate() {
        KeyStore ks = keyStore();
        try {
            return ks == null ? null : (X509Certificate) ks.getCertificate(KEY_ALIAS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Exchanges the enrolment token for the client certificate and stores it (see the class
     * comment for the request and the answer).
     */
    public static void loadCertificateByToken(String token) throws TransportException {
        HttpPost post = new HttpPost(MT.properties().url(MTProperties.DestinationURL.TOKEN));
        byte[] pkcs12;
        SslAuthHttpClient tokenClient = new SslAuthHttpClient(null, null);
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("token", token));
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse resp = tokenClient.execute(post);
            int status = resp.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                EntityUtils.consume(resp.getEntity());
                TransportException e = new TransportException("Certificate request refused: HTTP " + status);
                e.setHttpStatusCode(status);
                throw e;
            }
            pkcs12 = EntityUtils.toByteArray(resp.getEntity());
        } catch (IOException e) {
            throw new TransportException(e);
        } finally {
            tokenClient.getConnectionManager().shutdown();
        }
        KeyStore ks;
        try {
            ks = open(pkcs12);
        } catch (Exception e) {
            throw new TransportException("Invalid certificate received", e);
        }
        MT.properties().set(MTProperties.CERTIFICATE, new String(Base64.encode(pkcs12)));
        synchronized (SecureHttpClient.class) {
            dropClient();
            keyStore = ks;
        }
    }

    /**
     * Forgets the certificate: the stored one too, so a new one must be requested.
     */
    public static synchronized void resetKeyStore() {
        if (MT.isPmReady()) {
            MT.properties().remove(MTProperties.CERTIFICATE);
        }
        dropClient();
        keyStore = null;
    }

    public static synchronized void resetCookies() {
        if (client != null) {
            client.getCookieStore().clear();
        }
    }

    /**
     * Aborts every request in flight and closes all connections; the next call opens new ones.
     */
    public static void cancelAll() {
        synchronized (requests) {
            for (HttpUriRequest r : requests) {
                r.abort();
            }
            requests.clear();
        }
        synchronized (SecureHttpClient.class) {
            dropClient();
        }
    }

    /**
     * Releases the connections and the loaded key store (the stored certificate stays), as when
     * the database is closed.
     */
    public static synchronized void deconfigure() {
        dropClient();
        keyStore = null;
    }

    private static void dropClient() {
        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }
}
