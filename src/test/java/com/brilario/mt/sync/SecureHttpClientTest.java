/*
 * Runs a local JDK HttpsServer whose /mt/device/cert context answers a body of token=good with a
 * freshly made PKCS12 client key store, and anything else with 403. The app's MTProperties are
 * pointed at this server. The tests then drive SecureHttpClient through enrolment, storing in the
 * property row, reloading after deconfigure, reset and refusal. The key pairs come from the JDK's
 * keytool, written to a temp directory and stored again in memory under the wanted password.
 */
package com.brilario.mt.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilario.android.transport.TransportException;
import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;
import com.brilario.mt.controller.TestDb;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml.generator.runtime.Base64;
import org.robolectric.RobolectricTestRunner;

/**
 * The client certificate is fetched by token from the back office's /device/cert, kept in the
 * Property row "certificate", loaded from there again, and dropped on reset.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureHttpClientTest {

    /**
     * A new server is started before each test on a free port and stopped in tearDown.
     */
    private HttpsServer server;
    /**
     * The exact bytes the server hands out, kept so the test can compare them with what the app
     * stores.
     */
    private byte[] pkcs12;

    @Before
    public void setUp() throws Exception {
        // Drops any key store the client already loaded, so each test starts from what the
        // property rows hold.
        TestDb.open();
        SecureHttpClient.deconfigure();
        File dir = Files.createTempDirectory("certs").toFile();
        // Alias "client pair" and password 1111 are the ones Certificates names as what
        // SecureHttpClient uses to read its key store.
        pkcs12 = keyStore(new File(dir, "client.p12"), "client pair", "CN=agent7", "1111");
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(new ByteArrayInputStream(
                keyStore(new File(dir, "server.p12"), "server", "CN=127.0.0.1", "secret")), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Port 0 takes a free port, and the real one is read back from getAddress() for the app's
        // settings.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mt/device/cert", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            if ("token=good".equals(body)) {
                // The length is known up front, so the response goes out with a fixed
                // Content-Length.
                exchange.sendResponseHeaders(200, pkcs12.length);
                OutputStream out = exchange.getResponseBody();
                out.write(pkcs12);
                out.close();
            } else {
                // A length of -1 sends the 403 with no body.
                exchange.sendResponseHeaders(403, -1);
            }
            exchange.close();
        });
        server.start();
        // With context /mt and the HTTPS port, the client's cert call lands on the /mt/device/cert
        // context above.
        MT.properties().setHost("127.0.0.1");
        MT.properties().setHttpsPort(Integer.toString(server.getAddress().getPort()));
        MT.properties().setAppContextUri("/mt");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, freeing it before the next test builds its own.
        server.stop(0);
    }

    @Test
    public void certificateIsStoredLoadedAndReset() throws Exception {
        // Enrolment must both load the certificate into the client and store the same bytes,
        // Base64-encoded, under CERTIFICATE.
        SecureHttpClient.loadCertificateByToken("good");
        assertTrue(SecureHttpClient.getCertificate().getSubjectX500Principal().getName().contains("CN=agent7"));
        assertArrayEquals(pkcs12, Base64.decode(MT.properties().getAsString(MTProperties.CERTIFICATE)));

        SecureHttpClient.deconfigure();
        // After deconfigure, only the CERTIFICATE row is left to rebuild the key store from.
        assertTrue("loaded again from the stored row", SecureHttpClient.haveKeystore());

        // Reset must clear both the loaded key store and the stored row.
        SecureHttpClient.resetKeyStore();
        assertFalse(SecureHttpClient.haveKeystore());
        assertNull(MT.properties().getAsString(MTProperties.CERTIFICATE));
    }

    @Test
    public void refusedTokenEndsWithTheServersStatus() throws Exception {
        try {
            // The server's 403 must end the call with a TransportException carrying that status,
            // and no key store may be kept.
            SecureHttpClient.loadCertificateByToken("wrong");
            fail();
        } catch (TransportException e) {
            assertEquals(Integer.valueOf(403), e.getHttpStatusCode());
        }
        assertFalse(SecureHttpClient.haveKeystore());
    }

    /** A PKCS12 key store with one key pair, made by the JDK's keytool. */
    private static byte[] keyStore(File file, String alias, String dname, String password) throws Exception {
        // The pair is written to the given file under the fixed password changeit, for both store
        // and key.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // The output is drained before waitFor, so a full pipe cannot stall the process.
        byte[] log = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(new String(log));
        }
        // keytool takes no password under six characters: store the pair again under the given one
        KeyStore made = KeyStore.getInstance("PKCS12");
        made.load(new FileInputStream(file), "changeit".toCharArray());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store to receive the entry.
        ks.load(null, null);
        // The key is protected with the same password as the store, which is how both are opened
        // later.
        ks.setKeyEntry(alias, made.getKey(alias, "changeit".toCharArray()), password.toCharArray(), made.getCertificateChain(alias));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /**
     * Reads to the end of the stream and then closes it; used for request bodies and keytool's
     * output.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
