/*
 * Runs first-time setup up to the token screen against a BackOffice on stubs/data, then enters a
 * token. With demo, the app must reach MainActivity with MT ready, a certificate stored, the
 * enrolled agent shown in the menu and can_init_on_boot true. After deconfiguring, the database's
 * certificate is tested from DbInfoActivity's menu until the connection-established text appears.
 * With WRONG, the setup screen must show the invalid-token error, its positive button must reopen
 * the token screen for a result, and MT must stay not ready. StorageOptions and MT are reset
 * around each test.
 */
package com.brilario.mt.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.brilario.android.util.StorageOptions;
import com.brilario.mt.Host;
import com.brilario.mt.MT;
import com.brilario.mt.MTProperties;
import com.brilario.mt.R;
import com.brilario.mt.activity.DbInfoActivity;
import com.brilario.mt.activity.InstallCertificateActivity;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.activity.SetupActivity;
import com.brilario.mt.controller.SetupController;
import com.brilario.stub.BackOffice;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Enrolment against the stand-in back office: the client certificate from a token. */
@RunWith(RobolectricTestRunner.class)
public class EnrolTest {

    BackOffice server;
    /**
     * A one-element array, so FirstRunTest.toTokenScreen can hand back the SetupActivity it
     * created. type and the wrong-token test read it later.
     */
    SetupActivity[] setup = new SetupActivity[1];

    @Before
    public void startServer() throws Exception {
        StorageOptions.reset();
        // deconfigure is called only when MT.isPmReady() is true, both here and in stopServer.
        if (MT.isPmReady()) {
            MT.deconfigure();
        }
        server = BackOffice.start(new File("stubs/data"), 0, 0);
    }

    @After
    public void stopServer() {
        server.stop();
        if (MT.isPmReady()) {
            MT.deconfigure();
        }
    }

    /** New install up to the token screen, the connection pointed at this run's stand-in. */
    InstallCertificateActivity tokenScreen() throws Exception {
        InstallCertificateActivity screen = FirstRunTest.toTokenScreen(setup);
        // Set once the token screen is reached and before any token is typed, so the token request
        // uses this run's ports.
        MT.properties().setHttpsPort(String.valueOf(server.httpsPort()));
        MT.properties().setSecurePort(String.valueOf(server.authPort()));
        return screen;
    }

    void type(InstallCertificateActivity screen, String token) {
        ((EditText) screen.findViewById(R.id.token)).setText(token);
        screen.findViewById(R.id.enter_button).performClick();
        // Hands the token screen's result to setup[0].
        Host.result(setup[0], screen);
    }

    @Test
    public void tokenGivesTheCertificateAndTheMainMenu() throws Exception {
        type(tokenScreen(), "demo");
        MainActivity main = Host.next(MainActivity.class);
        assertTrue(MT.isReady());
        assertNotNull(MT.properties().get(MTProperties.CERTIFICATE));
        assertTrue(Host.texts(main).contains("Петров Пётр Сергеевич, ООО «Северный ветер»"));
        assertEquals("true", MT.config().getValue("can_init_on_boot"));

        // the certificate of the database, tested against the stand-in from its details screen
        File db = new File(MT.config().getCurrentDbPath());
        // MT is deconfigured first, so DbInfoActivity is given only the database file and '?' for
        // the two strings.
        MT.deconfigure();
        DbInfoActivity info = Robolectric.buildActivity(DbInfoActivity.class, new Intent()
                .putExtra("dbInfo", new SetupController.DbInfo(db, "?", "?", false))).setup().get();
        org.robolectric.Shadows.shadowOf(info).clickMenuItem(R.id.test_certificate_menu_item);
        // The certificate test finishes after the click, so the text is polled for rather than
        // asserted once.
        Host.waitFor(() -> Host.texts(info).contains(info.getString(R.string.connection_established)));
    }

    @Test
    public void wrongTokenSaysInvalidAndAsksAgain() throws Exception {
        type(tokenScreen(), "WRONG");
        Host.waitFor(() -> Host.texts(setup[0]).contains(setup[0].getString(R.string.invalid_token_error)));
        // The positive button must start InstallCertificateActivity for a result again.
        Host.press(Host.dialogOf(setup[0]), DialogInterface.BUTTON_POSITIVE);
        Host.nextForResult(setup[0], InstallCertificateActivity.class);
        // No certificate was installed, so MT must not report ready.
        assertTrue(!MT.isReady());
    }
}
