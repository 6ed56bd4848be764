/*
 * Drives the retail card's workflow screen under Robolectric and checks where its task entries
 * lead. The order entry starts the order editor for the same retail point. With two checklists
 * linked to the retail's category, the checklist entry first shows a choice dialog. setUp adds the
 * two checklists on top of Screens.syncedData, and the test starts the screen and waits for its
 * task adapter. tap then finds an entry by document type, clicks it and returns the next started
 * intent.
 */
package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.checklist.CheckListActivity;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.activity.retail.RetailWorkflowActivity;
import com.brilario.mt.controller.WorkflowController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.CheckList;
import com.brilario.mt.entity.CheckListByRetailCategory;
import com.brilario.mt.entity.RetailCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The document screens are reached from a retail card's workflow list. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowEntryTest {

    /**
     * The screen under test; the test method must set it before calling tap, which reads views and
     * started activities from it.
     */
    private RetailWorkflowActivity a;

    @Before
    public void setUp() throws Exception {
        // Base data goes in first, because the links below look up retail category C1 with find.
        Screens.syncedData();
        // Two lists rather than one, so the checklist entry reaches the choice dialog that the
        // test later clicks.
        for (String id : new String[]{"CL1", "CL2"}) {
            CheckList list = new CheckList();
            list.setCheckListId(id);
            list.setTitle("List " + id);
            list.setInputType("String");
            // The XML body is stored as UTF-8 bytes and holds a single item; its inputType
            // attribute agrees with setInputType.
            list.setXml("<CheckList inputType=\"String\"><Item id=\"i1\" name=\"Shelf\"/></CheckList>".getBytes("UTF-8"));
            MT.pm().persist(list);
            // The link row is what ties each list to category C1, the category the test relies on
            // for retail R1.
            CheckListByRetailCategory link = new CheckListByRetailCategory();
            link.setCheckList(list);
            link.setRetailCategory(MT.pm().find(RetailCategory.class, "C1"));
            MT.pm().persist(link);
        }
    }

    /** Taps the workflow entry of a document type; the screen it starts. */
    private Intent tap(MTDocument.DOCTYPE type) {
        // Scans the adapter instead of using a fixed position; only rows that are TaskItem
        // instances with the wanted doctype are clicked.
        ListView tasks = (ListView) a.findViewById(R.id.tasks_list);
        ListAdapter ad = tasks.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i) instanceof WorkflowController.TaskItem
                    && ((WorkflowController.TaskItem) ad.getItem(i)).getDoctype() == type) {
                // getView builds a row view for the click, and the position doubles as the id.
                tasks.performItemClick(ad.getView(i, null, tasks), i, i);
                // Idling the main looper runs the posted click handling before the started
                // activity is read.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // getNextStartedActivity consumes the intent, so each tap reads only what its own
                // click started.
                return shadowOf(a).getNextStartedActivity();
            }
        }
        // No matching entry was listed; the error names the missing type.
        throw new AssertionError("no entry " + type);
    }

    @Test
    public void orderAndCheckListEntriesStartTheirScreens() throws Exception {
        // retailId R1 selects the retail point whose category C1 carries the two lists; both view
        // flags are passed false.
        a = Screens.start(RetailWorkflowActivity.class, new Intent(MT.getContext(), RetailWorkflowActivity.class)
                .putExtra("retailId", "R1").putExtra("asDocList", false).putExtra("asRetailDetails", false));
        // The list and its adapter appear only after loading, so tap would otherwise hit a null
        // adapter.
        Screens.await(() -> a.findViewById(R.id.tasks_list) != null && ((ListView) a.findViewById(R.id.tasks_list)).getAdapter() != null);

        Intent order = tap(MTDocument.DOCTYPE.ORDER);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("R1", order.getStringExtra("retailId"));

        // two lists for the retail's category: the user picks one
        tap(MTDocument.DOCTYPE.CHECKLIST);
        // The dialog must have its items, not just exist, before clickOnItem can pick one.
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(CheckListActivity.class.getName(), list.getComponent().getClassName());
        // Each label is "List " plus the id, so the started checkListId must match the second
        // label, whichever of CL1 and CL2 the dialog put there.
        assertEquals("List " + list.getStringExtra("checkListId"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
    }
}
