/*
 * Walks the Bus Stops and Bus Services lists through the drawer, filters them by typing, and opens
 * arrivals or routes from a tapped row. Route screens are checked for direction swapping, origin
 * and arrow icons, and gray disabled arrival rows when arrivals are opened from a route. The last
 * test checks highlighting of the current stop when a route is opened from an arrival row.
 */
package com.torvoria.sgbustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;

/** Bus Stops, Bus Services and Bus Routes. */
public class ListsTest extends AppTest {

    @Test
    public void busStopsListFilterAndOpenArrivals() throws Exception {
        open(R.id.i2);
        ListView lv = list();
        // All 12 stops from the JSON assets are listed before any filter.
        assertEquals(12, lv.getCount());
        assertEquals("09022|Orchard Stn|Orchard Rd", rows(lv).get(0));
        // The filter matches a code prefix, a road name regardless of case, and a name that
        // contains a space. Each result is waited for because the list can update later.
        type("0904");
        idleUntil(() -> rows(lv).equals(Arrays.asList("09047|Orchard Blvd Stn|Orchard Blvd")));
        type("SCOTTS");
        idleUntil(() -> rows(lv).equals(Arrays.asList("09059|Far East Plaza|Scotts Rd")));
        type("raffles h");
        idleUntil(() -> rows(lv).equals(Arrays.asList("04111|Raffles Hotel|Bras Basah Rd")));
        tap(lv, 0);
        assertTrue(top() instanceof BusArrivalFragment);
        assertEquals("04111", text(R.id.tv1));
        assertEquals("Raffles Hotel", text(R.id.tv2));
        assertEquals("Bras Basah Rd", text(R.id.tv3));
    }

    @Test
    public void busServicesListFilterAndOpenRoute() throws Exception {
        open(R.id.i3);
        ListView lv = list();
        assertEquals(Arrays.asList("7|Ghim Moh Ter|Hotel Grand Pacific", "7|Hotel Grand Pacific|Ghim Moh Ter",
                "12E|Orchard Stn|Raffles Hotel", "14|Stevens Stn|Raffles Hotel", "36|Bt Merah Int|Bt Merah Int"), rows(lv));
        type("raffles");
        idleUntil(() -> rows(lv).equals(Arrays.asList("12E|Orchard Stn|Raffles Hotel", "14|Stevens Stn|Raffles Hotel")));
        // The position refers to the filtered rows, so index 1 is service 14 here.
        tap(lv, 1);
        assertTrue(top() instanceof BusRoutesFragment);
        assertEquals("14", text(R.id.tv1));
        assertEquals("From: Stevens Stn", text(R.id.tv2));
        assertEquals(Arrays.asList("13011|Stevens Stn|Stevens Rd", "09022|Orchard Stn|Orchard Rd",
                "08057|Dhoby Ghaut Stn|Orchard Rd", "04111|Raffles Hotel|Bras Basah Rd"), rows(list()));
    }

    @Test
    public void busRoutesSwapDirectionAndOpenArrivals() throws Exception {
        open(R.id.i3);
        tap(list(), 0);
        ListView lv = list();
        assertEquals("07|11009|09213|09047|09038|09022|08057|01012", "07" + codes(lv));
        // Only the first stop of a route gets the origin icon; the stops after it get the down
        // arrow.
        assertEquals(R.drawable.ic_origin, icon(row(lv, 0), R.id.iv1));
        assertEquals(R.drawable.ic_arrow_circle_down, icon(row(lv, 1), R.id.iv1));
        // iv4 swaps direction. The way back passes 09059 instead of 09047, 09038 and 09022, and
        // the From and To lines swap with it.
        click(R.id.iv4);
        idleUntil(() -> codes(list()).equals("|01012|08057|09059|09213|11009"));
        assertEquals("From: Hotel Grand Pacific", text(R.id.tv2));
        assertEquals("To: Ghim Moh Ter", text(R.id.tv3));
        click(R.id.iv4);
        idleUntil(() -> codes(list()).startsWith("|11009"));
        assertEquals("From: Ghim Moh Ter", text(R.id.tv2));

        // Index 2 of the first direction, 11009, 09213, 09047, is 09047.
        tap(list(), 2);
        assertTrue(top() instanceof BusArrivalFragment);
        assertEquals("09047", text(R.id.tv1));
        // Opened from a route, the arrival rows are gray and lead nowhere.
        ListView arrivals = list();
        assertEquals(R.drawable.ic_bus_gray, icon(row(arrivals, 0), R.id.iv1));
        // The row is disabled, so tapping it opens nothing.
        assertTrue(!arrivals.getAdapter().isEnabled(0));
    }

    @Test
    public void routeFromAnArrivalRowHighlightsAndScrollsToTheStop() throws Exception {
        open(R.id.i2);
        tap(list(), 0);
        assertEquals("09022", text(R.id.tv1));
        idleUntil(() -> rows(list()).get(0).startsWith("7|"));
        tap(list(), 0);
        assertTrue(top() instanceof BusRoutesFragment);
        ListView lv = list();
        // In the first direction of 7 the order is 11009, 09213, 09047, 09038, 09022, so the stop
        // the route was opened from sits at position 4.
        idleUntil(() -> lv.getSelectedItemPosition() == 4 || lv.getFirstVisiblePosition() == 4);
        for (int i = 0; i < lv.getCount(); i++) row(lv, i);
        assertEquals(R.drawable.ic_arrow_circle_down, icon(row(lv, 3), R.id.iv1));
        // Only that stop's arrow is blue, and the blue origin icon shows at row 6, while row 3
        // keeps the plain arrow.
        assertEquals(R.drawable.ic_arrow_circle_down_blue, icon(row(lv, 4), R.id.iv1));
        assertEquals(R.drawable.ic_origin_blue, icon(row(lv, 6), R.id.iv1));
    }
}
