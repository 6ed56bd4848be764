/*
 * Drives RetailPlanActivity under Robolectric on a database seeded through the Visits helpers,
 * then reads the stored SalesAgentPlan rows back. The first test clicks a server plan, an agent
 * plan and an unplanned point, and checks what is stored after the screen stops. The second writes
 * a plan behind an open editor and waits for its row to turn checked. Each asynchronous step goes
 * through Visits.waitFor.
 */
package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.RetailPlanActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.dom.RetailPlaneItem;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.SalesAgentPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The plan editor adds and removes the agent's own plan rows for a day; the server's plan stays. */
@RunWith(RobolectricTestRunner.class)
public class PlanEditorTest {

    @Test
    public void addAndRemovePointsServerPlanLocked() throws Exception {
        Visits.open();
        Date day = new Date();
        // R1 gets the server's plan (userManaged false), R2 the agent's own, and R3 none.
        Visits.plan(Visits.retail("R1", "Alpha", null, "a"), day, false);
        Visits.plan(Visits.retail("R2", "Beta", null, "b"), day, true);
        Visits.retail("R3", "Gamma", null, "c");

        Intent i = new Intent(RuntimeEnvironment.getApplication(), RetailPlanActivity.class).putExtra("date", day);
        ActivityController<RetailPlanActivity> c = Robolectric.buildActivity(RetailPlanActivity.class, i).setup();
        final ListView list = c.get().getListView();
        Visits.waitFor(() -> list.getAdapter().getCount() == 3);
        for (int p = 0; p < 3; p++) {
            View row = list.getAdapter().getView(p, null, list);
            CheckBox box = (CheckBox) row.findViewById(R.id.value);
            // Rows 0 and 1 (R1, R2) are planned and row 2 (R3) is not, assuming the rows follow
            // the seeding order.
            assertEquals(p != 2, box.isChecked());
            // Only row 0, the server's plan, is locked.
            assertEquals(p != 0, box.isEnabled());
            // Every row is clicked, the locked one too, so the test also shows that a click on R1
            // changes nothing.
            list.performItemClick(row, p, p);
        }
        c.pause().stop();
        // Stored plans are read only after pause and stop, and the test waits until R3's new row
        // appears.
        Visits.waitFor(() -> plans().containsKey("R3"));
        Map<String, Boolean> plans = plans();
        // R1 keeps its server plan, R2's own plan is deleted, and R3 gains one marked as the
        // agent's own.
        assertFalse(plans.get("R1"));
        assertFalse(plans.containsKey("R2"));
        assertTrue(plans.get("R3"));
    }

    // a plan the database gains while the screen is open shows once the change is announced
    @Test
    public void openPlanShowsADatabaseChange() throws Exception {
        Visits.open();
        Date day = new Date();
        Retail gamma = Visits.retail("R3", "Gamma", null, "c");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RetailPlanActivity.class).putExtra("date", day);
        final ListView list = Robolectric.buildActivity(RetailPlanActivity.class, i).setup().get().getListView();
        Visits.waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(((RetailPlaneItem) list.getAdapter().getItem(0)).isChecked());
        // The plan goes straight into the database, so the open list does not see it until the
        // controller is called on the next line.
        Visits.plan(gamma, day, false);
        MTController.getInst().updateDocumentsLocation(new Location("gps"));
        Visits.waitFor(() -> ((RetailPlaneItem) list.getAdapter().getItem(0)).isChecked());
    }

    /** Stored plans: retail id to "the agent's own". */
    private static Map<String, Boolean> plans() throws Exception {
        // Plans of every date are read; if two plans share a retail id, the later one overwrites
        // the earlier.
        Map<String, Boolean> plans = new HashMap<>();
        for (SalesAgentPlan p : MT.pm().query(SalesAgentPlan.class).<SalesAgentPlan>list()) {
            plans.put(p.getRetail().getRetailId(), p.isUserManaged());
        }
        return plans;
    }
}
