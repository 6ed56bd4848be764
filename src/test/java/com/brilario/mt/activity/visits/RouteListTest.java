/*
 * Exercises RetailsActivity with the RealTabHost shadows, so the real TabHost builds tab views
 * whose title and current tab can be read. Alpha has an open task, an alarmed debt and today's
 * plan; Beta has only a completed task. The test checks the route tab, the all-points tab, a
 * picked day with no plan, and the Tasks context item for each point.
 */
package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.RetailsActivity;
import com.brilario.mt.activity.TaskActivity;
import com.brilario.mt.activity.TaskListActivity;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Today's route and all retail points; the debt alarm and unvisited points; the plan date and an empty day; the Tasks item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class RouteListTest {

    @Test
    public void todaysRouteAllPointsAndAnEmptyDay() throws Exception {
        Visits.open();
        Retail alpha = Visits.retail("R1", "Alpha", "7701", "Main st 1");
        Retail beta = Visits.retail("R2", "Beta", "7702", "Side st 2");
        Visits.task(alpha, "T1", "Check the shelf", false);
        RetailTask done = Visits.task(beta, "T2", "Call back", false);
        // Marking the task completed and persisting it again leaves Beta with no open task, which
        // triggers the offer dialog later.
        done.setCompleted(true);
        MT.pm().persist(done);
        Visits.debt(alpha, 500f, true);
        Visits.plan(alpha, new Date(), false);

        final RetailsActivity a = Robolectric.buildActivity(RetailsActivity.class).setup().get();
        final ListView list = Visits.list(a);
        // Only Alpha is planned for today; the options menu must exist too, because the search
        // item is read from it.
        Visits.waitFor(() -> list.getAdapter().getCount() == 1 && menu(a) != null);
        TabHost tabs = (TabHost) a.findViewById(R.id.tabhost);
        TextView title = (TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title);
        assertEquals(a.getString(R.string.plan_for) + " " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()), title.getText().toString());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name);
        // A row shows the name, a line break, then the city and the address.
        assertEquals("Alpha\nTown, Main st 1", row.getText().toString());
        // Alpha, with its alarmed debt and no visit, is expected in exactly this ARGB colour and
        // in bold.
        assertEquals(0xFFE53935, row.getCurrentTextColor());
        // Only the bold bit is tested, so other style bits on the typeface do not matter.
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle() & Typeface.BOLD);
        assertFalse(menu(a).findItem(R.id.menu_search).isVisible());

        tabs.setCurrentTab(1);
        // The second tab lists every point, planned or not.
        Visits.waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(menu(a).findItem(R.id.menu_search).isVisible());

        // a day without a plan: the list is empty and offers another day, all points or the plan editor
        shadowOf(a).clickMenuItem(R.id.menu_plan_calendar);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based: (2020, 0, 15) means 15 January 2020, a day with no
        // plan seeded.
        picker.updateDate(2020, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A new dialog replacing the picker signals that the day's load has ended.
        Visits.waitFor(() -> ShadowDialog.getLatestDialog() != picker);
        assertEquals(0, tabs.getCurrentTab());
        AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.empty_retails_list_for_day),
                ((TextView) empty.findViewById(android.R.id.message)).getText().toString());
        // The expected title is built with the same localized label plus the picked date.
        assertEquals("Plan 15.01.2020".replace("Plan", a.getString(R.string.plan_for)), title.getText().toString());
        // The negative button switches to the all-points tab, which is then expected to list both
        // points.
        empty.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Visits.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(1, tabs.getCurrentTab());

        // Tasks: the list for a point with an open task, else the offer of a new one
        a.onContextItemSelected(Visits.contextItem(R.id.menu_show_tasks, 0));
        assertEquals(TaskListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Row 1's only task is completed, so a dialog offers to create a new one.
        a.onContextItemSelected(Visits.contextItem(R.id.menu_show_tasks, 1));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.have_no_any_task), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's posted work runs only when the main looper idles, so it is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // -1 is the fallback if the intent carries no mode extra.
        assertEquals(TaskActivity.NEW_MODE, shadowOf(a).getNextStartedActivity().getIntExtra("mode", -1));
    }

    private static android.view.Menu menu(RetailsActivity a) throws Exception {
        // optionsMenu is read by reflection; it stays null until the activity has created its
        // menu.
        return Visits.field(a, "optionsMenu");
    }
}
