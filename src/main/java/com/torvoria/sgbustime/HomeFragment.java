/*
 * Home screen listing bookmarked stops, with quick links to other screens, a search box that jumps
 * straight to a stop or service, and drag-to-reorder of bookmarks. onCreateView creates the
 * Bookmark store and wires the quick links, then on a background thread loads stop and service
 * lookup maps plus the bookmark rows, and posts back to the main thread to wire the search box,
 * the list handlers and the empty message. CustomAdapter and DragDropListener share arrayAdapter
 * and dragDropListener: the adapter starts drags from each row's handle and highlights the dragged
 * row, while the listener moves that row as the finger moves and hands the final position to
 * Bookmark on release.
 */
package com.torvoria.sgbustime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;
import java.util.List;

public class HomeFragment extends Fragment
{
    View view;
    /**
     * Static and shared by all instances; set by newInstance.
     */
    private static LTADataMall lta;
    /**
     * Drawer whose checked item is kept in step with the quick links; only newInstance assigns it.
     */
    NavigationView menu;
    ArrayAdapter<String[]> arrayAdapter=null;
    ProgressBar spinner;
    Bookmark bm;
    /**
     * CustomAdapter.getView calls it without a null check, so it has to be assigned before any row
     * is drawn.
     */
    DragDropListener dragDropListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fm_home, container, false);
        // Created before the thread starts, because the background code reads bm.
        bm = new Bookmark(getContext());

        // Needs view already inflated, since it looks up the link views in it.
        displayQuickLinks();
        final ListView listView = view.findViewById(R.id.listview);
        spinner = view.findViewById(R.id.progress);
        spinner.setVisibility(View.VISIBLE);

        new Thread(new Runnable()
        {
            public void run()
            {
                // Both maps are read once and captured by the key listener for Enter lookups.
                final HashMap<String, String[]> busStops = (lta==null) ? null : lta.getBusStopsHashMap();
                final HashMap<String, String[]> busServices = (lta==null) ? null : lta.getBusServicesHashMap();
                final List<String[]> bookmarks = (bm==null)? null : bm.getItemsList();
                // ArrayAdapter's List constructor uses the given list as its backing store, so
                // drag remove/insert calls also reorder bookmarks, keeping bookmarks.get(position)
                // in line with the displayed rows.
                arrayAdapter = (bookmarks==null)? null : new CustomAdapter(view.getContext(), bookmarks);

                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        spinner.setVisibility(View.GONE);

                        final EditText et = view.findViewById(R.id.et);
                        et.setOnKeyListener(new View.OnKeyListener() {
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Acts only on the Enter key's down event; other keys fall through
                                // and return false.
                                if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER )
                                {
                                    // The stop map is keyed by the exact text, the service map by
                                    // the upper-cased text plus ":1"; typing "12e" looks up
                                    // "12E:1".
                                    String[] busStop = (busStops==null)? null : busStops.get(et.getText().toString());
                                    String[] busService = (busServices==null)? null : busServices.get(et.getText().toString().toUpperCase() + ":1");
                                    Fragment fm = null;
                                    String tag = "";

                                    if( busStop != null ) { fm = BusArrivalFragment.newInstance(lta, busStop); tag = "fm_busarrival"; }
                                    // If the text matches both a stop and a service, the service
                                    // wins because it is checked second.
                                    if( busService != null ) { fm = BusRoutesFragment.newInstance(lta, busService, null); tag = "fm_busroutes"; }
                                    if( fm != null )
                                    {
                                        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(null);

                                        // Unlike list taps, search results replace the home
                                        // screen; the back stack entry lets Back restore it.
                                        getFragmentManager().beginTransaction().replace(R.id.content, fm, tag).addToBackStack(null).commit();
                                        return true;
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), "No results found", Toast.LENGTH_SHORT).show();
                                        // Returning false leaves the Enter event unconsumed after
                                        // showing the toast.
                                        return false;
                                    }
                                }
                                return false;
                            }
                        });
                        et.setOnFocusChangeListener(new View.OnFocusChangeListener()
                        {
                            public void onFocusChange(View v, boolean hasFocus)
                            {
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

                                // The arrival screen is added over the list rather than replacing
                                // it.
                                getFragmentManager().beginTransaction().add(R.id.content, BusArrivalFragment.newInstance(lta, bookmarks.get(position)),"fm_busarrival").addToBackStack(null).commit();
                                et.clearFocus();
                            }
                        });

                        // Its onTouch returns false while no drag is active, so normal scrolling
                        // and taps still reach the ListView.
                        dragDropListener = new DragDropListener(listView);
                        listView.setOnTouchListener(dragDropListener);
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                        {
                            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id)
                            {
                                // A long press starts a drag of that bookmark; returning true
                                // marks the long press as handled.
                                dragDropListener.startDrag(bookmarks.get(position));
                                return true;
                            }
                        });

                        // A null or empty bookmark list shows the message; otherwise the message
                        // view is hidden.
                        if( bookmarks == null || bookmarks.size() == 0 ) ((TextView) view.findViewById(R.id.err)).setText("You have no bookmarks added");
                        else  view.findViewById(R.id.err).setVisibility(View.GONE);
                    }
                });
            }
        }).start();

        return view;
    }

    /**
     * lta goes to the shared static field, while the drawer is stored on this instance only.
     */
    public static HomeFragment newInstance(LTADataMall l, NavigationView nav_view) {
        HomeFragment fragment = new HomeFragment();
        lta = l;
        fragment.menu = nav_view;
        return fragment;
    }

    public void displayQuickLinks()
    {
        view.findViewById(R.id.v1).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // replace without addToBackStack, so Back does not return here; the drawer's
                // checked item is updated to match.
                getFragmentManager().beginTransaction().replace(R.id.content, BusStopsFragment.newInstance(lta)).commit();
                menu.setCheckedItem(R.id.i2);
            }
        });
        view.findViewById(R.id.v2).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getFragmentManager().beginTransaction().replace(R.id.content, BusServicesFragment.newInstance(lta)).commit();
                menu.setCheckedItem(R.id.i3);
            }
        });
        view.findViewById(R.id.v3).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                getFragmentManager().beginTransaction().replace(R.id.content, NearbyFragment.newInstance(lta)).commit();
                menu.setCheckedItem(R.id.i4);
            }
        });
    }

    private class CustomAdapter extends ArrayAdapter<String[]>
    {
        private CustomAdapter(Context context, List<String[]> list)
        {
            super(context, R.layout.list_item_home, list);
        }

        /**
         * A new row is inflated on every call and convertView is ignored; tv1 shows entry 0, tv2
         * entry 3 and tv3 entry 1.
         */
        @SuppressLint("ClickableViewAccessibility")
        @NonNull
        public View getView(final int position, View convertView, @NonNull ViewGroup parent)
        {
            View view = View.inflate(getContext(), R.layout.list_item_home, null);

            ((TextView) view.findViewById(R.id.tv1)).setText(getItem(position)[0]);
            ((TextView) view.findViewById(R.id.tv2)).setText(getItem(position)[3]);
            ((TextView) view.findViewById(R.id.tv3)).setText(getItem(position)[1]);
            // Pressing the handle image starts a drag at once, without waiting for a long press.
            view.findViewById(R.id.iv1).setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch( event.getAction() )
                    {
                        case MotionEvent.ACTION_DOWN:
                            dragDropListener.startDrag(getItem(position));
                            return true;
                    }
                    return false;
                }
            });
            // The row whose array equals dragItem (arrays compare by reference) gets the active
            // drag icon and a highlight background.
            if( dragDropListener.getDragItem() != null && dragDropListener.getDragItem().equals(getItem(position)) )
            {
                ((ImageView) view.findViewById(R.id.iv1)).setImageResource(R.drawable.ic_drag_active);
                view.setBackgroundColor(Color.parseColor("#ffd2ff89"));
            }

            return view;
        }
    }


    /**
     * dragPosition stays -1 until the dragged item actually moves, which lets stopDrag skip saving
     * when nothing changed.
     */
    private class DragDropListener implements View.OnTouchListener
    {
        private ListView listView;
        private boolean dragState = false;
        private int dragPosition = -1;
        private String[] dragItem;

        private DragDropListener(ListView l)
        {
            listView = l;
        }

        public boolean onTouch(View v, MotionEvent event)
        {
            // Outside a drag, touches are left to the ListView.
            if( !dragState ) return false;

            switch( event.getAction() )
            {
                case MotionEvent.ACTION_MOVE:
                    // pointToPosition returns -1 (ListView.INVALID_POSITION) when the finger is
                    // not over a row, and then nothing moves.
                    int rowPosition = listView.pointToPosition((int)event.getX(), (int)event.getY());
                    if(rowPosition >= 0)
                    {
                        // The item moves only when the finger reaches a new row; dragging row 0
                        // onto row 2 removes it, shifting the others up, then inserts it at index
                        // 2.
                        if( rowPosition != dragPosition )
                        {
                            dragPosition = rowPosition;
                            arrayAdapter.remove(dragItem);
                            arrayAdapter.insert(dragItem, dragPosition);
                        }
                    }
                    // While dragging, every event is consumed so the list does not scroll or
                    // click.
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // Lifting, cancelling or leaving the touch area ends the drag.
                    stopDrag();
                    break;
            }
            return true;
        }

        public void startDrag(String[] dragItem)
        {
            // Reset so a drag that never moves passes nothing to Bookmark.
            dragPosition = -1;
            dragState = true;
            this.dragItem = dragItem;
            // Redraws the rows so getView can highlight the dragged item.
            arrayAdapter.notifyDataSetChanged();
        }

        public void stopDrag()
        {
            if( dragPosition != -1 ) // Save new position
            {
                // Passes the bookmark's entry 0 and its final index to Bookmark, then calls
                // storeBookmark.
                bm.moveItem(dragItem[0], dragPosition);
                bm.storeBookmark();
            }
            dragPosition = -1;
            dragState = false;
            dragItem = null;
            // Redraws so the highlight and active icon are cleared.
            arrayAdapter.notifyDataSetChanged();
        }

        public String[] getDragItem()
        {
            return dragItem;
        }
    }
}
