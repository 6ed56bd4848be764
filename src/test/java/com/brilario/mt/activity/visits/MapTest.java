/*
 * Puts two planned retail points on the list screen: one saved with coordinates, the other with
 * only an address. The "show place" context action on the first must start a view intent with a
 * geo URI built from the coordinates. On the second, it must show an alert with the
 * unable-to-resolve text.
 */
package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.RetailsActivity;
import com.brilario.mt.entity.Retail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** "Show on map" sends a geo: intent from the point's coordinates; a point without them and no geocoder match gets an alert. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MapTest {

    @Test
    public void geoIntentFromCoordinates() throws Exception {
        Visits.open();
        Retail r = new Retail();
        r.setRetailId("R1");
        r.setName("Alpha");
        r.setAddress("Main st 1");
        // 55.75 and 37.625 are exact binary fractions, so as floats they print back unchanged and
        // the geo string can be compared literally.
        r.setLatitude(55.75f);
        r.setLongitude(37.625f);
        MT.pm().persist(r);
        Visits.plan(r, new Date(), false);
        Visits.plan(Visits.retail("R2", "Beta", null, "Nowhere"), new Date(), false);

        RetailsActivity a = Robolectric.buildActivity(RetailsActivity.class).setup().get();
        ListView list = Visits.list(a);
        // Rows load asynchronously; both planned points must be listed before the context actions
        // refer to positions 0 and 1.
        Visits.waitFor(() -> list.getAdapter().getCount() == 2);

        a.onContextItemSelected(Visits.contextItem(R.id.menu_show_place, 0));
        Intent geo = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The coordinates appear both as the location and as the query.
        assertEquals("geo:55.75,37.625?q=55.75,37.625", geo.getDataString());

        a.onContextItemSelected(Visits.contextItem(R.id.menu_show_place, 1));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.unable_resolve_geolocation),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
