/*
 * Calls the activity's LTADataMall directly against the local DataMall server and reads chosen
 * fields of the records it returns. It covers the distance cut-off for nearby stops, which
 * services a stop lists, and how a paged request gathers its pages.
 */
package com.torvoria.sgbustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

public class LTADataMallTest extends AppTest {

    /**
     * Joins the given fields of each record with ":". Fields 0 and 5 of a stop record give, for
     * example, "09022:0.99".
     */
    static List<String> column(List<String[]> records, int... fields) {
        List<String> out = new ArrayList<>();
        for (String[] r : records) {
            StringBuilder sb = new StringBuilder();
            for (int f : fields) sb.append(sb.length() > 0 ? ":" : "").append(r[f]);
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    public void busStopsNearAPointKeepOnlyThoseUnder1KmAfterRounding() {
        // 0.994 km due north of Orchard Stn rounds to 0.99 and is kept; 0.996 km rounds to 1.0 and is not.
        assertTrue(column(activity.lta.getBusStops(1.30420 + 0.00894, 103.83180), 0, 5).contains("09022:0.99"));
        assertFalse(column(activity.lta.getBusStops(1.30420 + 0.008958, 103.83180), 0).contains("09022"));
    }

    @Test
    public void busStopServicesLeaveOutServicesAtTheirDestinationButKeepALoopAtItsFirstStop() {
        // Field 3 is paired with the service number here. Each of the three stops yields exactly
        // one service.
        assertEquals(List.of("36:1"), column(activity.lta.getBusStopServices("04111"), 0, 3));
        assertEquals(List.of("36:1"), column(activity.lta.getBusStopServices("10009"), 0, 3));
        assertEquals(List.of("7:1"), column(activity.lta.getBusStopServices("11009"), 0, 3));
    }

    @Test
    public void pagedRequestReturnsEveryPageAndStopsAtTheEmptyOne() {
        // Pages are gathered under "values". Only one page comes back, because the empty page that
        // ends the paging is not kept, and its value array has as many records as getBusRoutes
        // returns.
        JSONObject obj = activity.lta.getJSONObject("http://datamall2.mytransport.sg/ltaodataservice/BusRoutes", 5);
        JSONArray pages = (JSONArray) obj.get("values");
        assertEquals(1, pages.size());
        assertEquals(activity.lta.getBusRoutes().size(), ((JSONArray) ((JSONObject) pages.get(0)).get("value")).size());
    }
}
