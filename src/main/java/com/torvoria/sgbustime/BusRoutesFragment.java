/*
 * Shows the stops along one bus service in one direction, with an optional current stop
 * highlighted. Arguments carry the service array ([0] number, [3] direction, [4] and [5] the end
 * points) and the current stop code. onCreateView looks up the same service in the other
 * direction; when that exists, the iv4 icon flips the static swap flag and reloads. displayList
 * fetches the stops on a background thread and posts an adapter to the main thread, which scrolls
 * to the current stop. A row tap pushes a BusArrivalFragment for that stop.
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

import java.util.HashMap;
import java.util.List;

public class BusRoutesFragment extends Fragment {

    /**
     * Static, replaced by every newInstance call.
     */
    private static LTADataMall lta = null;
    /**
     * Static, and reset in every onCreateView. When true, the list shows reverse (the opposite
     * direction) instead of service.
     */
    private static boolean swap = false;
    View view;
    ArrayAdapter<String[]> arrayAdapter = null;
    String currBusStopCode = null;
    /**
     * Written by the adapter while rows are drawn, and reset to -1 each time a new adapter is
     * built.
     */
    int posCurrBusStop = -1;
    ProgressBar spinner;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fm_busroutes, container, false);

        // The map is keyed as "number:direction". For service {"10",...,"1",...} the reverse
        // lookup below uses "10:2"; any direction other than "1" looks up ":1".
        HashMap<String,String[]> services = lta == null ? null : lta.getBusServicesHashMap();

        currBusStopCode = getArguments().getString("s");
        final String[] service = getArguments().getStringArray("ss");
        // Reset so each new screen starts in the direction it was given.
        swap = false;

        // same service in the opposite direction, if any
        final String[] reverse = services == null ? null : services.get(service[0]+":"+(service[3].compareTo("1") == 0 ? "2" : "1"));

        ((TextView)view.findViewById(R.id.tv1)).setText(service[0]);
        ((TextView)view.findViewById(R.id.tv2)).setText("From: "+service[4]);
        ((TextView)view.findViewById(R.id.tv3)).setText("To: "+service[5]);

        displayList(service[0], service[3]);

        // Without a reverse route, iv4 keeps its layout image and has no click handler.
        if(reverse != null) {
            ((ImageView)view.findViewById(R.id.iv4)).setImageResource(R.drawable.ic_swap);

            view.findViewById(R.id.iv4).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    swap = !swap;
                    ((TextView)view.findViewById(R.id.tv2)).setText("From: "+(swap ? reverse[4] : service[4]));
                    ((TextView)view.findViewById(R.id.tv3)).setText("To: "+(swap ? reverse[5] : service[5]));
                    // Each tap flips the direction and reloads the route with a new adapter.
                    displayList(swap ? reverse[0] : service[0], swap ? reverse[3] : service[3]);
                }
            });
        }

        return view;
    }

    /**
     * s may be null, as when opened from the services list; then no row is highlighted or scrolled
     * to.
     */
    public static BusRoutesFragment newInstance(LTADataMall l, String[] service, String s) {
        BusRoutesFragment fragment = new BusRoutesFragment();
        Bundle args = new Bundle();
        args.putStringArray("ss", service);
        args.putString("s", s);
        fragment.setArguments(args);
        lta = l;
        return fragment;
    }

    private class CustomAdapter extends ArrayAdapter<String[]> {

        private CustomAdapter(Context context, List<String[]> resource) {
            super(context, R.layout.list_item_busroutes, resource);
            // Prevents the highlight index from a previous direction carrying over to the new
            // rows.
            posCurrBusStop = -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view =  View.inflate(getContext(), R.layout.list_item_busroutes, null);

            // The index is set only once the matching row is drawn. Rows drawn earlier see -1 and
            // use the plain icon, and from then on rows at or after the current stop use the blue
            // icons.
            if(currBusStopCode != null)
                if(getItem(position)[0].compareTo(currBusStopCode) == 0) posCurrBusStop = position;

            // First and last rows get the origin icon and the others get a down arrow, each plain
            // before the current stop and blue from it onward.
            if(position == 0 || position == getCount() - 1)
                ((ImageView)view.findViewById(R.id.iv1)).setImageResource(
                    (posCurrBusStop == -1 || position < posCurrBusStop) ? R.drawable.ic_origin : R.drawable.ic_origin_blue);
            else
                ((ImageView)view.findViewById(R.id.iv1)).setImageResource(
                (posCurrBusStop == -1 || position < posCurrBusStop) ? R.drawable.ic_arrow_circle_down : R.drawable.ic_arrow_circle_down_blue);

            ((TextView)view.findViewById(R.id.tv2)).setText(getItem(position)[0]);
            ((TextView)view.findViewById(R.id.tv3)).setText(getItem(position)[2]);
            ((TextView)view.findViewById(R.id.tv4)).setText(getItem(position)[1]);

            return view;
        }
    }

    private void displayList(final String serviceNo, final String direction) {
        final ListView listView = view.findViewById(R.id.listview);
        spinner = view.findViewById(R.id.progress);
        spinner.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {
                // A null lta or a failed fetch gives null, which leaves the list empty.
                final List<String[]> list = lta == null ? null : lta.getBusRoutes(serviceNo, direction);

                // Kept in arrayAdapter only on the main thread, so a second load running at the
                // same time cannot swap it for its own.
                final CustomAdapter adapter = list != null ? new CustomAdapter(view.getContext(), list) : null;

                new Handler(Looper.getMainLooper())
                .post(new Runnable() { public void run() {
                    spinner.setVisibility(View.GONE);
                    arrayAdapter = adapter;
                    listView.setAdapter(arrayAdapter);
                    listView.setTextFilterEnabled(true);

                    // Posted so the scroll runs after the list has taken the new adapter. It puts
                    // the first row whose code matches the current stop at the top.
                    listView.post(new Runnable() {
                            public void run() {
                                if(list == null || currBusStopCode == null) return;
                                for(int i = 0; i < list.size(); i++) {
                                    if(list.get(i)[0].compareTo(currBusStopCode) == 0) {
                                        listView.setSelectionFromTop(i, 0);
                                        break;
                                    }
                                }
                            }
                    });

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(null);
                        // The row array becomes BusArrivalFragment's s, so column 0 must be the
                        // stop code, column 1 its second label and column 2 its name.
                        getFragmentManager().beginTransaction()
                            .add(R.id.content, BusArrivalFragment.newInstance(lta, list.get(position)),
                                 "fm_busarrival").addToBackStack(null).commit();
                        }
                    });
                }});
            }
        }).start();
    }
}
