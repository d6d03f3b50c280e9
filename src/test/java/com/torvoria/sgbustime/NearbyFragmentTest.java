/*
 * Checks the nearby-stops screen in two states. With a position, it must list stops within 1 km
 * sorted by distance and open the tapped stop's arrivals. Without permission, it must show an
 * error and request fine location; once permission is granted but there is still no position, it
 * must show a location error and leave the list without an adapter.
 */
package com.torvoria.sgbustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class NearbyFragmentTest extends AppTest {

    @Test
    public void listsStopsWithin1KmNearestFirstAndOpensArrivals() throws Exception {
        locate();
        open(R.id.i4);
        // Each row is code|name|road|distance; the first row at 0.0 km puts the device at Orchard
        // Stn, and the last row at 0.87 km is the farthest stop kept.
        assertEquals(Arrays.asList("09022|Orchard Stn|Orchard Rd|0.0 km", "09038|Opp Wheelock Pl|Orchard Rd|0.21 km",
                "09059|Far East Plaza|Scotts Rd|0.34 km", "09047|Orchard Blvd Stn|Orchard Blvd|0.46 km",
                "09213|Tanglin Mall|Tanglin Rd|0.87 km"), rows(list()));
        // Row 2 is Far East Plaza, so the arrivals screen must show 09059.
        tap(list(), 2);
        assertTrue(top() instanceof BusArrivalFragment);
        assertEquals("09059", text(R.id.tv1));
    }

    @Test
    public void asksForPermissionAndLoadsOnceGranted() throws Exception {
        // No locate() call comes first, so the screen opens without location permission.
        open(R.id.i4);
        assertEquals("Location permission is needed to find nearby bus stops", text(R.id.err));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // Granted, but the device has no position yet.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Unable to get your current location", text(R.id.err));
        assertNull(((ListView) top().getView().findViewById(R.id.listview)).getAdapter());
    }
}
