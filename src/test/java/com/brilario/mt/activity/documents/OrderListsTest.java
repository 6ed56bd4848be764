/*
 * Checks which wares the order screen's wares page lists under sort rules, the group filter and
 * display preferences. The helper listed collects ware ids from the OrderFragment whose
 * "orderedOnly" argument is false, and awaitListed waits until that list matches exactly, order
 * included. The first test shows only W1, which a sort rule selects, then all wares, then only the
 * "Food" group's W2, and then checks the legend entry in the rule's color. The second test locks
 * stock visibility through shared preferences and turns on zero-stock exclusion, after which the
 * list reloads to W1 alone.
 */
package com.brilario.mt.activity.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.OrderLegendActivity;
import com.brilario.mt.activity.order.FilterFragment;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.activity.order.OrderFragment;
import com.brilario.mt.activity.order.OrderPreferencesActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.Rule;
import com.brilario.mt.controller.TreeBuilder;
import com.brilario.mt.dom.MTLine;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.SortRule;
import com.brilario.mt.entity.Ware;
import com.brilario.mt.entity.WareStock;
import com.brilario.mt.entity.Warehouse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wares list of the order screen under the filter, the sort rules and the display preferences. */
@RunWith(RobolectricTestRunner.class)
public class OrderListsTest {

    @Before
    public void setUp() throws Exception {
        Screens.syncedData();
    }

    /** Ware ids the wares page (not the ordered-wares page) lists. */
    static List<String> listed(OrderActivity a) {
        // Only MTLine items count, and a missing adapter is treated as an empty list, so callers
        // can keep waiting until the page has loaded. Every OrderFragment found must carry
        // arguments, or getBoolean is called on null.
        List<String> ids = new ArrayList<String>();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderFragment && !f.getArguments().getBoolean("orderedOnly")) {
                ListAdapter ad = ((ListView) f.getView().findViewById(android.R.id.list)).getAdapter();
                for (int i = 0; ad != null && i < ad.getCount(); i++) {
                    if (ad.getItem(i) instanceof MTLine) {
                        ids.add(((MTLine) ad.getItem(i)).getWare().getWareId());
                    }
                }
            }
        }
        return ids;
    }

    static void awaitListed(final OrderActivity a, final String... ids) throws Exception {
        Screens.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // List.equals compares order as well as contents, so "W1", "W2" does not match
                // "W2", "W1".
                return listed(a).equals(Arrays.asList(ids));
            }
        });
    }

    @Test
    public void recommendedOnlyByTheSortRulesThenAllWaresOfAGroupAndTheLegend() throws Exception {
        SortRule rule = new SortRule();
        rule.setSortRuleId("S1");
        rule.setName("Promo");
        rule.setColor("#FF0000");
        // The rule's name "Promo" and color "#FF0000" are exactly what the legend assertions check
        // at the end.
        rule.setRuleAsJson(new Rule().name("Promo").displayColor("#FF0000").equal("ware.wareId", "W1")
                .toJson().getBytes("UTF-8"));
        MTController.getInst().saveRule(rule);
        OrderActivity a = OrderScreenTest.open(OrderActivity.MODE.ORDER);
        awaitListed(a, "W1");

        // If several FilterFragment instances exist, the last one in the fragment manager is kept.
        FilterFragment filter = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof FilterFragment) {
                filter = (FilterFragment) f;
            }
        }
        filter.getView().findViewById(R.id.item_all_wares).performClick();
        awaitListed(a, "W1", "W2");
        ListView groups = (ListView) filter.getView().findViewById(R.id.groupsList);
        int food = -1;
        // The search starts at position 1, so the entry at position 0 is never considered. Among
        // the TreeBuilder.Node entries it looks for the one titled "Food".
        for (int i = 1; i < groups.getAdapter().getCount(); i++) {
            if ("Food".equals(((TreeBuilder.Node) groups.getAdapter().getItem(i)).getTitle())) {
                food = i;
            }
        }
        // The click is made with a null view at the Food group's position.
        groups.performItemClick(null, food, 0);
        awaitListed(a, "W2");

        // The legend screen receives the Retail entity R1 itself as its "retail" extra.
        Intent legend = new Intent(a, OrderLegendActivity.class).putExtra("retail", MT.pm().find(Retail.class, "R1"));
        OrderLegendActivity l = Robolectric.buildActivity(OrderLegendActivity.class, legend).setup().get();
        assertEquals("Promo", l.getListAdapter().getItem(0));
        TextView row = (TextView) l.getListAdapter().getView(0, null, l.getListView());
        // The color "#FF0000" with full alpha is 0xFFFF0000.
        assertEquals(0xFFFF0000, row.getCurrentTextColor());
    }

    @Test
    public void preferencesLockedByTheServerAndExcludingZeroStocksReloadsTheList() throws Exception {
        WareStock stock = new WareStock();
        stock.setWare(MT.pm().find(Ware.class, "W1"));
        stock.setWarehouse(MT.pm().find(Warehouse.class, "WH1"));
        stock.setQuantity(5f);
        MT.pm().persist(stock);
        // Turning off "stockVisibility.enabled" is expected to leave the stockVisibility
        // preference disabled on the preferences screen.
        PreferenceManager.getDefaultSharedPreferences(MT.getContext()).edit().putBoolean("stockVisibility.enabled", false).commit();
        OrderActivity a = OrderScreenTest.open(OrderActivity.MODE.ORDER);
        // W2 still lists here because zero-stock exclusion is not yet on.
        awaitListed(a, "W1", "W2");

        shadowOf(a).clickMenuItem(R.id.order_pref);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        OrderPreferencesActivity prefs = Robolectric.buildActivity(OrderPreferencesActivity.class, started).setup().get();
        assertFalse(prefs.findPreference("stockVisibility").isEnabled());
        assertTrue(prefs.findPreference("orderExcludeZeroStocks").isEnabled());
        // The preference is written straight to the default shared preferences rather than through
        // the screen's widgets.
        PreferenceManager.getDefaultSharedPreferences(MT.getContext()).edit().putBoolean("orderExcludeZeroStocks", true).commit();
        prefs.onBackPressed();
        // The preferences screen's result is handed back to the order screen. With exclusion on,
        // W2, which has no stock row, drops out of the list.
        shadowOf(a).receiveResult(started, shadowOf(prefs).getResultCode(), null);
        awaitListed(a, "W1");
    }
}
