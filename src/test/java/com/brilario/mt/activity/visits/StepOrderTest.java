/*
 * Edits the visit step sequence in RetailTaskPreferenceActivity through its context menu and a
 * checkbox, then reloads it with WorkflowController.loadPreferences to see what was kept. After
 * that the taskSequence.enabled preference is cleared and a new screen is built, where the first
 * step must show as locked and off.
 */
package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brilario.mt.R;
import com.brilario.mt.activity.RetailTaskPreferenceActivity;
import com.brilario.mt.controller.WorkflowController;
import com.brilario.mt.controller.WorkflowController.TaskItem;
import com.brilario.mt.dom.MTDocument.DOCTYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The order of visit steps: moved and switched off steps are kept; a sequence set by the server is locked. */
@RunWith(RobolectricTestRunner.class)
public class StepOrderTest {

    @Test
    public void moveSwitchOffAndLock() throws Exception {
        Visits.open();
        RetailTaskPreferenceActivity a = Robolectric.buildActivity(RetailTaskPreferenceActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.list);
        assertEquals(DOCTYPE.ORDER, ((TaskItem) list.getAdapter().getItem(4)).getDoctype());
        // Moving the order up takes it from position 4 to 3.
        a.onContextItemSelected(Visits.contextItem(R.id.reorder_move_up, 4));
        // Moving row 0 down swaps the first two steps: PROFILE goes to 1 and CHECKLIST comes to 0.
        a.onContextItemSelected(Visits.contextItem(R.id.reorder_move_down, 0));
        // Clicking row 0's checkbox switches off CHECKLIST, which is now first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.value).performClick();

        // No save call is made, so each edit must already be stored.
        List<TaskItem> saved = WorkflowController.loadPreferences();
        assertEquals(DOCTYPE.CHECKLIST, saved.get(0).getDoctype());
        assertTrue(saved.get(0).isDisabled());
        assertEquals(DOCTYPE.PROFILE, saved.get(1).getDoctype());
        assertEquals(DOCTYPE.ORDER, saved.get(3).getDoctype());
        assertEquals(a.getString(R.string.pref_doctype_order), saved.get(3).getTitle());

        // commit() writes synchronously, so the next screen sees the changed value.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("taskSequence.enabled", false).commit();
        a = Robolectric.buildActivity(RetailTaskPreferenceActivity.class).setup().get();
        list = (ListView) a.findViewById(R.id.list);
        CheckBox first = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.value);
        assertFalse(first.isEnabled());
        assertFalse(first.isChecked());
    }
}
