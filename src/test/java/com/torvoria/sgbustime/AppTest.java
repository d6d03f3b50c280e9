package com.torvoria.sgbustime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import datamall.DataMall;

/** Starts the DataMall stand-in and the app as MainActivity joins it; helpers to read and drive its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static DataMall dataMall;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        if (dataMall == null) dataMall = new DataMall("src/main/assets/json_files");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(dataMall.port()));
        // Bookmark keeps its list in static fields, which outlive the files directory of a test.
        for (String name : new String[]{"items", "objBookmark"}) {
            Field f = Bookmark.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Grants the location permission and puts the device by Orchard Stn. */
    void locate() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(1.3042);
        here.setLongitude(103.8318);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The screen on top of R.id.content. */
    Fragment top() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    void open(int menuItem) {
        activity.nav.getMenu().performIdentifierAction(menuItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        top().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /** The top screen's list once its adapter is set. */
    ListView list() {
        final View v = top().getView();
        idleUntil(() -> ((ListView) v.findViewById(R.id.listview)).getAdapter() != null);
        return v.findViewById(R.id.listview);
    }

    static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    /** The texts of each row, joined by "|". */
    static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) rows.add(texts(row(lv, i)));
        return rows;
    }

    /** The texts of a view and those within it, joined by "|", lists left out. */
    static String texts(View v) {
        if (v instanceof ListView) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = texts(((ViewGroup) v).getChildAt(i));
            if (!s.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(s);
        }
        return sb.toString();
    }

    /** Waits until the top screen's spinner, if it has one, is gone. */
    void loaded() {
        View progress = top().getView().findViewById(R.id.progress);
        idleUntil(() -> progress == null || progress.getVisibility() == View.GONE);
    }

    void type(String s) {
        ((EditText) top().getView().findViewById(R.id.et)).setText(s);
    }

    /** Types s in the home box, once it has loaded, and presses Enter. */
    void search(String s) {
        loaded();
        type(s);
        top().getView().findViewById(R.id.et).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawable resource an ImageView of a row shows, 0 for none. */
    static int icon(View row, int id) {
        ImageView iv = row.findViewById(id);
        return iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    /** The first text of each row, each after a "|". */
    static String codes(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (String r : rows(lv)) sb.append("|").append(r.split("\\|")[0]);
        return sb.toString();
    }

    void tap(ListView lv, int i) {
        lv.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
