/*
 * Hosts an ExpandableListView inside a fragment, building by default a frame that stacks a hidden
 * progress container over a list container, which holds an empty-text view and the list.
 * ensureList lazily binds the fields to views it finds by id in getView(). It is reached from
 * onViewCreated, getListView, getListViewOrThrow and setListShown. setListAdapter stores the
 * adapter even before the view exists, and ensureList replays it later; with no adapter yet,
 * ensureList shows the progress container instead of the list. onDestroyView drops every view
 * reference and the pending focus post, so the next view creation binds afresh.
 */
package com.talsatix.ui.frag;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talsatix.log.LogManager;

/**
 * The child-click, group-collapse and group-expand callbacks are empty, and child clicks return
 * false. This code never registers them on the list.
 */
public class ExpandableListFragment extends Fragment implements View.OnCreateContextMenuListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener
{
    /**
     * Null until ensureList binds it and again after onDestroyView; being public, it can be read
     * directly without forcing ensureList.
     */
    @Nullable
    public ExpandableListView listView;

    @Nullable
    TextView emptyTextView;

    @Nullable
    View emptyView;

    @Nullable
    ExpandableListAdapter adapter;

    /**
     * True while the list container rather than the progress container is visible; setListShown
     * returns early when asked for the state already recorded here.
     */
    boolean listShown;

    @Nullable
    View progressContainer;

    @Nullable
    View listContainer;

    /**
     * Applied to emptyTextView by ensureList only when it is non-null and no android.R.id.empty
     * lookup was needed.
     */
    CharSequence emptyText;
    /**
     * Used only to post focusRunnable and to cancel that post in onDestroyView.
     */
    private final Handler handler = new Handler();

    /**
     * Posted at the end of ensureList so the list offers itself for focus on a later turn of the
     * message queue rather than during binding; it dereferences listView, hence the removal in
     * onDestroyView.
     */
    private final Runnable focusRunnable = new Runnable() {
        @Override
        public final void run()
        {
            ExpandableListFragment.this.listView.focusableViewAvailable(ExpandableListFragment.this.listView);
        }
    };

    /**
     * Installed on the list by ensureList; its handler calls the empty doNothing, so item clicks
     * have no effect here.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            ExpandableListFragment.doNothing();
        }
    };

    boolean focusRequested = false;

    public static void doNothing(){}

    /**
     * Builds the hierarchy in code with no layout file; the ids set here are the ones ensureList
     * searches for, so an override must supply views with the same ids and an ExpandableListView
     * with android.R.id.list, or ensureList throws.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity act = getActivity();

        FrameLayout topFrame = new FrameLayout(act);

        LinearLayout progFrame = new LinearLayout(act);
        // Starts GONE; ensureList switches to it through setListShown(false, false) when no
        // adapter is set yet.
        progFrame.setId(16711682);
        progFrame.setOrientation(LinearLayout.VERTICAL);
        progFrame.setVisibility(View.GONE);
        progFrame.setGravity(Gravity.CENTER);

        ProgressBar progress = new ProgressBar(act, null, android.R.attr.progressBarStyleLarge);
        progFrame.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        topFrame.addView(progFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout listFrame = new FrameLayout(act);
        listFrame.setId(16711683);

        // Empty-state text view; ensureList hides it at first and only makes it the list's empty
        // view when emptyText is set.
        TextView tv = new TextView(getActivity());
        tv.setId(16711681);
        tv.setGravity(Gravity.CENTER);
        listFrame.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ExpandableListView lv = new ExpandableListView(getActivity());
        // ensureList requires this exact id and an ExpandableListView type.
        lv.setId(android.R.id.list);
        lv.setDrawSelectorOnTop(false);
        listFrame.addView(lv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        topFrame.addView(listFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        topFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return topFrame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Binding here makes the fields ready as soon as the view exists, before any caller asks
        // for the list.
        ensureList();
    }

    @Override
    public void onDestroyView()
    {
        // Cancel the focus post first, since it would otherwise run against the listView nulled
        // just below.
        this.handler.removeCallbacks(this.focusRunnable);
        this.listView = null;
        this.listShown = false;
        this.listContainer = null;
        this.progressContainer = null;
        this.emptyView = null;
        this.emptyTextView = null;
        super.onDestroyView();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition)
    {
    }

    @Override
    public void onGroupExpand(int groupPosition)
    {
    }

    /**
     * Keeps the adapter even with no view yet, in which case ensureList applies it later. The list
     * is revealed only when the first adapter arrives while the list is hidden; replacing adapter
     * A with B leaves visibility alone because hadAdapter is true.
     */
    public final void setListAdapter(ExpandableListAdapter adapter)
    {
        boolean hadAdapter = this.adapter != null;

        this.adapter = adapter;

        if (this.listView != null)
        {
            this.listView.setAdapter(adapter);

            if ((!this.listShown) && (!hadAdapter))
            {
                // A null window token means the view is not attached, so the list appears without
                // a fade.
                boolean isWindowFine = (getView() != null) && (getView().getWindowToken() != null);

                setListShown(true, isWindowFine);
            }
        }
    }

    /**
     * Forces binding, so calling it before a content view exists makes ensureList throw
     * IllegalStateException.
     */
    @Nullable
    public final ExpandableListView getListView()
    {
        ensureList();

        return this.listView;
    }

    /**
     * Swaps visibility between the progress and list containers. With animate it cross-fades them;
     * without it, it clears any running animation so a half-finished fade cannot leave a view
     * partly transparent.
     */
    private void setListShown(boolean shown, boolean animate)
    {
        ensureList();

        if (this.progressContainer == null)
        {
            LogManager.logger.error("Can't be used with a custom content view mProgressContainer == null");
            return;
        }

        if (this.listShown == shown)
        {
            return;
        }

        listShown = shown;

        if (shown)
        {
            if (animate)
            {
                this.progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                this.listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            else
            {
                this.progressContainer.clearAnimation();
                this.listContainer.clearAnimation();
            }
            this.progressContainer.setVisibility(View.GONE);
            this.listContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            if (animate)
            {
                this.progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                this.listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            else
            {
                this.progressContainer.clearAnimation();
                this.listContainer.clearAnimation();
            }
            this.progressContainer.setVisibility(View.VISIBLE);
            this.listContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns at once when listView is already set, which also stops the call chain
     * setListAdapter, setListShown, ensureList from binding again.
     */
    private void ensureList()
    {
        if (this.listView != null)
        {
            return;
        }
        View root = getView();
        if (root == null)
        {
            throw new IllegalStateException("Content view not yet created");
        }
        // A root that is itself the list skips the container and empty-view lookups, so
        // listContainer and both empty views stay null.
        if ((root instanceof ExpandableListView))
        {
            this.listView = ((ExpandableListView)root);
            this.progressContainer = root.findViewById(16711682);
        }
        else
        {
            // The text-view id takes priority; android.R.id.empty is looked up only when that view
            // is missing.
            this.emptyTextView = ((TextView)root.findViewById(16711681));

            if (this.emptyTextView == null)
            {
                this.emptyView = root.findViewById(android.R.id.empty);
            }
            else
            {
                this.emptyTextView.setVisibility(View.GONE);
            }

            this.progressContainer = root.findViewById(16711682);

            this.listContainer = root.findViewById(16711683);

            View rawListView = root.findViewById(android.R.id.list);

            // Fails fast, with distinct messages for a missing view and for a view of the wrong
            // type.
            if (!(rawListView instanceof ExpandableListView))
            {
                if (rawListView == null)
                {
                    throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
                }
                throw new RuntimeException("Content has view with id attribute 'android.R.id.list' that is not a ListView class");
            }

            this.listView = ((ExpandableListView)rawListView);

            if (this.emptyView != null)
            {
                this.listView.setEmptyView(this.emptyView);
            }
            else if (this.emptyText != null)
            {
                this.emptyTextView.setText(this.emptyText);
                this.listView.setEmptyView(this.emptyTextView);
            }

        }

        // Marked shown before the adapter replay so setListAdapter leaves visibility alone; with
        // no adapter, the branch below flips to the progress state instead.
        this.listShown = true;
        this.listView.setOnItemClickListener(this.itemClickListener);

        if (this.adapter != null)
        {
            // Clearing the field first makes setListAdapter see hadAdapter as false, so a pending
            // adapter is attached to the list as if set for the first time.
            ExpandableListAdapter adapter = this.adapter;
            this.adapter = null;
            setListAdapter(adapter);
        }
        else if (this.progressContainer != null)
        {
            setListShown(false, false);
        }
        this.handler.post(this.focusRunnable);
    }

    /**
     * Behaves like getListView: it forces binding, and ensureList throws when no content view
     * exists or the content view has no suitable list.
     */
    @Nullable
    public final ExpandableListView getListViewOrThrow()
    {
        ensureList();

        return this.listView;
    }

    /**
     * Reads the field without forcing ensureList, so it also returns an adapter set before the
     * view exists.
     */
    @Nullable
    public final ExpandableListAdapter getListAdapter()
    {
        return this.adapter;
    }
}
