/*
 * Builds the side-menu list and a notice-count badge. onAttach keeps the host activity as the
 * callback target only if it implements NavigationDrawerCallbacks, and onDetach drops it.
 * onViewCreated fills the list from ENUMLeftMenu.values(), so a row position equals that
 * constant's ordinal. A tap forwards that position with the label. The badge is filled once when
 * the view is created and again whenever the host calls exeUpdateNoticeCount.
 */
package com.teltatra.incheonjavataxi.fra;

import android.content.Context;
import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.teltatra.incheonjavataxi.R;
import com.teltatra.incheonjavataxi.item.ENUMLeftMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Left side menu of MainActivity: the ENUMLeftMenu items and the number of stored notices
 * (0xB9). A tapped item goes to the activity's NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the side menu.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * position is the list row index, which matches the ENUMLeftMenu ordinal; for example, 5
         * is NOTICE. item is that constant's label.
         */
        void onNavigationDrawerItemSelected(int position, String item);
        DrawerLayout GetDrawerLayout(int gravity);
    }

    /**
     * This is null when the host does not implement the interface or after onDetach. Taps are then
     * only logged.
     */
    private NavigationDrawerCallbacks mCallbacks;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface gets no error here; its menu taps are
        // silently dropped.
        if (context instanceof NavigationDrawerCallbacks) {
            mCallbacks = (NavigationDrawerCallbacks) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<String> items = new ArrayList<>();
        // values() returns constants in declaration order, so reordering ENUMLeftMenu reorders the
        // rows and changes what each position means.
        for (ENUMLeftMenu menu : ENUMLeftMenu.values()) {
            items.add(menu.getItem());
        }
        ListView listView = view.findViewById(R.id.listNavigationMenu);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The framework row takes the theme's text colour; the panel has its own.
                TextView row = (TextView) super.getView(position, convertView, parent);
                // The two-argument getColor with a null theme resolves the plain colour resource.
                // This overload needs API level 23 or later.
                row.setTextColor(getResources().getColor(R.color.screens_drawer_text, null));
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter holds the labels as Strings, so this cast returns the same text
                // shown in the row.
                String item = (String) parent.getItemAtPosition(position);
                Log.log(getClass(), "menu " + position + " " + item);
                if (mCallbacks != null) {
                    mCallbacks.onNavigationDrawerItemSelected(position, item);
                }
            }
        });
        exeUpdateNoticeCount();
    }

    /**
     * Shows the number of stored notices in the badge; hidden when there are none.
     */
    public void exeUpdateNoticeCount() {
        // This is a no-op before the view exists or after it is destroyed. onViewCreated calls it
        // once the view is ready, so the first display is still correct.
        if (getView() == null) return;
        TextView badge = getView().findViewById(R.id.textNoticeCount);
        // The notice list is queried in full on every call and only its size is kept.
        int count = FragmentMsgList.queryNotices(getActivity()).size();
        badge.setText(String.valueOf(count));
        // For example, a count of 3 shows "3". A count of 0 shows "0" but INVISIBLE hides it while
        // keeping its place in the layout.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
