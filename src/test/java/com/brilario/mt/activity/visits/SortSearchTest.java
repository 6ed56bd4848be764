/*
 * Seeds three planned points along longitude 0 and puts a network location at (0, 0) into the
 * controller's static field. The first test starts with sorting by name, switches to distance
 * through the sort dialog, and checks the stored choice. It then searches the all-points tab by
 * INN, KPP, name and address. The second test shows that a search on today's route tab filters as
 * well.
 */
package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.RetailsActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTController.RetailItem;
import com.brilario.mt.entity.Retail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** Sorting by name or by distance from the last network location; searching by INN, KPP, name or address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class SortSearchTest {

    @Test
    public void sortByDistanceAndSearch() throws Exception {
        Visits.open();
        // Sort order 0 makes the list start by name; choosing dialog item 1 later stores 1.
        MT.properties().set("RETAIL_SORT_ORDER", 0);
        // Latitudes 10, 1 and 5 give distances from (0, 0) in the order Beta, Gamma, Alpha.
        point("R1", "Alpha", "7701", "Main st 1", 10f);
        point("R2", "Beta", "7702", "Beta lane 2", 1f);
        point("R3", "Gamma", "7703", "Side st 3", 5f);
        Location here = new Location("network");
        here.setLatitude(0);
        here.setLongitude(0);
        // The field is static (set with a null target), so no location provider is needed for the
        // distance sort.
        java.lang.reflect.Field f = MTController.class.getDeclaredField("lastNetworkLocation");
        f.setAccessible(true);
        f.set(null, here);

        final RetailsActivity a = Robolectric.buildActivity(RetailsActivity.class).setup().get();
        final ListView list = Visits.list(a);
        Visits.waitFor(() -> "Alpha Beta Gamma".equals(names(list)) && Visits.field(a, "optionsMenu") != null);

        shadowOf(a).clickMenuItem(R.id.menu_sort_mode);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the sort dialog is distance; the clicked view can be null.
        sort.getListView().performItemClick(null, 1, 1);
        Visits.waitFor(() -> "Beta Gamma Alpha".equals(names(list)));
        assertEquals(1L, MT.properties().getAsLong("RETAIL_SORT_ORDER").longValue());

        ((TabHost) a.findViewById(R.id.tabhost)).setCurrentTab(1);
        Visits.waitFor(() -> list.getAdapter().getCount() == 3);
        SearchView search = (SearchView) ((Menu) Visits.field(a, "optionsMenu")).findItem(R.id.menu_search).getActionView();
        search.setQuery("7702", true);
        Visits.waitFor(() -> "Beta".equals(names(list)));
        // 8803 is Gamma's KPP, which point() derives from INN 7703.
        search.setQuery("8803", true);
        Visits.waitFor(() -> "Gamma".equals(names(list)));
        search.setQuery("lph", true);
        Visits.waitFor(() -> "Alpha".equals(names(list)));
        // "st 3" matches Gamma's address only; "Main st 1" does not contain it.
        search.setQuery("st 3", true);
        Visits.waitFor(() -> "Gamma".equals(names(list)));
        // name and address both match: one row
        search.setQuery("beta", true);
        // "beta" is found in both the name and the address of R2, and the point still appears
        // once.
        Visits.waitFor(() -> "Beta".equals(names(list)));
        // Clearing the query without submitting it brings all three points back.
        search.setQuery("", false);
        Visits.waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void searchReadsTheDayFromTheDatabase() throws Exception {
        Visits.open();
        point("R1", "Alpha", "7701", "Main st 1", 10f);
        point("R2", "Beta", "7702", "Beta lane 2", 1f);
        final RetailsActivity a = Robolectric.buildActivity(RetailsActivity.class).setup().get();
        final ListView list = Visits.list(a);
        Visits.waitFor(() -> list.getAdapter().getCount() == 2 && Visits.field(a, "optionsMenu") != null);

        // the day's route is not served from the cached list but read anew: the search filters there too
        SearchView search = (SearchView) ((Menu) Visits.field(a, "optionsMenu")).findItem(R.id.menu_search).getActionView();
        search.setQuery("7702", true);
        Visits.waitFor(() -> "Beta".equals(names(list)));
    }

    private static void point(String id, String name, String inn, String address, float lat) throws Exception {
        Retail r = new Retail();
        r.setRetailId(id);
        r.setName(name);
        r.setInn(inn);
        // The KPP is made from the INN by turning "770" into "880": 7701 gives 8801.
        r.setKpp(inn.replace("770", "880"));
        r.setAddress(address);
        r.setLatitude(lat);
        // Longitude is always 0, so the distance from (0, 0) grows with the latitude alone.
        r.setLongitude(0f);
        MT.pm().persist(r);
        // Every point is planned for today so that it also shows on the route tab.
        Visits.plan(r, new Date(), false);
    }

    private static String names(ListView list) {
        // Names are joined by single spaces in adapter order; an empty list gives "".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(i > 0 ? " " : "").append(((RetailItem) list.getAdapter().getItem(i)).getRetail().getName());
        }
        return s.toString();
    }
}
