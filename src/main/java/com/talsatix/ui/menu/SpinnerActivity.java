package com.talsatix.ui.menu;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsatix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu screen whose toolbar holds a navigation spinner (R.id.spinner). Subclasses fill
 * mSpinnerAdapterList with SpinnerEntry items and handle the choice in onItemSelected; the
 * adapter's getItem returns an entry's key.
 */
public abstract class SpinnerActivity extends MenuActivity implements AdapterView.OnItemSelectedListener {

    /**
     * One spinner row: the key handed back by the adapter and the title shown.
     */
    public static class SpinnerEntry {
        private final Object key;
        private final String title;

        public SpinnerEntry(Object key, String title) {
            this.key = key;
            this.title = title;
        }

        public Object getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Shows the entries' titles. The list is the activity's, so entries changed in place show
     * after notifyDataSetChanged.
     */
    protected static class SpinnerAdapter extends BaseAdapter {
        private final Context context;
        private final List<SpinnerEntry> entries;

        public SpinnerAdapter(Context context, List<SpinnerEntry> entries) {
            this.context = context;
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position).getKey();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, @Nullable View convertView, ViewGroup parent) {
            return bindView(android.R.layout.simple_spinner_item, position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, ViewGroup parent) {
            return bindView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
        }

        private View bindView(int layoutId, int position, @Nullable View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
            ((TextView) view).setText(entries.get(position).getTitle());
            return view;
        }
    }

    @Nullable
    protected Spinner mSpinner;
    @Nullable
    protected SpinnerAdapter mSpinnerAdapter;
    protected List<SpinnerEntry> mSpinnerAdapterList = new ArrayList<>();

    /**
     * Fills mSpinnerAdapterList; runs each time a layout is set, before the adapter is built.
     */
    protected abstract void initSpinnerAdapterItems();

    protected abstract boolean isShowSpinner();

    /**
     * The spinner position that matches what the screen shows now.
     */
    protected abstract int getCurrentNavigationPosition();

    protected abstract void saveLastPagerPosition(int position);

    protected abstract int restoreLastPagerPosition();

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        mSpinner = (Spinner) findViewById(R.id.spinner);
        initSpinnerAdapterItems();
        if (mSpinnerAdapterList == null) {
            mSpinnerAdapterList = new ArrayList<>();
        }
        initSpinner();
    }

    /**
     * Puts the navigation entries (back) into the spinner, e.g. after a multi-selection used it.
     */
    protected void initSpinner() {
        if (mSpinner == null) {
            return;
        }
        if (!isShowSpinner()) {
            mSpinner.setVisibility(View.GONE);
            return;
        }
        mSpinnerAdapter = new SpinnerAdapter(this, mSpinnerAdapterList);
        mSpinner.setAdapter(mSpinnerAdapter);
        mSpinner.setOnItemSelectedListener(this);
        mSpinner.setVisibility(View.VISIBLE);
        // Without the action bar (use_action_bar off) the toolbar holding the spinner is hidden:
        // the spinner shows in the title bar instead.
        if (mToolbar != null && mToolbar.getVisibility() == View.GONE && mTitleFragment != null && mTitleFragment.getView() != null) {
            mTitleFragment.setCustomView(mSpinner);
        }
        int position = getCurrentNavigationPosition();
        if (position >= 0 && position < mSpinnerAdapterList.size()) {
            mSpinner.setSelection(position);
        }
    }

    public void setSelectedNavigationItem(int position) {
        if (mSpinner == null) {
            return;
        }
        if (mSpinnerAdapter != null) {
            mSpinnerAdapter.notifyDataSetChanged();
        }
        if (position >= 0 && position < mSpinner.getCount()) {
            mSpinner.setSelection(position);
        }
    }
}
