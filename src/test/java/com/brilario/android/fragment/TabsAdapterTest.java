/*
 * Checks that TabsAdapter ties a TabHost to a ViewPager. Each added tab becomes a page holding a
 * fragment of the given class with the given arguments, and changing either the tab or the page
 * moves the other. Screen builds the tab host, its widget, content frame and pager in code, then
 * adds two Page tabs whose texts let the test tell the pages apart.
 */
package com.brilario.android.fragment;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tabs and pager pages follow each other; each page is its tab's fragment with its arguments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TabsAdapterTest {

    public static class Page extends Fragment {
        @Override
        public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView v = new TextView(getActivity());
            // The text comes from the arguments the tab was added with, so each page's view shows
            // which tab it belongs to.
            v.setText(getArguments().getString("text"));
            return v;
        }
    }

    /** The tabs and pager a screen's layout holds, built in code. */
    public static class Screen extends FragmentActivity {
        TabHost tabHost;
        ViewPager pager;
        TabsAdapter tabs;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            tabHost = new TabHost(this, null);
            // TabHost.setup() finds its tab widget and content frame by these framework ids, so
            // the ids must be set before it runs.
            tabHost.setId(android.R.id.tabhost);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            TabWidget widget = new TabWidget(this);
            widget.setId(android.R.id.tabs);
            FrameLayout content = new FrameLayout(this);
            content.setId(android.R.id.tabcontent);
            pager = new ViewPager(this);
            pager.setId(0x7f0f0001);
            column.addView(widget);
            column.addView(content);
            // The fixed 400-pixel height gives the pager a size inside the vertical column.
            column.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
            tabHost.addView(column);
            setContentView(tabHost);
            // setup() must come before TabsAdapter adds any tab, because adding a tab needs the
            // widget that setup looks up.
            tabHost.setup();

            tabs = new TabsAdapter(this, tabHost, pager);
            tabs.addTab(tabHost.newTabSpec("filter").setIndicator("Filter"), Page.class, args("first"));
            tabs.addTab(tabHost.newTabSpec("list").setIndicator("List"), Page.class, args("second"));
        }

        private static Bundle args(String text) {
            Bundle b = new Bundle();
            b.putString("text", text);
            return b;
        }
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(2, screen.tabs.getCount());

        screen.tabHost.setCurrentTab(1);
        assertEquals(1, screen.pager.getCurrentItem());
        String pages = "";
        // Both fragments exist although only page 1 is shown, because a ViewPager keeps the
        // neighbouring page by default; their texts come out in the order the tabs were added.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            pages += ((TextView) f.getView()).getText() + " ";
        }
        assertEquals("first second ", pages);

        screen.pager.setCurrentItem(0);
        assertEquals(0, screen.tabHost.getCurrentTab());
    }
}
