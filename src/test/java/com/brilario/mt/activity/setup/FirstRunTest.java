/*
 * Drives the first start of a fresh install under Robolectric: launching the app, answering the
 * setup dialogs and checking what reaches the token screen, the database file and the stored
 * connection settings. Several tests begin with toTokenScreen, which walks the launcher, the
 * "create" choice and internal storage. The SMS, QR-scan, settings and crash-handler paths are
 * exercised by feeding intents, activity results and exceptions straight into the app. Global
 * state is reset before and after each test, so each one starts unconfigured. deliverPdu and pack7
 * build the raw SMS bytes for the broadcast test.
 */
package com.brilario.mt.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.telephony.SmsMessage;
import android.widget.EditText;

import com.brilario.android.util.StorageOptions;
import com.brilario.mt.Host;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.ExceptionActivity;
import com.brilario.mt.activity.InstallCertificateActivity;
import com.brilario.mt.activity.SettingsActivity;
import com.brilario.mt.activity.SetupActivity;
import com.brilario.mt.controller.SetupController;
import com.brilario.mt.controller.TestDb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First start of a new install, up to the enrolment token, without the server. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Link line placed in the enrolment SMS bodies; its host and port match the connection
     * defaults that the settings test reads back.
     */
    static final String APP_URL = "https://localhost:8443/device/app/mt.apk";

    /**
     * Storage choices and any configured state outlive a test in the same process, so both are
     * cleared before each test starts.
     */
    @Before
    public void clean() {
        StorageOptions.reset();
        // deconfigure runs only when the readiness check reports a configured state, so an already
        // clean state is left alone.
        if (MT.isPmReady()) {
            MT.deconfigure();
        }
    }

    /**
     * Clearing again after each test keeps a failed test from passing its configuration on to the
     * next one.
     */
    @After
    public void tearDown() {
        clean();
    }

    /** Launcher, "no database" choices, "create", internal storage: the token screen opens. */
    static InstallCertificateActivity toTokenScreen(SetupActivity[] setup) throws Exception {
        // The setup array is an out-parameter: the caller gets the SetupActivity through it and
        // the token screen as the return value, since later steps need both.
        Host.launch();
        setup[0] = Host.next(SetupActivity.class);
        AlertDialog choices = (AlertDialog) Host.dialog();
        List<String> items = Host.texts(setup[0]);
        // The first dialog must offer every entry of the "database missing" choice array;
        // containsAll ignores order and any extra texts on screen.
        assertTrue(items.containsAll(Arrays.asList(
                RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.setup_choose_when_db_not_exists))));
        // Item 0 is taken as "create"; reordering that resource array would send the flow
        // elsewhere.
        shadowOf(choices).clickOnItem(0);
        AlertDialog where = (AlertDialog) Host.dialog();
        // Item 0 of the storage dialog picks internal storage, which is where the next test
        // expects the database file.
        shadowOf(where).clickOnItem(0);
        return Host.nextForResult(setup[0], InstallCertificateActivity.class);
    }

    @Test
    public void newInstallCreatesDatabaseThenAsksForToken() throws Exception {
        SetupActivity[] setup = new SetupActivity[1];
        toTokenScreen(setup);
        // The created database must sit in the internal storage home directory under the fixed
        // name and already be at schema version 14.
        File db = new File(MT.config().getCurrentDbPath());
        assertEquals(new File(StorageOptions.getInst().internalStorage().homeDir(), "mt.sqlite"), db);
        // Opened read-only so the check can't alter the file, and closed before the cleanup runs.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(14, d.getVersion());
        d.close();
        // With no enrolment message available, the setup screen reports that no token was found.
        assertTrue(Host.texts(setup[0]).contains(setup[0].getString(R.string.setup_token_not_found)));
    }

    @Test
    public void emptyTokenIsRefusedAndAbortStartsOver() throws Exception {
        SetupActivity[] setup = new SetupActivity[1];
        InstallCertificateActivity token = toTokenScreen(setup);
        // Pressing enter with the token field empty must raise an error dialog and keep the screen
        // open.
        token.findViewById(R.id.enter_button).performClick();
        // The dialog appears asynchronously, so the test polls until the token screen owns one.
        Host.waitFor(() -> Host.dialogOf(token) != null);
        assertTrue(Host.texts(token).contains(token.getString(R.string.empty_token_error)));
        assertFalse(token.isFinishing());

        // Cancelling from the menu finishes the token screen and clears the current database path,
        // undoing the "create" step.
        shadowOf(token).clickMenuItem(R.id.menu_cancel);
        assertTrue(token.isFinishing());
        assertNull(MT.config().getCurrentDbPath());
        // Handing the cancelled result back makes the setup screen finish. A new setup screen then
        // starts and no longer finds a database file.
        Host.result(setup[0], token);
        assertTrue(setup[0].isFinishing());
        SetupActivity again = Host.next(SetupActivity.class);
        Host.dialog();
        assertTrue(Host.texts(again).contains(again.getString(R.string.setup_file_not_found_title)));
    }

    /** An enrolment SMS: the receiver fills the token in and submits it. */
    @Test
    public void smsTokenIsFilledAndSubmitted() throws Exception {
        // The database is opened directly so the token screen can be built without going through
        // setup.
        TestDb.open();
        InstallCertificateActivity token = Robolectric.buildActivity(InstallCertificateActivity.class).setup().get();
        // The broadcast carries one PDU under "pdus" with its format named, the shape of the
        // platform's SMS intent. The token is the body's last line, after the link line.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu("ACMESALES", "Ссылка: " + APP_URL + "\nSA1")})
                .putExtra("format", SmsMessage.FORMAT_3GPP);
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // The receiver fills the field and submits it, so the test waits for the screen to finish
        // with RESULT_OK and the token in its result intent.
        Host.waitFor(token::isFinishing);
        assertEquals("SA1", ((EditText) token.findViewById(R.id.token)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(token).getResultCode());
        assertEquals("SA1", shadowOf(token).getResultIntent().getStringExtra("token"));
    }

    /** An enrolment SMS already in the inbox: the setup finds its token. */
    @Test
    public void inboxTokenIsFound() throws Exception {
        // The fake inbox is static and shared, so it is emptied before this test adds its two
        // messages.
        Host.SmsInbox.messages.clear();
        Host.SmsInbox.put("ACMESALES", "Ссылка: " + APP_URL + "\nSA7");
        // Both messages carry the same link; the expected answer is the first sender's token, not
        // the one from the numeric sender.
        Host.SmsInbox.put("900", "Ссылка: " + APP_URL + "\nSA8");
        // searchLastToken reports through a callback, and await blocks until the token arrives.
        TestDb.Done<String> done = new TestDb.Done<String>();
        SetupController.getInst().searchLastToken(done);
        assertEquals("SA7", done.await());
    }

    @Test
    public void qrScanGivesHostPortsAndToken() throws Exception {
        TestDb.open();
        InstallCertificateActivity token = Robolectric.buildActivity(InstallCertificateActivity.class).setup().get();
        // The QR button must start a scan request for a result; the test then plays back the
        // scanner's answer.
        token.findViewById(R.id.qr_button).performClick();
        Intent scan = shadowOf(token).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(token).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "token=T42\nhost=10.0.2.2\nhttps_port=9443\nsecure_port=9444"));
        assertTrue(token.isFinishing());
        assertEquals("T42", shadowOf(token).getResultIntent().getStringExtra("token"));
        assertTrue(MT.properties().url(com.brilario.mt.MTProperties.DestinationURL.TOKEN).startsWith("https://10.0.2.2:9443/"));
        assertEquals("9444", MT.properties().getHttpsAuthPort());
    }

    /** A scan of fewer than four lines sets nothing and leaves the token screen open. */
    @Test
    public void shortQrScanIsIgnored() throws Exception {
        TestDb.open();
        InstallCertificateActivity token = Robolectric.buildActivity(InstallCertificateActivity.class).setup().get();
        // The token URL is read before the scan, so the final check shows that the one-line result
        // changed nothing.
        String tokenUrl = MT.properties().url(com.brilario.mt.MTProperties.DestinationURL.TOKEN);
        token.findViewById(R.id.qr_button).performClick();
        Intent scan = shadowOf(token).getNextStartedActivityForResult().intent;
        // A single line fails the four-line rule, so the token field stays empty and the screen
        // stays open.
        shadowOf(token).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "token=T42"));
        assertFalse(token.isFinishing());
        assertEquals("", text(token, R.id.token));
        assertEquals(tokenUrl, MT.properties().url(com.brilario.mt.MTProperties.DestinationURL.TOKEN));
    }

    @Test
    public void connectionSettingsAreEditedBeforeEnrolment() throws Exception {
        SetupActivity[] setup = new SetupActivity[1];
        InstallCertificateActivity token = toTokenScreen(setup);
        // Settings can be reached from the token screen's menu before any enrolment has happened.
        shadowOf(token).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Host.next(SettingsActivity.class);
        // The form shows the defaults in order: host, plain port, certificate port and application
        // context.
        assertEquals(Arrays.asList("localhost", "8443", "8444", "/"), Arrays.asList(
                text(settings, R.id.host), text(settings, R.id.https_port), text(settings, R.id.https_with_cert_port),
                text(settings, R.id.app_context)));
        ((EditText) settings.findViewById(R.id.host)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.https_with_cert_port)).setText("9444");
        ((EditText) settings.findViewById(R.id.app_context)).setText("/mt");
        settings.findViewById(R.id.save).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("https://127.0.0.1:9444/mt/device/test",
                MT.properties().url(com.brilario.mt.MTProperties.DestinationURL.TEST));
    }

    @Test
    public void changeConfigSwitchesTheConnection() throws Exception {
        TestDb.open();
        // A bare activity is enough to host the dialog, since changeConfig takes any activity and
        // a click listener.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int[] chosen = {-1};
        SetupActivity.changeConfig(a, (dialog, which) -> chosen[0] = which);
        AlertDialog list = (AlertDialog) Host.dialog();
        // The last two entries of the dialog are the two connection choices, whatever texts come
        // before them.
        assertEquals(Arrays.asList("Локальный сервер", "Демо-сервер"), Host.texts(a).subList(Host.texts(a).size() - 2, Host.texts(a).size()));
        // Picking item 1 passes 1 to the caller's listener, makes "demo" the current connection
        // and leaves the readiness check false.
        shadowOf(list).clickOnItem(1);
        assertEquals(1, chosen[0]);
        assertEquals("demo", MT.config().currentConnectionConfig().getId());
        assertFalse(MT.isPmReady());
    }

    /** An older database (version 13) is migrated by the check on start. */
    @Test
    public void olderDatabaseIsMigratedOnStart() throws Exception {
        // A minimal version-13 file: two tables with one text column each, registered as the
        // current database before launch.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("create table Task (id text)");
        db.execSQL("create table RetailTask (id text)");
        db.setVersion(13);
        db.close();
        MT.config().setCurrentDbPath(f.getAbsolutePath());
        // Launch detects the lower version, shows the upgrade message and still reaches the token
        // screen.
        Host.launch();
        SetupActivity setup = Host.next(SetupActivity.class);
        Host.nextForResult(setup, InstallCertificateActivity.class);
        assertTrue(Host.texts(setup).contains(setup.getString(R.string.setup_upgrade_db_version)));
        // After migration the same file reports version 14.
        db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(14, db.getVersion());
        db.close();
    }

    /** A full disk ends the app with the crash screen instead of the platform's report. */
    @Test
    public void fullDiskShowsTheCrashScreen() throws Exception {
        TestDb.open();
        // The current security manager is kept so the finally block can put it back, whatever the
        // outcome.
        SecurityManager sm = System.getSecurityManager();
        // The replacement allows every permission check, including its own removal. It turns
        // System.exit into a SecurityException that carries the status, so the JVM running the
        // tests keeps going.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Text in the form SQLite uses for a full disk, wrapped in SQLiteFullException.
        String msg = "database or disk is full (code 13 SQLITE_FULL)";
        try {
            // The default uncaught-exception handler is called directly on this thread, as the
            // runtime would call it after an unhandled throw.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new SQLiteFullException(msg));
            // Reached only if the handler returns without calling exit.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(sm);
        }
        // After the handler, the readiness check is false. The crash screen shows the exception
        // message as its title and the disk-full explanation as its body.
        assertFalse(MT.isPmReady());
        ExceptionActivity crash = Host.next(ExceptionActivity.class);
        assertEquals(Arrays.asList(msg, crash.getString(R.string.exception_disk_full)),
                Arrays.asList(text(crash, R.id.title2), text(crash, R.id.message)));
    }

    /**
     * Reads the shown text of a TextView by id; a missing view gives a NullPointerException and a
     * view of another type a ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** An SMS-DELIVER PDU (GSM): alphanumeric sender, UCS-2 text. */
    static byte[] deliverPdu(String sender, String body) {
        // Fields follow the SMS-DELIVER layout in order: service centre, first octet, originating
        // address, PID, coding scheme, timestamp, user-data length and user data.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                                // no SMSC
        pdu.write(0x04);                             // SMS-DELIVER, no more messages
        // An alphanumeric address is GSM 7-bit packed. A nine-character sender is 63 bits: eight
        // packed bytes, and (63+3)/4 = 16 semi-octets for the length field.
        byte[] addr = pack7(sender);
        pdu.write((sender.length() * 7 + 3) / 4);    // semi-octets of the packed name
        pdu.write(0xD0);                             // alphanumeric
        pdu.write(addr, 0, addr.length);
        pdu.write(0);                                // PID
        pdu.write(0x08);                             // UCS-2
        // Seven fixed octets fill the timestamp field that follows the coding scheme in a DELIVER
        // PDU.
        pdu.write(new byte[] {0x62, 0x21, 0x71, 0x51, 0x04, 0x00, 0x00}, 0, 7);
        // UCS-2 user data is big-endian 16-bit units, which UTF-16BE gives for text inside the
        // Basic Multilingual Plane, such as the Cyrillic and ASCII used here.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // With UCS-2 the length counts octets, not characters. write(int) keeps only the low 8
        // bits, so the encoded body must stay under 256 bytes, and one SMS carries at most 140.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /**
     * Packs each character's low 7 bits into one continuous bit stream, least significant bit
     * first. For "AB": 0x41 fills bits 0-6, and 0x42 shifted by 7 makes acc 0x2141 with 14 bits.
     * 0x41 is written and 0x21 remains with 6 bits, which the final step writes, giving 41 21.
     */
    private static byte[] pack7(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc = 0;
        int bits = 0;
        for (char c : s.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            // Whole bytes are flushed as soon as eight bits are pending, so acc never holds more
            // than 14 bits.
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits go out in one last byte, zero in its high bits, so n characters give
        // ceil(7n/8) bytes.
        if (bits > 0) {
            out.write(acc & 0xff);
        }
        return out.toByteArray();
    }
}
