/*
 * Edit screen for one bookmark: a name field and a list of bus services with switches, loaded in
 * the background from the static LTADataMall. args[0] is the bookmark key and the stop passed to
 * getBusStopServices; args[1] and args[2] become s1 and s2, and args[2] is also the default name.
 * Save and Delete write through Bookmark, refresh the fragments tagged fm_home and fm_busarrival,
 * then go back. Create it with newInstance, which sets both the "s" arguments onCreateView reads
 * and the lta field displayList uses.
 */
package com.torvoria.sgbustime;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class BookmarkFragment extends Fragment {

    /**
     * Static and set by newInstance, so every instance uses the most recent value; when null, no
     * adapter is built and the list stays empty.
     */
    private static LTADataMall lta = null;
    View view;
    ProgressBar spinner;
    ArrayAdapter<String[]> arrayAdapter = null;
    Bookmark bm;
    /**
     * Working copy from Bookmark.getItem; the switch listeners edit its list, and it reaches the
     * file only when Save calls addItem.
     */
    Bookmark.Item item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fm_bookmark, container, false);
        final String[] args = getArguments().getStringArray("s");
        bm = new Bookmark(getContext());
        item = bm.getItem(args[0]);

        final EditText et = view.findViewById(R.id.et);
        // A saved bookmark keeps its name; a new one, whose sn is null, starts with args[2].
        et.setText(item.sn != null ? item.sn : args[2]);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean flag) {
                if (!flag) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        displayList(args[0]);

        view.findViewById(R.id.v_d).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is written before the other screens are refreshed, so they read the
                // list without this entry; args[2] resets the title and a null list goes to
                // filterList.
                bm.removeItem(args[0]);
                bm.storeBookmark();
                updateParentFragments(args[2], R.drawable.ic_bookmarks_off, null);
                Toast.makeText(getActivity(),"Removed bookmark", Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.v_s).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bm == null)
                    return;
                item.s1 = args[1];
                item.s2 = args[2];
                item.sn = et.getText().toString();
                // Both checks run before addItem, so a blank name or an empty selection stores
                // nothing. The list is null until the services have loaded.
                if (item.sn.trim().length() == 0) {
                    et.startAnimation(shake());
                    Toast.makeText(getActivity(),"Please fill in the bookmark name", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (item.list == null || item.list.size() == 0) {
                    Toast.makeText(getActivity(),"Please select at least one bus service", Toast.LENGTH_SHORT).show();
                    return;
                }
                bm.addItem(args[0], item);
                bm.storeBookmark();
                updateParentFragments(item.sn, R.drawable.ic_bookmarks_on, item.list);
                Toast.makeText(getActivity(),"Saved bookmark", Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    public static BookmarkFragment newInstance(LTADataMall lta0, String[] args) {
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle args0 = new Bundle();
        args0.putStringArray("s", args);
        fragment.setArguments(args0);
        lta = lta0;
        return fragment;
    }

    /**
     * CycleInterpolator(7) turns the 0 to 10 pixel move into seven sine cycles in 500 ms, about 71
     * ms each, so the field swings between -10 and +10 pixels and comes to rest at 0.
     */
    public TranslateAnimation shake() {
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(7));
        return shake;
    }

    /**
     * The home list is refilled from the stored bookmarks. When the arrival fragment exists, its
     * icon is set to resid, but its title s and the filter list change only if the home fragment
     * was also found.
     */
    public void updateParentFragments(String s, int resid, List<String> list) {
        HomeFragment home = (HomeFragment) getFragmentManager().findFragmentByTag("fm_home");
        if (home != null && home.arrayAdapter != null) {
            List<String[]> bookmarks = bm == null ? null : bm.getItemsList();
            if (bookmarks != null) {
                home.arrayAdapter.clear();
                home.arrayAdapter.addAll(bookmarks);
                home.arrayAdapter.notifyDataSetChanged();
            }
        }

        BusArrivalFragment arrival = (BusArrivalFragment) getFragmentManager().findFragmentByTag("fm_busarrival");
        if (arrival != null) {
            ((ImageView) arrival.view.findViewById(R.id.iv5)).setImageResource(resid);
            if (home != null) {
                ((TextView) arrival.view.findViewById(R.id.tv2)).setText(s);
                arrival.filterList(list);
            }
        }
    }

    /**
     * Fetches on a new thread and posts the result to the main looper, because views must be
     * changed there; the spinner stays visible until that post runs.
     */
    private void displayList(final String s) {
        final ListView listview = view.findViewById(R.id.listview);

        spinner = view.findViewById(R.id.progress);
        spinner.setVisibility(View.VISIBLE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String[]> list = lta == null ? null : lta.getBusStopServices(s);

                // Assigned on the worker thread and read later by the posted runnable.
                arrayAdapter = list != null ? new CustomAdapter(view.getContext(), list) : null;

                // A bookmark with no saved list starts with every service selected. Entries take
                // the form bus[0]:bus[3]:bus[2], and getView and its listener must build the same
                // string for the matches to work. The list is handed over on the main thread,
                // where Save and the switches read it.
                final List<String> all = new ArrayList<>();
                if (list != null) {
                    for (String[] bus : list) {
                        all.add(bus[0] + ":" + bus[3] + ":" + bus[2]);
                    }
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (item.list == null)
                            item.list = all;
                        spinner.setVisibility(View.GONE);
                        listview.setAdapter(arrayAdapter);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Each row's array needs at least six strings: [0] fills the first text, [4] and [5] fill From
     * and To, and [0]:[3]:[2] is the key matched against item.list.
     */
    private class CustomAdapter extends ArrayAdapter<String[]> {

        private CustomAdapter(Context context, List<String[]> list) {
            super(context, R.layout.list_item_bookmark, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on each call, so each row gets its own switch and listener.
            View v = View.inflate(getContext(), R.layout.list_item_bookmark, null);

            ((TextView)v.findViewById(R.id.tv1)).setText(getItem(position)[0]);
            ((TextView)v.findViewById(R.id.tv2)).setText("From: " + getItem(position)[4]);
            ((TextView)v.findViewById(R.id.tv3)).setText("To: " + getItem(position)[5]);

            Switch serviceSwitch = v.findViewById(R.id.sw);
            boolean found = (item.list.indexOf(getItem(position)[0] + ":" + getItem(position)[3] + ":" + getItem(position)[2]) >= 0);
            // The state is set before the listener is attached, so restoring it does not add or
            // remove an entry.
            serviceSwitch.setChecked(found);
            serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switching on appends the key, and switching off removes its first
                    // occurrence; the change stays in item.list until Save.
                    if (isChecked) {
                        item.list.add(getItem(position)[0] + ":" + getItem(position)[3] + ":" + getItem(position)[2]);
                    } else {
                        item.list.remove(getItem(position)[0] + ":" + getItem(position)[3] + ":" + getItem(position)[2]);
                    }
                }
            });

            return(v);
        }
    }
}
