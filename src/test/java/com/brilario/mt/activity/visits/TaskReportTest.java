package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.TaskActivity;
import com.brilario.mt.activity.TaskAttachmentActivity;
import com.brilario.mt.controller.TaskReportController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.DocumentAttachment;
import com.brilario.mt.entity.Retail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Rejecting a server task: a task report document with the note and a photo, sent when ready. */
@RunWith(RobolectricTestRunner.class)
public class TaskReportTest {

    /**
     * Opens a server task in TaskActivity's view mode and rejects it. It follows the started
     * intent into TaskAttachmentActivity, returns a photo from a camera intent it answers itself,
     * adds a note and marks the report ready. It then checks the stored task report, its XML and
     * its single attachment. MediaScanner, registered under the MediaStore authority, answers the
     * call the file: address triggers.
     */
    @Test
    public void rejectWithNoteAndPhoto() throws Exception {
        Visits.open();
        Retail r = Visits.retail("R1", "Alpha", "7701", "Main st 1");
        // The numeric id is kept so it can be compared with the string extra the report intent
        // carries.
        long id = Visits.task(r, "T1", "Check the shelf", false).getRetailTaskId();
        File img = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img");
        img.mkdirs();
        // Photos go under the app's cache directory, so the file written below is local to the
        // test.
        MT.config().setImgDirPath(img.getAbsolutePath());

        android.content.Intent view = new android.content.Intent(RuntimeEnvironment.getApplication(), TaskActivity.class)
                .putExtra("mode", TaskActivity.VIEW_MODE).putExtra("taskId", "T1").putExtra("retailId", "R1");
        TaskActivity task = Robolectric.buildActivity(TaskActivity.class, view).setup().get();
        Visits.waitFor(() -> task.findViewById(R.id.title) != null);
        assertEquals("Check the shelf", ((TextView) task.findViewById(R.id.title)).getText().toString());
        // Passing false rejects the task, which is why the report later shows the rejected status
        // in red.
        task.onReadyButtonClick(false);
        ShadowActivity.IntentForResult report = shadowOf(task).getNextStartedActivityForResult();
        assertEquals(String.valueOf(id), report.intent.getStringExtra("retailTaskId"));

        TaskAttachmentActivity a = Robolectric.buildActivity(TaskAttachmentActivity.class, report.intent).setup().get();
        TextView status = (TextView) a.findViewById(R.id.statusTextView);
        // The status text is filled in asynchronously; an empty text means the load has not ended
        // yet.
        Visits.waitFor(() -> status.getText().length() > 0);
        assertEquals(a.getString(R.string.status) + ": " + a.getString(R.string.status_rejected), status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());

        // The provider must be registered before camera() sends out the file: address.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        a.camera(null);
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // No camera runs, so the test writes an 8×8 JPEG at the requested output path itself.
        File photo = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The capture intent is handed back with RESULT_OK, as if the camera had saved the shot.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ListView photos = (ListView) a.findViewById(R.id.listView);
        Visits.waitFor(() -> photos.getAdapter().getCount() == 1);

        ((EditText) a.findViewById(R.id.noteTextEdit)).setText("Shelf is empty");
        a.onReadyButtonClick();
        // Ready finishes the screen with RC_READY, and the stored report is checked only then.
        Visits.waitFor(a::isFinishing);
        assertEquals(TaskAttachmentActivity.RC_READY, shadowOf(a).getResultCode());

        Document doc = TaskReportController.getInst().findTaskDocument("R1", "T1");
        assertEquals(MTDocument.DOCTYPE.TASK_REPORT.ordinal(), doc.getDatatype());
        // A status other than NEW shows the report has moved on toward sending.
        assertNotEquals(MTDocument.STATUS.NEW.ordinal(), doc.getStatus());
        // refresh reloads the stored document so that its XML, decoded as UTF-8, holds the note.
        assertTrue(new String(MT.pm().refresh(doc).getXml(), "UTF-8").contains("Shelf is empty"));
        // Exactly one attachment row belongs to the report: the single photo.
        assertEquals(1L, MT.pm().query(DocumentAttachment.class).whereEqual("documentId", doc.getDocumentId()).count().longValue());
    }

    /** The media scanner that Android asks when a file: address goes out in an intent. */
    public static class MediaScanner extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
