/*
 * Checks that a BaseListActivity subclass gets its layout, bound view and both menus from its
 * annotations. The screen is built, then its bound empty view and its registration as the current
 * activity are checked. Next an options item is clicked, and a context handler that throws is
 * called to see its message shown in a dialog.
 */
package com.brilario.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.brilario.android.activity.service.CurrentActivityManager;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnContextItemSelected;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** A list screen gets its layout, views and menus from its annotations, as the app's lists do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseListActivityTest {

    /**
     * Uses the list layout and two menu resources from the app; the handlers record or throw so
     * the test can see that they ran.
     */
    @ContentView(content = R.layout.list, optionsMenu = R.menu.rss_options, contextMenu = R.menu.select_db_context)
    public static class Screen extends BaseListActivity {
        @BindView(android.R.id.empty)
        TextView emptyView;

        MenuItem selected;

        @OnOptionsItemSelected(R.id.select_channel)
        public void onSelectChannel(MenuItem item) {
            selected = item;
        }

        @OnContextItemSelected(R.id.delete)
        public void onDelete(MenuItem item) {
            throw new IllegalStateException("Database is in use");
        }
    }

    @Test
    public void bindsViewsAndCallsAnnotatedMenuHandlers() {
        // setup() runs create, start and resume, so binding and registration have happened before
        // the asserts.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertSame(screen.findViewById(android.R.id.empty), screen.emptyView);
        // The same bound view is also the list's empty view.
        assertSame(screen.emptyView, screen.getListView().getEmptyView());
        assertSame(screen, CurrentActivityManager.getInstance().getActivity());
        // onCreateOptionsMenu must inflate the annotated options menu into this fresh menu.
        RoboMenu menu = new RoboMenu(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.select_channel));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.select_channel));
        assertEquals(R.id.select_channel, screen.selected.getItemId());

        // a failing handler is reported to the user with its own message
        assertFalse(screen.onContextItemSelected(new RoboMenuItem(R.id.delete)));
        // Runs the main looper's pending tasks so the error dialog exists before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Database is in use", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
