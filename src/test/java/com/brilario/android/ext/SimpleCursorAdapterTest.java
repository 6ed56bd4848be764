/*
 * Checks that the adapter takes item ids from a named column instead of "_id", and that
 * changeCursor swaps in a new cursor, closing the old one unless it is the same object.
 */
package com.brilario.android.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's tables have no "_id": rows are identified by the column the adapter is given. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SimpleCursorAdapterTest {

    private static MatrixCursor rows(long... ids) {
        // Each row is a label and its id, e.g. rows(42, 7) gives ("doc 42", 42) and ("doc 7", 7).
        MatrixCursor c = new MatrixCursor(new String[] {"name", "documentId"});
        for (long id : ids) {
            c.addRow(new Object[] {"doc " + id, id});
        }
        return c;
    }

    @Test
    public void itemIdsComeFromTheIdColumnAlsoAfterChangeCursor() {
        MatrixCursor first = rows(42, 7);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, first, "documentId", new String[] {"name"}, new int[] {android.R.id.text1});
        assertEquals(2, adapter.getCount());
        // Row 1 of rows(42, 7) holds id 7.
        assertEquals(7, adapter.getItemId(1));

        MatrixCursor second = rows(5);
        adapter.changeCursor(second);
        assertEquals(5, adapter.getItemId(0));
        assertTrue(first.isClosed());

        // the cursor already shown is kept open
        adapter.changeCursor(second);
        assertFalse(second.isClosed());
        assertEquals(1, adapter.getCount());
    }
}
