/*
 * Drives the bookmark editor that opens from a stop's arrivals, the home search box and the home
 * bookmark list. It checks each result through the top screen, the latest toast and the raw
 * Bookmark.json in the app's files directory. select toggles the editor's per-service switches,
 * and the tests assert that refused saves leave no file behind.
 */
package com.torvoria.sgbustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The bookmark editor and the home screen: search box and bookmark list. */
public class BookmarkTest extends AppTest {

    /**
     * The file Bookmark is expected to write. Assertions read it as raw text.
     */
    File file() {
        return new File(activity.getFilesDir(), "Bookmark.json");
    }

    /** Switches on the editor's rows of these services and off the others; returns how many were on before. */
    int select(String... services) {
        // Rows are built through the adapter's getView rather than read from laid-out children, so
        // every position is reached. The return value counts switches that were on before the
        // change; in the first test, select() with no names returns 3 and turns all of them off.
        ListView lv = list();
        int on = 0;
        for (int i = 0; i < lv.getCount(); i++) {
            View row = row(lv, i);
            Switch sw = row.findViewById(R.id.sw);
            on += sw.isChecked() ? 1 : 0;
            sw.setChecked(Arrays.asList(services).contains(((TextView) row.findViewById(R.id.tv1)).getText().toString()));
        }
        return on;
    }

    @Test
    public void editorRefusesThenSavesFiltersAndDeletes() throws Exception {
        search("09022");
        list();
        // iv5 on the arrivals screen opens the editor for that stop, with the name prefilled from
        // the stop's name.
        click(R.id.iv5);
        assertTrue(top() instanceof BookmarkFragment);
        assertEquals("Orchard Stn", text(R.id.et));
        assertTrue(rows(list()).containsAll(Arrays.asList("7|From: Ghim Moh Ter|To: Hotel Grand Pacific",
                "12E|From: Orchard Stn|To: Raffles Hotel", "14|From: Stevens Stn|To: Raffles Hotel")));

        // A name of only spaces is refused like an empty one.
        type("  ");
        click(R.id.v_s);
        assertEquals("Please fill in the bookmark name", ShadowToast.getTextOfLatestToast());
        type("Work");
        assertEquals(3, select());
        click(R.id.v_s);
        assertEquals("Please select at least one bus service", ShadowToast.getTextOfLatestToast());
        // Neither refusal created the file.
        assertFalse(file().exists());

        select("12E", "14");
        click(R.id.v_s);
        assertEquals("Saved bookmark", ShadowToast.getTextOfLatestToast());
        // Saving returns to arrivals, titled with the bookmark name and filtered to the chosen
        // services. The stored text holds an entry for 12E and none for 7.
        assertTrue(top() instanceof BusArrivalFragment);
        assertEquals("Work", text(R.id.tv2));
        assertEquals(R.drawable.ic_bookmarks_on, icon(top().getView(), R.id.iv5));
        assertEquals("|12E|14", codes(list()));
        String saved = new String(Files.readAllBytes(file().toPath()));
        assertTrue(saved.contains("\"sn\":\"Work\"") && saved.contains("12E:1:04111") && !saved.contains("7:1:01012"));

        // The back stack is not empty, so the home button pops back to home, which now lists the
        // bookmark as code, name and road.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(top() instanceof HomeFragment);
        assertEquals(Collections.singletonList("09022|Work|Orchard Rd"), rows(list()));

        // A bookmark opens arrivals titled with its name, filtered to its services.
        tap(list(), 0);
        assertEquals("Work", text(R.id.tv2));
        // Filtering can finish after the title is set, so the test waits for the rows.
        idleUntil(() -> codes(list()).equals("|12E|14"));

        click(R.id.iv5);
        // Deleting restores the stop's own title, rewrites the file with an empty value array and
        // leaves the home list empty.
        click(R.id.v_d);
        assertEquals("Removed bookmark", ShadowToast.getTextOfLatestToast());
        assertEquals("Orchard Stn", text(R.id.tv2));
        assertEquals("{\"value\":[]}", new String(Files.readAllBytes(file().toPath())));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(0, list().getCount());
    }

    @Test
    public void saveBeforeServicesLoadOrWithoutDataAsksForOne() {
        final CountDownLatch go = new CountDownLatch(1);
        // getBusStopServices blocks on the latch, so the first editor is still loading when save
        // is pressed.
        LTADataMall slow = new LTADataMall(activity) {
            @Override
            public List<String[]> getBusStopServices(String busStopCode) {
                try {
                    go.await();
                }
                catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.getBusStopServices(busStopCode);
            }
        };
        // The second editor stands for one the system restores, with no LTADataMall handed in.
        for (LTADataMall lta : new LTADataMall[]{slow, null}) {
            activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, BookmarkFragment.newInstance(lta, new String[]{"09022", "Orchard Rd", "Orchard Stn"}))
                    .addToBackStack(null).commit();
            // The editor with no data source is waited on first, so its save is pressed after
            // loading ends with nothing to select.
            if (lta == null) loaded();
            click(R.id.v_s);
            assertEquals("Please select at least one bus service", ShadowToast.getTextOfLatestToast());
            // This releases the blocked worker; on the second pass the latch is already at zero
            // and the call does nothing.
            go.countDown();
            // Waiting here keeps each editor's worker from running into the next pass.
            loaded();
        }
        assertFalse(file().exists());
    }

    @Test
    public void homeSearchOpensStopOrServiceElseSaysNoResults() {
        // Lowercase input still opens the route for 12E. A code matching nothing keeps home on top
        // and only shows a toast.
        search("12e");
        assertTrue(top() instanceof BusRoutesFragment);
        assertEquals("12E", text(R.id.tv1));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        search("1234");
        assertTrue(top() instanceof HomeFragment);
        assertEquals("No results found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingABookmarkReordersTheStoredList() throws Exception {
        // Bookmarks are written straight through Bookmark, with empty places and service lists,
        // before home is reopened to read them.
        Bookmark bm = new Bookmark(activity);
        for (String code : new String[]{"09022", "09059", "04111"}) {
            Bookmark.Item item = bm.getItem(code);
            item.sn = "Stop " + code;
            item.s1 = item.s2 = "";
            item.list = Collections.emptyList();
            bm.addItem(code, item);
        }
        open(R.id.i1);
        ListView lv = list();
        // The drag needs laid-out children to measure, so the test waits for all three rows.
        idleUntil(() -> lv.getChildCount() == 3);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        // One pixel below row 2's top puts the drop inside that row rather than on its edge.
        // Dragging row 0 there moves 09022 to the end.
        float y = lv.getChildAt(2).getTop() + 1;
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals("|09059|04111|09022", codes(lv));
        String saved = new String(Files.readAllBytes(file().toPath()));
        assertTrue(saved.indexOf("09059") < saved.indexOf("04111") && saved.indexOf("04111") < saved.indexOf("09022"));
    }
}
