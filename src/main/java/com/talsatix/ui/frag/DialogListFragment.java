/*
 * A dialog fragment that shows a list of string labels and closes after any item is tapped.
 * onCreateView inflates either the default dialog_list layout or the layout in layoutResId and
 * finds the list view. onActivityCreated then binds labels through a plain ArrayAdapter. Both
 * methods read the protected fields, so labels and layoutResId must be set before the dialog's
 * view is created.
 */
package com.talsatix.ui.frag;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talsatix.R;
import com.talsatix.ui.listeners.ListenerMarker;

import java.util.HashMap;

public class DialogListFragment extends DialogFragment
{

    protected String[] labels;
    protected HashMap<Long, String> items;
    protected ListenerMarker callback;
    protected int layoutResId;

    private int mode;

    protected ListView listView;

    private static final class Mode
    {
        /**
         * MODE_SINGLE and MODE_MULTI are the values the click handler compares mode against.
         */
        public static final int MODE_SINGLE=1;

        public static final int MODE_MULTI=2;

        private static final int[] MODES = {MODE_SINGLE, MODE_MULTI};

        protected Mode() { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = null;

        // Zero means no custom layout was set, since an int field defaults to 0. A custom layout
        // must still contain a ListView with the id dialogListView, or listView ends up null.
        if (layoutResId == 0)
        rootView = inflater.inflate(R.layout.dialog_list, container, false);
        else
        rootView = inflater.inflate(layoutResId, container, false);

        listView = (ListView) rootView.findViewById(R.id.dialogListView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Each string in labels becomes one simple_list_item_1 row, in array order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id)
            {
                if (mode == Mode.MODE_MULTI) {
                    ListenerMarker listener = callback;
                    String[] selection = labels;
                } else {
                    ListenerMarker listener = callback;
                    items.values().toArray()[position].toString();
                    ((Long) items.keySet().toArray()[position]).longValue();
                }

                // The dialog is dismissed after every tap, whichever branch ran above.
                DialogListFragment.this.dismiss();
            }

        });

    }
}
