package com.brilario.mt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric: starts the screens the app asks for, as Android would, lets
 * the app's background work and the main thread run, and shows what a screen shows.
 */
public final class Host {

    private Host() {
    }

    /** Runs the main thread's queue until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The phone's SMS inbox (content://sms/inbox): the messages put here, newest first. */
    public static class SmsInbox extends ContentProvider {
        public static final List<String[]> messages = new ArrayList<String[]>();

        public static void put(String sender, String body) {
            Robolectric.setupContentProvider(SmsInbox.class, "sms");
            messages.add(0, new String[] {sender, body});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"address", "body"});
            for (String[] m : messages) {
                c.addRow(m);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The launcher's start: the manifest's MAIN/LAUNCHER activity in a new task. */
    public static Activity launch() throws Exception {
        started.clear();
        SmsInbox.messages.clear();
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    private static final java.util.Map<Activity, ActivityController<? extends Activity>> controllers =
            new java.util.WeakHashMap<Activity, ActivityController<? extends Activity>>();

    /** A screen covered by another one: paused and stopped. */
    public static void cover(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    /** A covered screen on top again: restarted and resumed. */
    public static void uncover(Activity activity) {
        controllers.get(activity).restart().resume();
    }

    private static final List<Intent> started = new ArrayList<Intent>();

    /**
     * Waits for the app to start a screen of the class (by startActivity) and starts it; other
     * screens started meanwhile wait their turn.
     */
    public static <T extends Activity> T next(final Class<T> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(i);
            }
            for (Intent s : started) {
                if (s.getComponent() != null && s.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = s;
                    started.remove(s);
                    return true;
                }
            }
            return false;
        });
        return cls.cast(start(found[0]));
    }

    /**
     * Waits for the caller to start a screen of the class for a result and starts it; when it has
     * finished, result() hands its result back.
     */
    public static <T extends Activity> T nextForResult(final Activity caller, final Class<T> cls) throws Exception {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult i;
            while ((i = shadowOf(caller).getNextStartedActivityForResult()) != null) {
                if (i.requestCode >= 0 && i.intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        T started = cls.cast(start(found[0].intent));
        requests.put(started, found[0].intent);
        return started;
    }

    private static final java.util.Map<Activity, Intent> requests = new java.util.WeakHashMap<Activity, Intent>();

    /** Hands a finished screen's result back to the screen that started it for one. */
    public static void result(Activity caller, Activity finished) {
        ShadowActivity s = shadowOf(finished);
        shadowOf(caller).receiveResult(requests.get(finished), s.getResultCode(), s.getResultIntent());
    }

    /** The dialog on top, once one shows. */
    public static Dialog dialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void press(Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's title and the texts of its visible views, and of the dialog over it. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        out.add(String.valueOf(activity.getTitle()));
        collect(activity.getWindow().getDecorView(), out);
        Dialog d = dialogOf(activity);
        if (d != null) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The latest dialog showing over the screen, or null. */
    public static Dialog dialogOf(Activity activity) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c == activity && d.isShowing()) {
                found = d;
            }
        }
        return found;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ListView) {
            // the rows a list shows come from its adapter
            ListView l = (ListView) v;
            l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            l.layout(0, 0, 480, 800);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Prints the screen's texts and writes its picture (and the dialog's over it) to the PNG file. */
    public static void show(Activity activity, File png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")");
        for (String t : texts(activity)) {
            System.out.println("   " + t);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        Dialog d = dialogOf(activity);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.save();
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            c.drawARGB(0, 0, 0, 0);
            dv.draw(c);
            c.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
