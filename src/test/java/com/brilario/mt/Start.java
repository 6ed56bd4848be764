package com.brilario.mt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.brilario.mt.activity.InstallCertificateActivity;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.activity.SetupActivity;
import com.brilario.mt.activity.SyncActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.stub.BackOffice;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app (README: "Start"): starts the stand-in back office on this machine at the ports of
 * the default connection (configurations.xml), then the app from the manifest's launcher, and
 * prints what each screen shows and writes its picture under target/start/. With -Dtoken=... it
 * also enrols on the new install as a user would (creates the database in the phone's memory and
 * types the token) and shows the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        BackOffice server = BackOffice.start(new File("stubs/data"), 8443, 8444);
        try {
            Activity launched = Host.launch();
            if (!MT.isReady()) {
                // a new install: the launcher's screen hands over to the setup
                SetupActivity setup = Host.next(SetupActivity.class);
                AlertDialog choices = (AlertDialog) Host.dialog();
                Host.show(setup, new File(out, "1-setup.png"));
                String token = System.getProperty("token");
                if (token == null || token.isEmpty()) {
                    return;
                }
                shadowOf(choices).clickOnItem(0);
                shadowOf((AlertDialog) Host.dialog()).clickOnItem(0);
                InstallCertificateActivity tokenScreen = Host.nextForResult(setup, InstallCertificateActivity.class);
                ((EditText) tokenScreen.findViewById(R.id.token)).setText(token);
                Host.show(tokenScreen, new File(out, "2-token.png"));
                tokenScreen.findViewById(R.id.enter_button).performClick();
                Host.result(setup, tokenScreen);
                launched = Host.next(MainActivity.class);
                // the first sync, started over the main menu
                Host.cover(launched);
                SyncActivity sync = Host.next(SyncActivity.class);
                Host.waitFor(() -> Host.dialogOf(sync) != null && !MTController.getInst().isSyncStarted());
                Host.show(sync, new File(out, "3-sync.png"));
                Host.press(Host.dialogOf(sync), DialogInterface.BUTTON_POSITIVE);
                final Activity menu = launched;
                List<String> before = Host.texts(menu);
                Host.uncover(menu);
                // the counts are read again on the way back
                Host.waitFor(() -> !Host.texts(menu).equals(before));
            }
            final Activity main = launched;
            // the main menu's counts come from the database in the background
            String counts = main.getString(R.string.visits_additional).replaceFirst(":.*", "");
            Host.waitFor(() -> Host.texts(main).stream().anyMatch(t -> t.startsWith(counts)));
            Host.show(main, new File(out, "4-main.png"));
        } finally {
            server.stop();
        }
    }
}
