/*
 * Puts the app into its enrolled state for the tests of this package. open drops screen listeners
 * left on the controller singleton, opens a new database, and stores a Base64 PKCS12 client key
 * store as the certificate property. It then requires MT.isReady. server starts a local HTTPS
 * server that presents the same key pair and points the app's host and secure port at it. The key
 * store is made once by keytool and cached, since both open and server read it.
 */
package com.brilario.mt.activity.main;

import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.sync.SecureHttpClient;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.kxml.generator.runtime.Base64;

/** A new database with a client certificate stored in it, as after enrolment: MT.isReady(). */
final class Enrolled {

    /**
     * Built on the first call of clientKeyStore and then reused, so keytool runs at most once per
     * class loader.
     */
    private static byte[] pkcs12;

    private Enrolled() {
    }

    static void open() throws Exception {
        forgetScreens();
        TestDb.open();
        // Deconfiguring before the new certificate is stored means the client is set up again from
        // this certificate.
        SecureHttpClient.deconfigure();
        MT.properties().set(MTProperties.CERTIFICATE, new String(Base64.encode(clientKeyStore())));
        if (!MT.isReady()) {
            throw new IllegalStateException("not ready");
        }
    }

    static void forgetScreens() throws Exception {
        // screens of earlier tests in this sandbox were never destroyed: their listeners leave the
        // controller (a singleton), its own stay
        Field f = MTController.class.getDeclaredField("mListeners");
        f.setAccessible(true);
        ((Set<?>) f.get(MTController.getInst())).removeIf(l -> !l.getClass().getName().startsWith(MTController.class.getName()));
    }

    /** An HTTPS server on 127.0.0.1 answering every call with handler, made the app's auth (sync) server. */
    static HttpsServer server(HttpHandler handler) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = SecureHttpClient.KEYSTORE_PASSWORD.toCharArray();
        // The server presents the client's own key pair; the trust managers are passed as null, so
        // the defaults apply.
        keys.load(new java.io.ByteArrayInputStream(clientKeyStore()), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 takes a free port, which is read back below for the app's secure port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        // A cached pool lets several requests be handled at once, not one after another.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        MT.properties().setHost("127.0.0.1");
        MT.properties().setSecurePort(Integer.toString(server.getAddress().getPort()));
        return server;
    }

    /** A PKCS12 key store with the client's pair (alias and password as SecureHttpClient reads them), by keytool. */
    static synchronized byte[] clientKeyStore() throws Exception {
        if (pkcs12 == null) {
            File file = File.createTempFile("client", ".p12");
            // Only the unique path is kept, so keytool creates the store itself rather than
            // finding an empty file there.
            file.delete();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", SecureHttpClient.KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Agent 7, O=Trade house",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            InputStream in = p.getInputStream();
            // keytool's output is drained so the process cannot block on a full pipe before
            // waitFor.
            while (in.read() >= 0) {
            }
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            // keytool's store is read with its own password, and its key and chain are copied into
            // a new store under SecureHttpClient's password and alias.
            KeyStore made = KeyStore.getInstance("PKCS12");
            made.load(new FileInputStream(file), "changeit".toCharArray());
            char[] password = SecureHttpClient.KEYSTORE_PASSWORD.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry(SecureHttpClient.KEY_ALIAS, made.getKey(SecureHttpClient.KEY_ALIAS, "changeit".toCharArray()), password,
                    made.getCertificateChain(SecureHttpClient.KEY_ALIAS));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, password);
            pkcs12 = out.toByteArray();
            // The temporary file is deleted once its bytes are cached.
            file.delete();
        }
        return pkcs12;
    }
}
