/*
 * Lists the device's photo or video albums, chosen by the MULTI_SELECT_TYPE argument, and opens a
 * tapped album in a MultiSelectImageFragment. queryMedia reads every media row newest first and
 * keeps one Bucket per album id. It then moves the first album named camera to the front and runs
 * one count query per album, which appends the count to the album's name and adds it to the total.
 * populateGrid binds the buckets and the click handler to the grid, with cells sized to half the
 * screen width.
 */
package com.talsatix.chat.gallerymultiselect;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talsatix.R;

import java.util.ArrayList;
import java.util.Locale;

public class MultiSelectGalleryFragment extends MultiSelectFragment {

    private ArrayList<Bucket> buckets;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.multi_select_gallery_fragment, null, false);
        // Must follow inflation, since the override looks up the grid view in rootView.
        initGrid(15);

        ensureCache();
        return rootView;
    }

    @Override
    protected final void initGrid(int spacing) {
        this.gridView = (GridView) rootView.findViewById(R.id.multi_select_grid_view);
        super.initGrid(spacing);
    }

    @Override
    public final int queryMedia() {
        // Rebuilt on each query; containsBucket and the click handler both read this list.
        buckets = new ArrayList<>();
        Bucket b;
        int selectedIndex = -1;
        int count = 0;

        String[] projection;
        Uri queryUri;
        if (imageType) {
            // Set thumbnail data structures
            projection = new String[]{MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};
            // Set up query
            queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            // Set thumbnail data structures
            projection = new String[]{MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA};
            // Set up query
            queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        // With newest first, the first row kept for each album is its newest existing file, which
        // becomes the bucket's path.
        Cursor cur = getActivity().getContentResolver().query(queryUri, projection, null, null, "datetaken DESC");

        // Put query result into data structures.  Keep track of index of Camera images.
        if (cur.moveToFirst()) {
            int bucketIdColumnIndex = cur.getColumnIndex(projection[0]);
            int bucketNameColumnIndex = cur.getColumnIndex(projection[1]);
            int dataColumnIndex = cur.getColumnIndex(projection[2]);
            do {
                b = new Bucket();
                b.setBucketId(cur.getString(bucketIdColumnIndex));
                b.setBucketName(cur.getString(bucketNameColumnIndex));
                b.setPath(cur.getString(dataColumnIndex));
                // Rows for an album already listed are skipped, but an album whose newest file is
                // missing can still be added from a later row whose file exists.
                if (!containsBucket(b.getBucketId())) {
                    if (isMediaValid(b.getPath())) {
                        buckets.add(b);
                        // Only the first matching album is remembered; Locale.US keeps the
                        // lowercase comparison independent of the device locale.
                        if (selectedIndex == -1 && cur.getString(bucketNameColumnIndex) != null
                                && cur.getString(bucketNameColumnIndex).toLowerCase(Locale.US).equals("camera")) {
                            selectedIndex = buckets.size() - 1;
                        }
                    }
                }
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        // Put Camera at beginning of list.
        if (selectedIndex > 0) {
            Bucket temp = buckets.get(0);
            buckets.set(0, buckets.get(selectedIndex));
            buckets.set(selectedIndex, temp);
        }

        for (int i = 0; i < buckets.size(); i++) {
            String bucketWhere = MediaStore.Images.ImageColumns.BUCKET_ID + " == " + buckets.get(i).getBucketId();
            // This query has no file-existence check, so the suffix and total count every row in
            // the album; e.g. Camera with 12 rows becomes "Camera(12)".
            cur = getActivity().getContentResolver().query(queryUri, null, bucketWhere, null, null);
            int imageCount = cur.getCount();
            cur.close();
            count += imageCount;
            String newName = buckets.get(i).getBucketName() + "(" + imageCount + ")";
            buckets.get(i).setBucketName(newName);
        }

        if (cur != null) {
            cur.close();
        }
        return count;
    }

    /**
     * Linear scan by id, so each media row costs one pass over the albums found so far.
     */
    private boolean containsBucket(String id) {
        for (Bucket bucket : buckets) {
            if (bucket.getBucketId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void populateGrid() {
        AlbumGridAdapter adapter = new AlbumGridAdapter(getActivity(), buckets, imageType);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows, so the camera swap carries
                // through to clicks.
                String bucketId = buckets.get(position).getBucketId();
                MultiSelectImageFragment fragment = new MultiSelectImageFragment();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("BUCKET_ID", bucketId);
                bundle.putBoolean("MULTI_SELECT_TYPE", imageType);
                fragment.setArguments(bundle);
                // Replacing the root container and adding to the back stack lets back return to
                // the album grid.
                fragmentTransaction.replace(R.id.rootMultiSelectGallery, fragment, "ImagesFragment");
                fragmentTransaction.addToBackStack("ImagesFragment");
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        //Displaying Image grid
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().
                getDefaultDisplay().getMetrics(displayMetrics);
        // Half the screen width less one and a half spacings: 1080 pixels with spacing 15 gives
        // 540 - 22 = 518, since 15 / 2 truncates to 7.
        adapter.setItemHeight((displayMetrics.widthPixels / 2) - ((spacing + (spacing / 2))));
        gridView.setAdapter(adapter);
    }


}
