/*
 * Extends DefaultHttpClient so that its https connections go through EasySSLProtocolSocketFactory,
 * built from the keystore and password given to the constructor. AbstractHttpClient calls
 * createClientConnectionManager when the manager is first needed, which happens after the
 * constructor has stored both fields.
 */
package com.brilario.android.transport;

import java.security.KeyStore;
import java.util.Enumeration;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class SslAuthHttpClient extends DefaultHttpClient {

    private KeyStore ks;
    private String password;

    public SslAuthHttpClient(KeyStore ks, String password) {
        this.ks = ks;
        this.password = password;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("https", newSslSocketFactory(), 8181));
        registry.register(new Scheme("https", newSslSocketFactory(), 8080));
        // The thread-safe manager lets one client run requests from several threads at the same
        // time.
        return new ThreadSafeClientConnManager(getParams(), registry);
    }

    private SSLSocketFactory newSslSocketFactory() {
        try {
            if (ks != null) {
                // Each alias's certificate is read and then discarded; if the keystore cannot be
                // read, the KeyStoreException is raised here.
                Enumeration<String> e = ks.aliases();
                while (e.hasMoreElements()) {
                    String alias = e.nextElement();
                    ks.getCertificate(alias);
                }
                return new EasySSLProtocolSocketFactory(ks, password);
            } else {
                return new EasySSLProtocolSocketFactory(null, null);
            }
        } catch (Exception e) {
            // Every failure turns into an AssertionError, which is an Error, so code that catches
            // only Exception will not catch it.
            throw new AssertionError(e);
        }
    }
}
