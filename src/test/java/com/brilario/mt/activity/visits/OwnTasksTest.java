/*
 * Runs one retail point's task list and task screen through a whole own-task life cycle on a
 * single database. It seeds one open and one completed task and checks the current and done tabs.
 * Then it creates a task, edits it, opens it from a reminder and puts it off, repeats the done
 * task and deletes it from the list. Saves finish asynchronously, so each step polls the stored
 * tasks through own. Task screens are opened through open, which waits for the title view and the
 * options menu.
 */
package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.TaskActivity;
import com.brilario.mt.activity.TaskListActivity;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A retail point's tasks, current and done; an own task created, edited, repeated, put off and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class OwnTasksTest {

    @Test
    public void ownTaskLifeCycle() throws Exception {
        Visits.open();
        Retail r = Visits.retail("R1", "Alpha", "7701", "Main st 1");
        Visits.task(r, "T1", "Check the shelf", false);
        RetailTask done = Visits.task(r, "T2", "Call back", true);
        // Marked completed and saved again so it lands on the done tab.
        done.setCompleted(true);
        MT.pm().persist(done);

        Intent list = new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class).putExtra("retailId", "R1");
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class, list).setup().get();
        // The list view is taken from tab 0 and reused after switching to tab 1, where it shows
        // the single done task, so both tabs display through this one view.
        ListView rows = (ListView) ((TabHost) tasks.findViewById(R.id.tabhost)).getCurrentView();
        assertEquals("Check the shelf", title(rows, 0));
        ((TabHost) tasks.findViewById(R.id.tabhost)).setCurrentTab(1);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Call back", title(rows, 0));

        // a new own task needs a title
        TaskActivity edit = open(TaskActivity.NEW_MODE, null);
        // Pressing ready with an empty title raises an alert with the enter-title text instead of
        // saving.
        edit.onReadyButtonClick(true);
        assertEquals(edit.getString(R.string.enter_title), message());
        ((EditText) edit.findViewById(R.id.title)).setText("Bring posters");
        edit.onReadyButtonClick(true);
        Visits.waitFor(() -> own("Bring posters") != null);
        RetailTask mine = own("Bring posters");
        // A newly created own task is stored with completed false.
        assertFalse(mine.getCompleted());

        // Edit mode preloads the stored title; the save is detected by polling for the new title.
        TaskActivity changing = open(TaskActivity.EDIT_MODE, mine.getTask().getTaskId());
        EditText title = (EditText) changing.findViewById(R.id.title);
        assertEquals("Bring posters", title.getText().toString());
        title.setText("Bring two posters");
        changing.onReadyButtonClick(true);
        Visits.waitFor(() -> own("Bring two posters") != null);

        // an open own task opened from a reminder can be put off
        TaskActivity.notify(tasks, mine.getTask().getTaskId(), "R1", 1);
        Intent remind = shadowOf(tasks).getNextStartedActivity();
        TaskActivity reminder = Robolectric.buildActivity(TaskActivity.class, remind).setup().get();
        Visits.waitFor(() -> reminder.findViewById(R.id.title) != null && menu(reminder) != null);
        // The menu is prepared by hand so the visibility of "remind later" reflects the open task;
        // choosing it finishes the screen with RC_SKIP.
        reminder.onPrepareOptionsMenu(menu(reminder));
        assertTrue(menu(reminder).findItem(R.id.remind_later).isVisible());
        reminder.onOptionsItemSelected(new RoboMenuItem(R.id.remind_later));
        assertEquals(TaskActivity.RC_SKIP, shadowOf(reminder).getResultCode());
        assertTrue(reminder.isFinishing());

        // a done own task is repeated
        TaskActivity view = open(TaskActivity.VIEW_MODE, "T2");
        view.onPrepareOptionsMenu(menu(view));
        assertTrue(menu(view).findItem(R.id.repeat_task).isVisible());
        view.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_task));
        Visits.waitFor(() -> own("Call back").getCompleted() == null);

        // and deleted from the list
        ((TabHost) tasks.findViewById(R.id.tabhost)).setCurrentTab(0);
        // The current tab now holds the first task, the edited one and the repeated one. Their
        // order isn't fixed, so the repeated task's position is looked up, and 2 is taken when the
        // first two rows don't match.
        Visits.waitFor(() -> rows.getAdapter().getCount() == 3);
        int pos = title(rows, 0).equals("Call back") ? 0 : title(rows, 1).equals("Call back") ? 1 : 2;
        tasks.onContextItemSelected(Visits.contextItem(R.id.delete_task, pos));
        Visits.waitFor(() -> own("Call back") == null);
    }

    // The task id may be null, as it is for NEW_MODE.
    private static TaskActivity open(int mode, String taskId) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("mode", mode)
                .putExtra("taskId", taskId).putExtra("retailId", "R1");
        TaskActivity a = Robolectric.buildActivity(TaskActivity.class, i).setup().get();
        Visits.waitFor(() -> a.findViewById(R.id.title) != null && menu(a) != null);
        return a;
    }

    // Reads the activity's optMenu field; open waits for it to be non-null before the test uses
    // the menu.
    private static Menu menu(TaskActivity a) throws Exception {
        return Visits.field(a, "optMenu");
    }

    // Scans all stored RetailTask rows, takes each refreshed copy and returns the first whose task
    // has the given title, or null. Copies that are null or have no task are skipped.
    private static RetailTask own(String title) throws Exception {
        for (RetailTask rt : MT.pm().query(RetailTask.class).<RetailTask>list()) {
            RetailTask fresh = MT.pm().refresh(rt);
            if (fresh != null && fresh.getTask() != null && title.equals(fresh.getTask().getTitle())) {
                return fresh;
            }
        }
        return null;
    }

    // Builds the row view at pos and reads its name text.
    private static String title(ListView rows, int pos) {
        return ((TextView) rows.getAdapter().getView(pos, null, rows).findViewById(R.id.name)).getText().toString();
    }

    // Message text of the most recent dialog.
    private static String message() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
