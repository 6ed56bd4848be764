/*
 * Checks that delay, called from a worker thread, shows a single wait dialog on the activity
 * however many times it is asked, and that a later call with false hides that dialog.
 */
package com.brilario.android.activity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Background work shows and hides the wait dialog, often more than once for one job. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageDisplayerTest {

    @Test
    public void oneWaitDialogPerScreenShownFromAnyThread() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                // A second show request, now with a text, must reuse the dialog rather than open
                // another one.
                MessageDisplayer.delay(activity, true, null);
                MessageDisplayer.delay(activity, true, "Loading");
            }
        });
        worker.start();
        worker.join();
        // Runs whatever the worker left queued on the main looper before the dialogs are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Called on the main thread with false; the same dialog object is then checked, so no
        // second dialog can stand in for it.
        MessageDisplayer.delay(activity, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
