/*
 * Lets the user pick several images and videos from the device media store across two tabs and
 * returns the picks to the caller. On start it counts all external images and videos to label the
 * tabs, then loads a gallery fragment for the requested type. A tab click swaps in a new fragment
 * for the other type. Fragments report each pick through onSelect into one set owned by the
 * activity, so picks survive tab switches, and onComplete returns that whole set as an ArrayList
 * extra with RESULT_OK.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.R;
import com.talsatix.chat.gallerymultiselect.GalleryImageView;
import com.talsatix.chat.gallerymultiselect.GalleryItem;
import com.talsatix.chat.gallerymultiselect.MultiSelectGalleryFragment;
import com.talsatix.chat.gallerymultiselect.MultiSelectImageFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MultiSelectGalleryActivity extends KandyTitleActivity implements MultiSelectImageFragment.SelectionListener {

    /**
     * Intent extra holding MULTI_SELECT_IMAGE or MULTI_SELECT_VIDEO; the same key is reused for
     * the fragment argument, where it holds a boolean that is true for images.
     */
    public static final String MULTI_SELECT_TYPE = "MULTI_SELECT_TYPE";
    public static final String MULTI_SELECT_RESULT = "MULTI_SELECT_RESULT";
    public static final int MULTI_SELECT_IMAGE = 0;
    public static final int MULTI_SELECT_VIDEO = 1;

    @Nullable
    private View mImageTab;
    @Nullable
    private View mVideoTab;
    private int mType;

    /**
     * Totals from the media store, used to reset the tab labels; a zero total shows an empty label
     * instead of 0.
     */
    int mTotalImageCount = 0;
    int mTotalVideoCount = 0;

    /**
     * Shared by every fragment shown; whether two items count as duplicates follows GalleryItem's
     * equals and hashCode.
     */
    private Set<GalleryItem> mSelectedMedia = new HashSet<GalleryItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_select_gallery);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int minDisplaySize = Math.min(dm.widthPixels, dm.heightPixels);
        // Thumbnails get half the shorter screen side, so a 1080x1920 display gives 540.
        GalleryImageView.thumbnailSize = minDisplaySize / 2;

        // A missing extra gives 0, which opens the image tab.
        mType = getIntent().getIntExtra(MULTI_SELECT_TYPE, 0);

        // Totals are filled in before switchFragment, because its counter reset reads them.
        fillTotalCount();

        switchFragment(mType);

        mImageTab = findViewById(R.id.shared_media_image_tab);
        mVideoTab = findViewById(R.id.shared_media_video_tab);

        if (mImageTab != null) {
            mImageTab.setSelected(mType == MULTI_SELECT_IMAGE);
            mImageTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImageTab.setSelected(true);
                    mVideoTab.setSelected(false);
                    switchFragment(MULTI_SELECT_IMAGE);
                }
            });
        }
        if (mVideoTab != null) {
            mVideoTab.setSelected(mType == MULTI_SELECT_VIDEO);
            mVideoTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mImageTab.setSelected(false);
                    mVideoTab.setSelected(true);
                    switchFragment(MULTI_SELECT_VIDEO);
                }
            });
        }
    }

    private void switchFragment(int type) {
        // Restores both labels to their totals before the new fragment may overwrite its own tab's
        // label through onDataFilled.
        fillInitCounters();
        mType = type;
        MultiSelectGalleryFragment fragment = new MultiSelectGalleryFragment();
        Bundle bundle = new Bundle();
        // The fragment receives only a boolean: true for images, false for videos.
        bundle.putBoolean(MULTI_SELECT_TYPE, type == MULTI_SELECT_IMAGE);
        fragment.setArguments(bundle);

        // Replaces any earlier gallery fragment; commitAllowingStateLoss lets a tab switch go
        // through even after the state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.rootMultiSelectGallery, fragment)
                .commitAllowingStateLoss();
    }

    public Set<GalleryItem> getSelectedMedia() {
        return mSelectedMedia;
    }

    @Override
    public void onComplete(@Nullable ArrayList<GalleryItem> items) {
        Intent intent = new Intent();
        intent.putExtra(MULTI_SELECT_RESULT, new ArrayList<GalleryItem>(mSelectedMedia));
        setResult(Activity.RESULT_OK, intent);
        if (items!=null && !items.isEmpty()) {
            Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public void onSelect(GalleryItem item, boolean selected) {
        if (selected) {
            mSelectedMedia.add(item);
        } else {
            mSelectedMedia.remove(item);
        }
    }

    /**
     * Writes a count reported for the current type into that type's tab label, replacing the total
     * set by fillInitCounters.
     */
    public void onDataFilled(int totalCount) {
        if (mType == MULTI_SELECT_IMAGE) {
            TextView imageCount = (TextView) findViewById(R.id.shared_media_image_count_tv);
            if (imageCount != null) {
                imageCount.setText(String.valueOf(totalCount));
            }
        } else {
            TextView videoCount = (TextView) findViewById(R.id.shared_media_video_count_tv);
            if (videoCount != null) {
                videoCount.setText(String.valueOf(totalCount));
            }
        }
    }

    /**
     * Counts every row in the external image and video tables by querying with no projection or
     * filter; both cursors are closed in finally even if a query or count throws.
     */
    private void fillTotalCount() {

        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Cursor imagesCursor = null;
        Cursor videoCursor = null;
        try {
            imagesCursor = this.getContentResolver().query(imagesUri, null, null, null, null);
            mTotalImageCount = imagesCursor.getCount();

            videoCursor = this.getContentResolver().query(videosUri, null, null, null, null);
            mTotalVideoCount = videoCursor.getCount();

        } finally {
            if (imagesCursor != null && !imagesCursor.isClosed()) {
                imagesCursor.close();
            }
            if (videoCursor != null && !videoCursor.isClosed()) {
                videoCursor.close();
            }
        }
        fillInitCounters();
    }

    private void fillInitCounters() {
        TextView tv = (TextView) findViewById(R.id.shared_media_image_count_tv);
        if (tv != null) {
            if (mTotalImageCount > 0) {
                tv.setText(String.valueOf(mTotalImageCount));
            } else {
                tv.setText("");
            }
        }

        tv = (TextView) findViewById(R.id.shared_media_video_count_tv);
        if (tv != null) {
            if (mTotalVideoCount > 0) {
                tv.setText(String.valueOf(mTotalVideoCount));
            } else {
                tv.setText("");
            }
        }
    }

}
