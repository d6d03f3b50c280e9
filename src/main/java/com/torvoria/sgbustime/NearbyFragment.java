/*
 * Shows bus stops near the device's last known position in a list sorted by distance. onCreateView
 * shows the list only if fine location is already granted. Otherwise it shows an error and asks
 * for permission, and onRequestPermissionsResult later calls displayList on a grant. displayList
 * reads the position on the main thread, then fetches and sorts the stops through the static lta
 * on a worker thread. It posts back to the main looper to fill the list and wire taps. A tap adds
 * a BusArrivalFragment above this one on the back stack. The view, spinner and adapter fields are
 * shared between those threads and callbacks.
 */
package com.torvoria.sgbustime;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bus stops within 1 km of the device's last known position, nearest first. Tapping a row opens
 * arrivals for that stop on top of this list.
 */
public class NearbyFragment extends Fragment {
    /**
     * Root inflated in onCreateView. showError, displayList and its worker thread all read it, and
     * the worker takes the adapter's context from it.
     */
    View view;
    /**
     * Static, so each call to newInstance overwrites it for every NearbyFragment. When it is null,
     * the worker gets no stops and the list is given a null adapter.
     */
    private static LTADataMall lta;
    /**
     * Written on the worker thread and read in the runnable it posts to the main looper. Null when
     * no stops came back.
     */
    ArrayAdapter<String[]> arrayAdapter = null;
    ProgressBar spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fm_nearby, container, false);
        spinner = view.findViewById(R.id.progress);
        // With permission already held, loading starts at once; otherwise the error text stays
        // until a grant arrives.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            displayList();
        }
        else {
            showError("Location permission is needed to find nearby bus stops");
            // Request code 1 is not checked in onRequestPermissionsResult, and the answer arrives
            // there asynchronously.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is read, which is fine location because it is asked first. An
        // empty array, as on a cancelled request, or a denial leaves the error text in place.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) displayList();
    }

    /**
     * No arguments bundle is set; the data source is passed only through the static field.
     */
    public static NearbyFragment newInstance(LTADataMall l) {
        NearbyFragment fragment = new NearbyFragment();
        lta = l;
        return fragment;
    }

    private void showError(String s) {
        // Only the text is set. The err view's visibility is left as it is, and displayList hides
        // it only after a position is found.
        spinner.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.err)).setText(s);
    }

    private void displayList() {
        final ListView listView = view.findViewById(R.id.listview);
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first and network is the fallback. If both return null, the method stops
        // before any thread starts.
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc == null) {
            showError("Unable to get your current location");
            return;
        }
        // Copied into finals so the worker's runnable can capture them.
        final double lat = loc.getLatitude(), lng = loc.getLongitude();
        spinner.setVisibility(View.VISIBLE);
        view.findViewById(R.id.err).setVisibility(View.GONE);

        // The stop lookup runs off the main thread, so the UI changes below have to be posted
        // back.
        new Thread(new Runnable() {
            public void run() {
                final List<String[]> stops = (lta == null) ? null : lta.getBusStops(lat, lng);
                if (stops != null) {
                    // Field [5] is the distance in km.
                    Collections.sort(stops, new Comparator<String[]>() {
                        public int compare(String[] a, String[] b) {
                            // Ascending by parsed distance. For example, stops at 0.42 and 0.17 km
                            // end up ordered 0.17, then 0.42.
                            return Double.compare(Double.parseDouble(a[5]), Double.parseDouble(b[5]));
                        }
                    });
                }
                // Built on the worker with the list it sorted in place, so adapter positions match
                // indexes into stops.
                arrayAdapter = (stops == null) ? null : new CustomAdapter(view.getContext(), stops);

                // ListView and spinner changes have to run on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        spinner.setVisibility(View.GONE);
                        // A null adapter leaves the list empty, with the spinner already hidden.
                        listView.setAdapter(arrayAdapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                                ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(null);
                                // Passing null restores the theme's up arrow, and MainActivity's
                                // back stack listener puts the menu icon back once the stack
                                // empties. The fragment is added rather than replaced, so this
                                // list stays beneath and reappears on back.
                                getFragmentManager().beginTransaction().add(R.id.content, BusArrivalFragment.newInstance(lta, stops.get(position)), "fm_busarrival").addToBackStack(null).commit();
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Each getView call inflates a fresh row and ignores convertView. Field 5 gets " km" appended,
     * so 0.99 shows as "0.99 km".
     */
    private class CustomAdapter extends ArrayAdapter<String[]> {
        private CustomAdapter(Context context, List<String[]> list) {
            super(context, R.layout.list_item_nearby, list);
        }

        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = View.inflate(getContext(), R.layout.list_item_nearby, null);
            ((TextView) view.findViewById(R.id.tv1)).setText(getItem(position)[0]);
            ((TextView) view.findViewById(R.id.tv2)).setText(getItem(position)[2]);
            ((TextView) view.findViewById(R.id.tv3)).setText(getItem(position)[1]);
            ((TextView) view.findViewById(R.id.tv4)).setText(getItem(position)[5] + " km");
            return view;
        }
    }
}
