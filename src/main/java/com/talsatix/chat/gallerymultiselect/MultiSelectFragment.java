/*
 * Base for the album grid and single-album grid fragments. A subclass's initGrid finds its grid
 * view and then calls this initGrid. That call reads the media kind argument, runs queryMedia and
 * then populateGrid in that order, and reports queryMedia's count to the hosting
 * MultiSelectGalleryActivity. The bitmap cache is created on demand and cleared on destroy.
 */
package com.talsatix.chat.gallerymultiselect;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.talsatix.log.LogManager;
import com.tortanor.ui.MultiSelectGalleryActivity;

import java.io.File;

public abstract class MultiSelectFragment extends Fragment {

    protected View rootView;
    @Nullable
    protected BitmapCache cache;
    protected GridView gridView;
    protected Boolean imageType;
    protected int spacing;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cache != null) {
            cache.clear();
            cache = null;
        }
    }

    protected final void ensureCache() {
        if (cache == null) {
            cache = new BitmapCache();
        }
    }

    protected void initGrid(int spacing) {
        this.spacing = spacing;
        this.imageType = getArguments().getBoolean("MULTI_SELECT_TYPE");
        int md = queryMedia();
        populateGrid();
        ((MultiSelectGalleryActivity) getActivity()).onDataFilled(md);
    }

    /**
     * A null path or a file that does not exist counts as invalid, and a missing file is logged.
     */
    protected static boolean isMediaValid(@Nullable String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        boolean result = f.exists();
        if (!result) {
            LogManager.logger.warn("MultiSelectGalleryFragment:isMediaVaild can't find media file: " + f);
        }
        return result;
    }

    public abstract int queryMedia();

    public abstract void populateGrid();

}
