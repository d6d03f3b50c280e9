/*
 * Lists every bus service and narrows the list as the user types in a search box. displayList
 * fetches the services on a background thread, then on the main thread wires text changes to the
 * adapter's filter, hides the keyboard when the box loses focus and attaches the adapter.
 * CustomFilter keeps rows whose number, origin or destination contains the typed text, always
 * checking against a full copy of the rows. Tapping a row pushes a BusRoutesFragment for that
 * service with no current stop.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class BusServicesFragment extends Fragment {

    /**
     * Static, set only through newInstance; the fragment has no arguments.
     */
    private static LTADataMall lta = null;
    View view;
    ArrayAdapter<String[]> arrayAdapter = null;
    ProgressBar spinner;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fm_busservices, container, false);
        displayList();
        return view;
    }

    public static BusServicesFragment newInstance(LTADataMall l) {
        BusServicesFragment fragment = new BusServicesFragment();
        lta = l;
        return fragment;
    }

    private class CustomAdapter extends ArrayAdapter<String[]> {

        /**
         * Full set of rows. The adapter's own list is cleared on each filter pass, so matching
         * runs against this copy and deleting characters widens the result again.
         */
        private List <String[]> list = new ArrayList<String[]>();

        private CustomAdapter(Context context, List<String[]> resource) {
            super(context, R.layout.list_item_busservices, resource);
            if(resource != null) list.addAll(resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view =  View.inflate(getContext(), R.layout.list_item_busservices, null);

            ((TextView)view.findViewById(R.id.tv1)).setText(getItem(position)[0]);
            ((TextView)view.findViewById(R.id.tv2)).setText(getItem(position)[4]);
            ((TextView)view.findViewById(R.id.tv3)).setText(getItem(position)[5]);
            return view;
        }

        private CustomFilter filter;

        @Override
        public Filter getFilter() {
            // Created on first use and then reused for this adapter.
            if(filter == null) filter = new CustomFilter();
            return filter;
        }

        private class CustomFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
                // A null or empty constraint restores every row. Otherwise both sides are
                // lowercased, so "ab" matches "ABC" in any of columns 0, 4 or 5.
                if(constraint != null && constraint.length() > 0) {
                    ArrayList <String[]> tempList=new ArrayList<String[]>();

                    // match service number, origin or destination, ignoring case
                    for(int i = 0; i < list.size(); i++) {
                        boolean f = (list.get(i)[0].toLowerCase()).contains(constraint.toString().toLowerCase());
                        f = f || (list.get(i)[4].toLowerCase()).contains(constraint.toString().toLowerCase());
                        f = f || (list.get(i)[5].toLowerCase()).contains(constraint.toString().toLowerCase());
                        if(f) tempList.add(list.get(i));
                    }
                    filterResults.count = tempList.size();
                    filterResults.values = tempList;
                }
                else {
                    filterResults.count = list.size();
                    filterResults.values = list;
                }
            return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Clears the list the adapter was built on and refills it with the matches, so
                // that list always holds the rows shown.
                clear();
                addAll((List) filterResults.values);
                notifyDataSetChanged();
            }
        }
    }

    private void displayList() {
        final ListView listView = view.findViewById(R.id.listview);
        spinner = view.findViewById(R.id.progress);
        spinner.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {
                final List<String[]> list = lta == null ? null : lta.getBusServices();

                // Null when the fetch failed; the text watcher then ignores typing and the list
                // stays empty.
                if (list != null) arrayAdapter = new CustomAdapter(view.getContext(), list);
                else arrayAdapter = null;

                new Handler(Looper.getMainLooper())
                .post(new Runnable() { public void run() {
                    spinner.setVisibility(View.GONE);

                    final EditText et = view.findViewById(R.id.et);
                    et.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Guards against typing when no adapter was built.
                            if(arrayAdapter == null) return;
                            arrayAdapter.getFilter().filter(s.toString());
                        }
                        @Override
                        public void afterTextChanged(Editable s) {}
                    });

                    view.findViewById(R.id.et).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus) {
                            // Hides the soft keyboard whenever the search box loses focus.
                            InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        }
                    });

                    listView.setAdapter(arrayAdapter);
                    listView.setTextFilterEnabled(true);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                      ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(null);
                      // list is the object the adapter was built on, and publishResults changes it
                      // in place, so position picks the filtered row shown.
                      getFragmentManager().beginTransaction()
                      .add(R.id.content, BusRoutesFragment.newInstance(lta, list.get(position), null),
                           "fm_busroutes").addToBackStack(null).commit();
                      // Dropping focus runs the listener above, which hides the keyboard.
                      et.clearFocus();
                    }});
                }});
            }
        }).start();
    }
}
