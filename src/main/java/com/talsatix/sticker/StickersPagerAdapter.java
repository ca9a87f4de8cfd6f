/*
 * Backs a sticker view pager with one page per package, plus a recently used page at position 0
 * when the recent-sticker count setting is above zero. The later pages map to packages shifted by
 * one. Each page inflates a four-column grid driven by a cursor-backed StickerGridAdapter. The
 * adapter is kept in gridHolders until the page is destroyed, and it receives every selection
 * listener registered so far. getItemPosition returns POSITION_NONE, so any package change
 * rebuilds all pages.
 */
package com.talsatix.sticker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatix.R;
import com.talsatix.log.LogManager;
import com.talsatix.ui.PagerSlidingTabStrip;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Provides view pager for stickers
 *
 */
public class StickersPagerAdapter extends PagerAdapter implements StickerGridAdapter.StickerViewProvider, PagerSlidingTabStrip.TabDrawableProvider {
    private final Context context;

    /**
     * Holds the live grid adapters keyed by pager position. instantiateItem adds them and
     * destroyItem removes them, so refreshRecentPage and unregisterListener only reach pages that
     * currently exist.
     */
    @NonNull
    private HashMap<Integer, StickerGridAdapter> gridHolders = new HashMap<>(0);

    private static final String TAG = "q";

    /**
     * The order of this list sets the page order after the optional recent page.
     */
    private final List<StickerPackage> packages = new LinkedList<>();

    private final StickerManager stickerManager;

    public StickersPagerAdapter(Context context, StickerManager stickerManager) {
        this.context = context;
        this.stickerManager = stickerManager;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LogManager.logger.info("StickersPagerAdapter:instantiateItem " + position);
        View root = LayoutInflater.from(context).inflate(R.layout.stickers_grid_layout, null);

        Cursor stickers;
        // Position 0 is the recent page only while that setting is enabled; otherwise it shows the
        // first package.
        if (position == 0 && StickerManager.isRecentStickersEnabled()) {
            stickers = stickerManager.getRecentStickers();
        } else {
            StickerPackage stickerPackage = packages.get(toPackageIndex(position));
            stickers = stickerManager.getStickersForPackage(stickerPackage.getPackageId());
        }

        stickers.moveToFirst();
        StickerGridAdapter stickerArrayAdapter = new StickerGridAdapter(context, stickers, this);
        gridHolders.put(position, stickerArrayAdapter);
        // registerListener only records a listener in the set, so listeners are attached to each
        // grid here as its page is created.
        if (updateListeners != null) {
        for (ChatStickersHelper.StickerSelectionListener listener : updateListeners) {
            stickerArrayAdapter.registerStickerSelectedListener(listener);
        }
        }
        // grid that displays the package's stickers
        RecyclerView grid = (RecyclerView) root.findViewById(R.id.stickers_list);
        grid.setLayoutManager(new GridLayoutManager(context, 4));

        // The no_stickers_view placeholder stays visible when the cursor has no rows.
        if (stickers != null && stickers.getCount() > 0) {
            root.findViewById(R.id.no_stickers_view).setVisibility(View.GONE);
        }
        grid.setAdapter(stickerArrayAdapter);
        container.addView(root);
        return root;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, Object object) {
        gridHolders.remove(position);
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // For example, three packages with recent stickers enabled give four pages.
        return packages.size() + (StickerManager.isRecentStickersEnabled() ? 1 : 0);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Created on the first registerListener call and null until then, which is why instantiateItem
     * and unregisterListener test it.
     */
    private Set<ChatStickersHelper.StickerSelectionListener> updateListeners;

    @Override
    public final View createView() {
        return LayoutInflater.from(context).inflate(R.layout.sticker_grid_item_layout, null);
    }

    @Nullable
    @Override
    public final Drawable loadDrawable(@NonNull Sticker stickerData) {
        return stickerManager.getStickerDrawable(stickerData);
    }

    /**
     * Display data that covers all packages those are ready for displaying.
     *
     * @param packages packages data
     */
    public final void setPackages(@NonNull List<StickerPackage> packages) {
        // A list of the same size whose items are all already present counts as unchanged, so
        // reordering the same packages, such as [A, B] to [B, A], does not refresh the pager.
        if (this.packages.size() != packages.size() || !this.packages.containsAll(packages)) {
            this.packages.clear();
            this.packages.addAll(packages);
            // Together with getItemPosition returning POSITION_NONE, this makes the pager rebuild
            // every page.
            notifyDataSetChanged();
        }
    }

    public final void clearPackages() {
        packages.clear();
        notifyDataSetChanged();
    }

    public final void refreshRecentPage() {
        if (!StickerManager.isRecentStickersEnabled() || !gridHolders.containsKey(0)) {
            return;
        }
        StickerGridAdapter recentAdapter = gridHolders.get(0);
        Cursor cursor = stickerManager.getRecentStickers();
        // swapCursor hands back the previous cursor. It is closed only when it is a different
        // object, so the cursor now shown is never closed.
        Cursor oldCursor = recentAdapter.cursorAdapter.swapCursor(cursor);
        if (oldCursor != null && oldCursor != cursor) {
            oldCursor.close();
        }
    }

    @Nullable
    @Override
    public final Drawable getDrawable(int position) {
        Drawable drawable;
        if (StickerManager.isRecentStickersEnabled() && position == 0) {
            drawable = context.getResources().getDrawable(R.drawable.recent_icon_selector);
        } else {
            // load package icon
            final StickerPackage pack = packages.get(toPackageIndex(position));
            drawable = stickerManager.getPackageIcon(pack);
        }
        return drawable;
    }

    /**
     * Removes the recent page offset: with recent stickers enabled, pager position 1 maps to
     * package 0; with them disabled, positions map directly.
     */
    private static int toPackageIndex(int pagerIndex) {
        return pagerIndex - (StickerManager.isRecentStickersEnabled() ? 1 : 0);
    }

    @Override
    public int getItemPosition(Object object) {
        // pages are recreated each time the data set changes
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * The set ignores duplicates. Grids that already exist do not get this listener; only pages
     * created afterwards do.
     */
    public final void registerListener(ChatStickersHelper.StickerSelectionListener listener) {
        LogManager.logger.debug(TAG + ":registerStickerSelectedListener");
        if(updateListeners==null){
            updateListeners = new HashSet<>();
        }
        updateListeners.add(listener);
    }

    public final void unregisterListener(ChatStickersHelper.StickerSelectionListener listener) {
        LogManager.logger.debug(TAG + ":unregisterStickerSelectedListener");
        if(updateListeners==null){
            return;
        }
        // The listener is removed from every live grid and from the set, so pages created later
        // will not receive it.
        for (StickerGridAdapter adapter : gridHolders.values()) {
            adapter.unregisterStickerSelectedListener(listener);
        }
        updateListeners.remove(listener);
    }
}
