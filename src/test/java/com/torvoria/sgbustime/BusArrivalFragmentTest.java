/*
 * Tests the arrival screen for a stop against the local DataMall server, which AppTest reaches
 * through the HTTP proxy properties. It checks row texts, load and wheelchair icons, the refresh
 * that swaps in a new adapter, and tapping a row to open a route. It also covers the message for a
 * stop with nothing running and the error when the proxy port has no listener.
 */
package com.torvoria.sgbustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class BusArrivalFragmentTest extends AppTest {

    @Test
    public void showsTimesLoadsAndWheelchairFromTheServer() {
        search("09022");
        assertEquals("Orchard Stn", text(R.id.tv2));
        ListView lv = list();
        // Each row joins its texts with "|": the service, then the first and second arrival with
        // their bus types, and "-" when no second bus is due.
        assertEquals(Arrays.asList("7|4 mins|DD|-", "12E|Arr|SD|12 mins|DD", "14|1 min|DD|13 mins|BD"), rows(lv));
        assertEquals(View.GONE, top().getView().findViewById(R.id.err).getVisibility());
        View r7 = row(lv, 0), r12 = row(lv, 1), r14 = row(lv, 2);
        assertEquals(R.drawable.ic_bus, icon(r7, R.id.iv1));
        assertEquals(R.drawable.ic_bus_amber, icon(r7, R.id.iv4));
        assertEquals(R.drawable.ic_bus_green, icon(r12, R.id.iv4));
        assertEquals(R.drawable.ic_bus_red, icon(r14, R.id.iv5));
        assertEquals(0, icon(r7, R.id.iv5));
        assertEquals(R.drawable.ic_accessible, icon(r7, R.id.iv6));
        assertEquals(0, icon(r14, R.id.iv6));
        assertEquals(R.drawable.ic_accessible, icon(r14, R.id.iv7));

        ListAdapter before = lv.getAdapter();
        click(R.id.iv4);
        // Refresh is detected by a new adapter instance replacing the old one; the count stays 3.
        idleUntil(() -> lv.getAdapter() != before);
        assertEquals(3, lv.getCount());

        tap(lv, 1);
        assertTrue(top() instanceof BusRoutesFragment);
        assertEquals("12E", text(R.id.tv1));
    }

    @Test
    public void notInOperationWhereNothingRuns() {
        search("07371");
        idleUntil(() -> text(R.id.err).equals("Not In Operation"));
        assertEquals(0, list().getCount());
    }

    @Test
    public void errorWhenTheServerCannotBeReached() throws Exception {
        // Port 0 picks a free port, which is closed at once, so requests through the proxy fail to
        // connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        search("09022");
        idleUntil(() -> text(R.id.err).equals("No Est. Available (Error retreving data from LTA)"));
        // On failure no adapter is set, so only the error text shows.
        assertEquals(null, ((ListView) top().getView().findViewById(R.id.listview)).getAdapter());
    }
}
