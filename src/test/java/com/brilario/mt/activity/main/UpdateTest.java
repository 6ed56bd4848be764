/*
 * Runs an update end to end. It copies stubs/data into a temporary directory, writes version 153
 * and a small package file there, starts BackOffice on that copy through StandIn, and points the
 * connection config's version and package URLs at it. With lastCheckUpdate cleared, one
 * MTBackgroundTimer.onReceive must post notification 2. A new MainActivity must then offer
 * main_menu_8. Clicking that item must start an ACTION_VIEW intent of the package-archive type,
 * pointing at a file that holds the written bytes, and notification 2 must be gone. The JVM's
 * default HTTPS socket factory and hostname verifier are swapped for the download and restored in
 * finally.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.brilario.mt.MT;
import com.brilario.mt.MTBackgroundTimer;
import com.brilario.mt.R;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.dom.Config;
import com.brilario.stub.BackOffice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A newer version at the stand-in's version URL: the background check posts the new-version
 * notification, the main menu shows the update item, and choosing it downloads the package and
 * hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        Path data = Files.createTempDirectory("backoffice");
        // Files.walk visits a directory before its entries, so every directory is created before
        // files are copied into it. The copy lets the test rewrite the version and the package
        // without changing the shared stubs/data.
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Path.of("stubs/data").relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        // Files.write truncates existing files, so these replace whatever the copy brought. The
        // version URL will serve 153.
        Files.write(data.resolve("app/version"), "153\n".getBytes("UTF-8"));
        Files.write(data.resolve("app/mt.apk"), "new package".getBytes("UTF-8"));
        BackOffice b = StandIn.start(data.toFile());
        // The JVM-wide defaults are saved before they change, so finally can put them back for
        // later tests.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            // as a device trusts its back office's certificate
            SSLContext ssl = SSLContext.getInstance("TLS");
            // This trust manager performs no checks, so the TLS handshake accepts the server's
            // certificate whatever its issuer.
            ssl.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
            Config config = MT.config().currentConnectionConfig();
            config.setAppVersionUrl("https://127.0.0.1:" + b.httpsPort() + "/device/app/version");
            config.setAppLocationUrl("https://127.0.0.1:" + b.httpsPort() + "/device/app/mt.apk");

            Context app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("allowBackgroundSync", false).commit();
            // setLong with a null target works only on a static field. Setting the field to 0
            // clears any time a previous check in this JVM stored there.
            Field last = MTBackgroundTimer.class.getDeclaredField("lastCheckUpdate");
            last.setAccessible(true);
            last.setLong(null, 0L);
            MainActivity before = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Before the check runs, the update item main_menu_8 must be absent.
            assertNull(before.findViewById(R.id.mainMenuLayout).findViewWithTag("main_menu_8"));
            new MTBackgroundTimer().onReceive(app, new Intent(app, MTBackgroundTimer.class));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification 2 is polled for rather than checked at once; the same id must be gone
            // after the install intent.
            MessagesTest.waitFor(() -> shadowOf(nm).getNotification(2) != null);

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.mainMenuLayout).findViewWithTag("main_menu_8").performClick();
            // peek waits without consuming the intent, and get then takes it.
            MessagesTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file at the intent's data path must hold exactly the bytes written to
            // app/mt.apk, so the package was downloaded from this run's server.
            assertEquals("new package", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
            assertNull(shadowOf(nm).getNotification(2));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
            b.stop();
        }
    }
}
