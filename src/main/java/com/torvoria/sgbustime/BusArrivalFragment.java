/*
 * Shows the estimated arrivals at one bus stop, described by a string array whose first three
 * entries are the stop code, a second label and a default name. onCreateView fills the header from
 * that array and from the stop's Bookmark item, then displayList fetches arrivals and the stop's
 * services from the shared LTADataMall on a background thread and posts the result to the main
 * thread, where a CustomAdapter is attached to the list. The refresh icon reruns displayList, and
 * the bookmark icon pushes a BookmarkFragment. When this fragment sits above a fragment tagged
 * fm_busroutes, rows are disabled and drawn gray; otherwise tapping a row pushes a route list for
 * that service.
 */
package com.torvoria.sgbustime;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BusArrivalFragment extends Fragment {

    /**
     * Static, so each newInstance call replaces it for every instance, including ones already on
     * screen.
     */
    private static LTADataMall lta = null;

    View view;
    ArrayAdapter<String[]> arrayAdapter = null;
    ProgressBar spinner;
    /**
     * Non-null means rows are disabled, bus icons are gray and row taps open nothing.
     */
    BusRoutesFragment fm_busroutes = null;
    Bookmark bm;
    Bookmark.Item item;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fm_busarrival,
                container, false);

        // Only set when this instance is the one currently in R.id.content, so a copy lower in the
        // back stack keeps enabled rows.
        if(getFragmentManager().findFragmentById(R.id.content) == this) {
            fm_busroutes = (BusRoutesFragment)getFragmentManager().findFragmentByTag("fm_busroutes");
        }

        // s[0] is the stop code used for the fetch and the bookmark lookup, s[1] goes to tv3, and
        // s[2] is the fallback name.
        final String[] s = getArguments().getStringArray("s");

        bm = new Bookmark(getContext());
        // A non-null s2 on the item picks the bookmarked icon. For tv2, the bookmark's own name sn
        // is shown only when a fm_home fragment exists and sn is set; otherwise s[2] is shown.
        item = bm.getItem(s[0]);
        ((ImageView)view.findViewById(R.id.iv5)).setImageResource((item.s2 != null) ?
                R.drawable.ic_bookmarks_on : R.drawable.ic_bookmarks_off);

        ((TextView)view.findViewById(R.id.tv1)).setText(s[0]);
        ((TextView)view.findViewById(R.id.tv2)).setText(
            (getFragmentManager().findFragmentByTag("fm_home") == null ?
                s[2] : (item.sn == null ? s[2] : item.sn)));
        ((TextView)view.findViewById(R.id.tv3)).setText(s[1]);

        displayList(s[0]);

        view.findViewById(R.id.iv4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refresh reloads the same stop and builds a fresh adapter.
                displayList(s[0]);
            }
        });

        view.findViewById(R.id.iv5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(null);
                // Added rather than replaced, so this fragment stays under the bookmark screen and
                // Back returns to it.
                getFragmentManager().beginTransaction()
                        .add(R.id.content, BookmarkFragment.newInstance(lta, s))
                        .addToBackStack(null).commit();
            }
        });

        return view;
    }

    public static BusArrivalFragment newInstance(LTADataMall l, String[] s) {
        BusArrivalFragment fragment = new BusArrivalFragment();
        Bundle args = new Bundle();
        args.putStringArray("s", s);
        fragment.setArguments(args);
        lta = l;
        return fragment;
    }

    /**
     * Does nothing until a load has finished with a non-null list.
     */
    public void filterList(List<String> keys) {
        if(arrayAdapter != null)
            ((CustomAdapter)arrayAdapter).filter(keys);
    }

    private class CustomAdapter extends ArrayAdapter<String[]> {

        /**
         * Full copy of the fetched rows. ArrayAdapter's clear() empties the list passed to super,
         * so filter rebuilds from this copy.
         */
        private List <String[]> list = new ArrayList<String[]>();

        private CustomAdapter(Context context,  List<String[]> resource) {
            super(context, R.layout.list_item_busarrival, resource);
            if(resource != null) this.list.addAll(resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row each call and ignores convertView.
            View view =  View.inflate(getContext(), R.layout.list_item_busarrival, null);

            ((ImageView)view.findViewById(R.id.iv1)).setImageResource(
                    fm_busroutes == null ? R.drawable.ic_bus : R.drawable.ic_bus_gray);
            ((TextView)view.findViewById(R.id.tv1)).setText(getItem(position)[0]);
            ((TextView)view.findViewById(R.id.tv2)).setText(getItem(position)[2]);
            ((TextView)view.findViewById(R.id.tv3)).setText(getItem(position)[6]);
            // Column 3 holds the load code of the next bus and column 7 that of the bus after it;
            // SEA, SDA and LSD select green, amber and red. Any other value leaves the layout's
            // default image.
            if(getItem(position)[3].compareTo("SEA") == 0)
                ((ImageView)view.findViewById(R.id.iv4)).setImageResource(R.drawable.ic_bus_green);
            if(getItem(position)[3].compareTo("SDA") == 0)
                ((ImageView)view.findViewById(R.id.iv4)).setImageResource(R.drawable.ic_bus_amber);
            if(getItem(position)[3].compareTo("LSD") == 0)
                ((ImageView)view.findViewById(R.id.iv4)).setImageResource(R.drawable.ic_bus_red);
            if(getItem(position)[7].compareTo("SEA") == 0)
                ((ImageView)view.findViewById(R.id.iv5)).setImageResource(R.drawable.ic_bus_green);
            if(getItem(position)[7].compareTo("SDA") == 0)
                ((ImageView)view.findViewById(R.id.iv5)).setImageResource(R.drawable.ic_bus_amber);
            if(getItem(position)[7].compareTo("LSD") == 0)
                ((ImageView)view.findViewById(R.id.iv5)).setImageResource(R.drawable.ic_bus_red);
            // Columns 4 and 8 hold the feature code for the same two buses; only WAB sets the
            // accessible icon.
            if(getItem(position)[4].compareTo("WAB") == 0)
                ((ImageView)view.findViewById(R.id.iv6)).setImageResource(R.drawable.ic_accessible);
            if(getItem(position)[8].compareTo("WAB") == 0)
                ((ImageView)view.findViewById(R.id.iv7)).setImageResource(R.drawable.ic_accessible);
            ((TextView)view.findViewById(R.id.tv8)).setText(getItem(position)[5]);
            ((TextView)view.findViewById(R.id.tv9)).setText(getItem(position)[9]);

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // All rows share one answer, so the list is either fully clickable or not at all.
            return fm_busroutes == null;
        }

        /**
         * Returns without touching rows when the fragment is detached or no fm_home fragment
         * exists. A null keys list keeps every row. Otherwise a row {"10","X",...} stays if keys
         * holds "10:1:X" or "10:2:X".
         */
        public void filter(List<String> keys) {
            FragmentManager fm = getFragmentManager();
            HomeFragment hm = fm == null ? null : (HomeFragment)fm.findFragmentByTag("fm_home");
            if(hm == null) return;
            clear();
            // keep only services whose key exists for either direction
            if(list != null)
            for(String[] s : list)
                if(keys != null ? ((keys.indexOf(s[0]+":1:"+s[1]) >= 0) ||
                   (keys.indexOf(s[0]+":2:"+s[1]) >= 0)) : true)
                    add(s);
            // Needed because clear() and add() above run on an adapter built on a background
            // thread and not yet attached to the list.
            notifyDataSetChanged();
        }
    }

    private void displayList(final String busStopCode) {
        final ListView listView = view.findViewById(R.id.listview);
        spinner = view.findViewById(R.id.progress);
        spinner.setVisibility(View.VISIBLE);
        // The error view stays visible with its old text until the posted result sets its text or
        // hides it.
        view.findViewById(R.id.err).setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {
                // Both fetches run off the main thread. A null lta gives null here, which leads to
                // the error text below.
                final List<String[]> list = lta == null ? null : lta.getBusArrivalv2(busStopCode);
                final HashMap<String,String[]> services = lta == null ? null : lta.getBusStopServicesHashMap(busStopCode);

                // Built here and kept in arrayAdapter only on the main thread, so a second load
                // running at the same time cannot swap it for its own.
                final CustomAdapter adapter = list != null ? new CustomAdapter(view.getContext(), list) : null;

                // Filters by the bookmark item's keys before the adapter is shown, so the
                // unfiltered rows never appear.
                if(adapter != null)
                    adapter.filter(item.list);

                new Handler(Looper.getMainLooper())
                .post(new Runnable() { public void run() {
                    spinner.setVisibility(View.GONE);
                    // A null adapter, when the fetch failed, empties the list view.
                    arrayAdapter = adapter;
                    listView.setAdapter(arrayAdapter);
                    listView.setTextFilterEnabled(true);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // list is the object the adapter was built on, and filter changes it
                            // in place, so position indexes the rows shown. The service map is
                            // keyed by the row's first two columns joined with ":".
                            String[] service = services == null ? null : services.get(list.get(position)[0]+":"+list.get(position)[1]);
                            // No route list opens when the service is unknown or the rows are
                            // disabled.
                            if(service != null && fm_busroutes == null) {
                                ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(null);
                                getFragmentManager().beginTransaction()
                                .add(R.id.content, BusRoutesFragment.newInstance(lta, service, busStopCode),
                                     "fm_busroutes").addToBackStack(null).commit();
                            }
                        }
                    });

                    // Three outcomes: null means the fetch failed, empty means no buses, and
                    // anything else hides the error view.
                    if(list == null)
                        ((TextView)view.findViewById(R.id.err)).setText("No Est. Available (Error retreving data from LTA)");
                    else
                    if(list.size() == 0)
                        ((TextView)view.findViewById(R.id.err)).setText("Not In Operation");
                    else
                    view.findViewById(R.id.err).setVisibility(View.GONE);
                }});
            }
        }).start();
    }
}
