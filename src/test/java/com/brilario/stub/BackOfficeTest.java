package com.brilario.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilario.android.transport.SslAuthHttpClient;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The stand-in back office enrols a device once per token and lets only the certificates it
 * issued through its auth port; the calls go through the app's own HTTPS client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackOfficeTest {

    private final List<BackOffice> servers = new ArrayList<BackOffice>();

    @After
    public void stop() {
        servers.forEach(BackOffice::stop);
    }

    private BackOffice start() throws Exception {
        BackOffice b = BackOffice.start(new File("stubs/data"), 0, 0);
        servers.add(b);
        return b;
    }

    /** The certificate call as the app makes it, with the default server context "/". */
    private static HttpResponse enrol(BackOffice b, String token) throws Exception {
        HttpPost post = new HttpPost("https://127.0.0.1:" + b.httpsPort() + "//device/cert");
        post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("token", token)), "UTF-8"));
        return new SslAuthHttpClient(null, null).execute(post);
    }

    private static KeyStore keyStore(HttpResponse r) throws Exception {
        assertEquals(200, r.getStatusLine().getStatusCode());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(r.getEntity().getContent(), "1111".toCharArray());
        return ks;
    }

    private static int test(BackOffice b, KeyStore ks) throws Exception {
        HttpResponse r = new SslAuthHttpClient(ks, "1111").execute(new HttpGet("https://127.0.0.1:" + b.authPort() + "/device/test"));
        EntityUtils.consume(r.getEntity());
        return r.getStatusLine().getStatusCode();
    }

    @Test
    public void enrolsOnceAndKnowsTheCertificate() throws Exception {
        BackOffice b = start();
        KeyStore ks = keyStore(enrol(b, "demo"));
        assertTrue(ks.isKeyEntry("client pair"));
        assertEquals("CN=Петров Пётр Сергеевич,O=ООО «Северный ветер»",
                ((X509Certificate) ks.getCertificate("client pair")).getSubjectX500Principal().getName());
        assertEquals(200, test(b, ks));
        assertEquals(403, enrol(b, "demo").getStatusLine().getStatusCode());
    }

    @Test
    public void refusesUnknownTokensAndCertificates() throws Exception {
        BackOffice b = start();
        assertEquals(403, enrol(b, "nobody").getStatusLine().getStatusCode());
        assertEquals(403, test(b, null));
        assertEquals(403, test(b, keyStore(enrol(start(), "demo"))));
    }
}
