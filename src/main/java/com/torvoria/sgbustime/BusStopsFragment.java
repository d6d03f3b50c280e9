/*
 * Shows a searchable list of bus stops and opens an arrival screen for the tapped stop.
 * onCreateView inflates the layout and calls displayList, which asks the LTADataMall for stop rows
 * on a background thread, builds the adapter there, then posts to the main looper to hide the
 * spinner, wire the search box and attach the adapter and click handler. Each row is a String
 * array, and the adapter's filter matches typed text case-insensitively against the row's first
 * three entries. The LTADataMall comes from newInstance through a static field; while it is null
 * the list stays empty.
 */
package com.torvoria.sgbustime;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class BusStopsFragment extends Fragment {
    View view;
    /**
     * Static, so every instance shares it and each newInstance call overwrites it; it is not kept
     * in the fragment's arguments Bundle.
     */
    private static LTADataMall lta;
    /**
     * Written on the background thread and read on the main thread after the post; it stays null
     * when no stop rows are available.
     */
    ArrayAdapter<String[]> arrayAdapter=null;
    ProgressBar spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fm_busstops, container, false);
        displayList();
        return view;
    }

    /**
     * Only the static lta is set; nothing is stored on the returned fragment itself.
     */
    public static BusStopsFragment newInstance(LTADataMall l) {
        BusStopsFragment fragment = new BusStopsFragment();
        lta = l;
        return fragment;
    }

    // Display list of bus stops and enable filter
    private void displayList()
    {
        final ListView listView = view.findViewById(R.id.listview);
        spinner = view.findViewById(R.id.progress);
        spinner.setVisibility(View.VISIBLE);

        // getBusStops runs off the main thread; all view changes happen inside the Runnable posted
        // below.
        new Thread(new Runnable()
        {
            public void run()
            {
                // If lta is null or returns no list, the adapter stays null and the ListView is
                // given a null adapter, so it shows nothing.
                final List<String[]> stops = (lta==null)? null : lta.getBusStops();
                arrayAdapter = (stops==null)? null : new CustomAdapter(view.getContext(), stops);

                // Views may only be touched on the UI thread, so the rest of the setup is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        spinner.setVisibility(View.GONE);

                        final EditText et = view.findViewById(R.id.et);
                        et.addTextChangedListener(new TextWatcher()
                        {
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each keystroke restarts filtering; Filter runs performFiltering
                                // on a worker thread and publishResults on the UI thread.
                                if( arrayAdapter != null ) arrayAdapter.getFilter().filter(s.toString());
                            }
                            public void afterTextChanged(Editable s) {}
                        });
                        et.setOnFocusChangeListener(new View.OnFocusChangeListener()
                        {
                            public void onFocusChange(View v, boolean hasFocus)
                            {
                                // Hides the soft keyboard whenever the search box loses focus,
                                // including the clearFocus call made after a row is tapped.
                                if( !hasFocus )
                                {
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                                }
                            }
                        });

                        listView.setAdapter(arrayAdapter);
                        listView.setTextFilterEnabled(true);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                                ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(null);

                                // add (not replace) keeps this list under the arrival screen, and
                                // addToBackStack lets Back remove it; the row passed is taken from
                                // stops at the clicked position.
                                getFragmentManager().beginTransaction().add(R.id.content, BusArrivalFragment.newInstance(lta, stops.get(position)),"fm_busarrival").addToBackStack(null).commit();
                                et.clearFocus();
                            }
                        });
                    }
                });
            }
        }).start();
    }


    /**
     * Keeps its own copy of all rows in list, so each filter pass starts from the full set even
     * after publishResults has cleared and refilled the adapter.
     */
    private class CustomAdapter extends ArrayAdapter<String[]>
    {
        private List<String[]> list = new ArrayList<>();
        private CustomFilter filter;

        private CustomAdapter(Context context, List<String[]> list)
        {
            super( context, R.layout.list_item_busstops, list );
            if( list != null ) this.list.addAll(list);
        }

        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent)
        {
            // A fresh row is inflated on every call and convertView is ignored; tv1 shows entry 0,
            // tv2 entry 2 and tv3 entry 1.
            View view = View.inflate(getContext(), R.layout.list_item_busstops, null);
            ((TextView) view.findViewById(R.id.tv1)).setText(getItem(position)[0]);
            ((TextView) view.findViewById(R.id.tv2)).setText(getItem(position)[2]);
            ((TextView) view.findViewById(R.id.tv3)).setText(getItem(position)[1]);
            return view;
        }

        public Filter getFilter()
        {
            // Created lazily once and reused for every query.
            if(filter == null) filter = new CustomFilter();
            return filter;
        }

        private class CustomFilter extends Filter
        {
            protected Filter.FilterResults performFiltering(CharSequence searchStr)
            {
                FilterResults results = new FilterResults();
                // A null or empty query returns the whole copied list, restoring every row.
                if( searchStr == null || searchStr.length() <= 0 )
                {
                    results.count = list.size();
                    results.values = list;
                }
                else
                {
                    ArrayList<String[]> filterList = new ArrayList<>();
                    for( int i = 0; i < list.size(); ++i )
                    {
                        // A row matches when entry 0, 1 or 2 contains the query ignoring case; for
                        // example the query "ab" matches a row whose entry 1 is "XABY".
                        boolean found = list.get(i)[0].toLowerCase().contains(searchStr.toString().toLowerCase());
                        found = found || list.get(i)[1].toLowerCase().contains(searchStr.toString().toLowerCase());
                        found = found || list.get(i)[2].toLowerCase().contains(searchStr.toString().toLowerCase());
                        if( found )  filterList.add(list.get(i));
                    }

                    results.count = filterList.size();
                    results.values = filterList;
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, Filter.FilterResults results)
            {
                // Replaces the adapter's contents with the filtered rows, then redraws the list.
                clear();
                addAll((List<String[]>) results.values);
                notifyDataSetChanged();
            }
        }
    }
}
