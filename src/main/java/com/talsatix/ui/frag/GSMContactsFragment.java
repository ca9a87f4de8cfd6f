/*
 * Shows contact suggestions in a RecyclerView and switches among mutually exclusive states:
 * progress wheel, list, nothing, or an empty message whose text subclasses supply through
 * getEmptyMessageRes. onCreateView binds the views and creates an empty adapter with this fragment
 * as the click listener. The state methods and the package-level runnables can only be used after
 * it has run. showEmptyState posts itself to the UI thread; the other state methods expect to be
 * on it already.
 */
package com.talsatix.ui.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.ui.SuggestionsAdapter;

import java.util.ArrayList;

/**
 * Base fragment showing a list of GSM contacts, with a progress wheel and an empty text view.
 */
public abstract class GSMContactsFragment extends Fragment implements SuggestionsAdapter.SuggestionClickListener
{
    RecyclerView recyclerView;
    TextView emptyText;

    View progressWheel;

    protected SuggestionsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gsmcontacts_fragment, container, false);

        progressWheel = view.findViewById(R.id.progress_wheel);
        emptyText = (TextView) view.findViewById(R.id.empty_gsmcontact_list_text);
        recyclerView = (RecyclerView) view.findViewById(R.id.gsmcontact_recycler_view);

        // The adapter starts empty; the field is protected so subclasses can reach it.
        adapter = new SuggestionsAdapter(new ArrayList<>(), this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        return view;
    }

    final protected void showEmptyState(){
        // Posted to the UI thread so it can be called from a background thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressWheel.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                // getEmptyMessageRes returns a string resource id, which the TextView resource
                // overload resolves.
                emptyText.setText(getEmptyMessageRes());
            }
        });
    }


    /** The progress wheel alone (ShowProgressRunnable). Called on the UI thread. */
    final protected void showLoadingState() {
        setStateVisibility(View.VISIBLE, View.GONE);
    }

    /** The list alone (ShowRecyclerRunnable). Called on the UI thread. */
    final protected void showListState() {
        setStateVisibility(View.GONE, View.VISIBLE);
    }

    /** Nothing shown while the failure dialog is up (HideAllRunnable). Called on the UI thread. */
    final protected void showErrorState() {
        setStateVisibility(View.GONE, View.GONE);
    }

    /**
     * Hides the empty text in every other state, so only showEmptyState can reveal it.
     */
    private void setStateVisibility(int progress, int list) {
        progressWheel.setVisibility(progress);
        recyclerView.setVisibility(list);
        emptyText.setVisibility(View.GONE);
    }

    abstract protected int getEmptyMessageRes();

}
