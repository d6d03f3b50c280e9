package com.torvoria.sgbustime;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/**
 * The README's start: MainActivity in Robolectric with the DataMall stand-in up. Prints the home
 * screen; with -Dsearch=TEXT it types TEXT in the home box, presses Enter and prints the screen
 * that opens (a stop's live arrivals, or a service's route); or with -Dscreen=TITLE it opens that
 * drawer item ("Bus Stops", "Nearby", ...) and prints it. The device stands by Orchard Stn.
 */
public class StartApp extends AppTest {

    void print() {
        loaded();
        View v = top().getView();
        System.out.println("== " + top().getClass().getSimpleName() + " ==\n" + texts(v).replace("|", "  "));
        ListView lv = v.findViewById(R.id.listview);
        for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getCount(); i++) System.out.println("    " + texts(row(lv, i)).replace("|", "  "));
    }

    @Test
    public void start() {
        locate();
        print();
        for (int i = 0; i < activity.nav.getMenu().size(); i++) {
            if (activity.nav.getMenu().getItem(i).getTitle().toString().equalsIgnoreCase(System.getProperty("screen"))) {
                open(activity.nav.getMenu().getItem(i).getItemId());
                print();
            }
        }
        String search = System.getProperty("search");
        if (search == null) return;
        search(search);
        print();
    }
}
