/*
 * Seeds one retail point with an alarmed debt, an open task, today's order and a three-day-old
 * return, and moves the order step to the top of the saved step sequence. It then opens
 * RetailWorkflowActivity and checks each of its fragments in turn: requisites, visit steps and
 * document history. Fragments are found by class once four exist, and the history's sort menu
 * items are invoked directly.
 */
package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.R;
import com.brilario.mt.activity.retail.DocListFragment;
import com.brilario.mt.activity.retail.RequisitesFragment;
import com.brilario.mt.activity.retail.RetailWorkflowActivity;
import com.brilario.mt.activity.retail.WorkflowFragment;
import com.brilario.mt.controller.WorkflowController;
import com.brilario.mt.controller.WorkflowController.TaskItem;
import com.brilario.mt.dom.MTDocument.DOCTYPE;
import com.brilario.mt.dom.MTDocument.STATUS;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;
import java.util.List;

/** The retail card: requisites with the debt in red on alarm, the visit steps in the set order with open tasks and today's documents, and the document history sorted. */
@RunWith(RobolectricTestRunner.class)
public class RetailCardTest {

    @Test
    public void requisitesWorkflowAndHistory() throws Exception {
        Visits.open();
        // Visits.retail sets the city to "Town", which is where the "Town, " prefix in the address
        // check comes from.
        Retail r = Visits.retail("R1", "Alpha", "7701", "Main st 1");
        Visits.debt(r, 500f, true);
        Visits.task(r, "T1", "Check the shelf", false);
        Visits.document(r, DOCTYPE.ORDER, new Date(), STATUS.NEW);
        // 3 × 86400000 ms puts the return three days back, so it belongs to the history but not to
        // today's documents.
        Visits.document(r, DOCTYPE.RETURN, new Date(System.currentTimeMillis() - 3 * 86400000L), STATUS.RECEIVED);
        List<TaskItem> steps = WorkflowController.loadPreferences();
        // remove(4) takes out the fifth default step, the order. add(0, …) puts it first and
        // shifts the others one place down. The saved order must be in place before the activity
        // is built.
        steps.add(0, steps.remove(4)); // the order first
        WorkflowController.savePreferences(steps);

        Intent i = new Intent(RuntimeEnvironment.getApplication(), RetailWorkflowActivity.class).putExtra("retailId", "R1");
        RetailWorkflowActivity a = Robolectric.buildActivity(RetailWorkflowActivity.class, i).setup().get();
        Visits.waitFor(() -> a.getSupportFragmentManager().getFragments().size() == 4);

        View card = fragment(a, RequisitesFragment.class).getView();
        assertEquals("Town, Main st 1", text(card, R.id.address));
        TextView debt = (TextView) card.findViewById(R.id.debt);
        assertEquals(a.getString(R.string.debt) + ": 500.0", debt.getText().toString());
        // The alarm flag set on the debt is what turns its text red.
        assertEquals(Color.RED, debt.getCurrentTextColor());

        ListView steps2 = (ListView) fragment(a, WorkflowFragment.class).getView().findViewById(R.id.tasks_list);
        // Position 0 holds a row ahead of the steps, so the order, now the first step, sits at
        // position 1.
        assertEquals(DOCTYPE.ORDER, ((TaskItem) steps2.getAdapter().getItem(1)).getDoctype());
        // The open task comes after one leading row, all n steps and one more row: for n steps it
        // is at position n + 2.
        int tasks = 1 + steps.size() + 1;
        assertEquals("Check the shelf", text(steps2.getAdapter().getView(tasks, null, steps2), R.id.name));
        // The task, a divider and today's order take three rows, so the count is the task's
        // position plus 3; the old return does not show here.
        assertEquals(tasks + 3, steps2.getAdapter().getCount()); // a divider and today's order follow

        DocListFragment history = fragment(a, DocListFragment.class);
        ListView docs = (ListView) history.getView().findViewById(android.R.id.list);
        // The history holds both documents, today's and the three-day-old one.
        assertEquals(2, docs.getAdapter().getCount());
        history.onOptionsItemSelected(new RoboMenuItem(R.id.typeAndDate));
        // Sorting by type puts the higher type ordinal first; Math.max keeps the check independent
        // of the order in which the enum declares ORDER and RETURN.
        assertEquals(Math.max(DOCTYPE.RETURN.ordinal(), DOCTYPE.ORDER.ordinal()), firstType(docs));
        history.onOptionsItemSelected(new RoboMenuItem(R.id.statusAndDate));
        // the lower status first: the new order or the received return
        assertEquals((STATUS.NEW.ordinal() < STATUS.RECEIVED.ordinal() ? DOCTYPE.ORDER : DOCTYPE.RETURN).ordinal(), firstType(docs));
    }

    private static int firstType(ListView docs) throws Exception {
        Object adapter = docs.getAdapter();
        // The adapter's class is not named here, so getDocumentAtPos is reached by reflection and
        // row 0's document is taken.
        Document d = (Document) adapter.getClass().getMethod("getDocumentAtPos", int.class).invoke(adapter, 0);
        return d.getDatatype();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(RetailWorkflowActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
