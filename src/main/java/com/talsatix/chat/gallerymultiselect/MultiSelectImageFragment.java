/*
 * Shows the photos or videos of one album as a selectable grid and reports choices to the hosting
 * activity. onAttach takes the activity as the SelectionListener. onCreateView sizes thumbnails,
 * builds the grid through the base class and wires the done and cancel buttons, which live in the
 * activity's layout. Each tap toggles one item's selected flag up to a configured maximum,
 * restyles its cell and tells the listener. Both buttons are shown only while something is
 * selected. Done hands over the selected items and finishes the activity, while cancel clears all
 * selections or, when none exist, acts as back.
 */
package com.talsatix.chat.gallerymultiselect;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.tortanor.ui.MultiSelectGalleryActivity;

import java.util.ArrayList;

public class MultiSelectImageFragment extends MultiSelectFragment {

    /**
     * Every item of the album in query order; selection state lives on the items themselves, and
     * countSelected scans this list.
     */
    ArrayList<GalleryItem> items;
    /**
     * Filled only when done is tapped.
     */
    ArrayList<GalleryItem> selectedItems;
    ImageView doneButton, cancelButton;
    ImageGridAdapter adapter;
    SelectionListener listener;
    private String bucketId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement SelectionListener or this cast throws
        // ClassCastException.
        listener = (SelectionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().
                getDefaultDisplay().getMetrics(metrics);
        // A quarter of the shorter screen side: 1080x1920 gives 270, the target the loaders use to
        // pick a sample size.
        GalleryImageView.thumbnailSize = Math.min(metrics.widthPixels, metrics.heightPixels) / 4;

        rootView = inflater.inflate(R.layout.multi_select_image_fragment, null, false);
        initGrid(15);
        ensureCache();

        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Disabled first, so a second tap while the activity closes does nothing.
                doneButton.setEnabled(false);
                // Selected items keep the album's newest-first order.
                selectedItems = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        selectedItems.add(items.get(i));
                    }
                }
                if (listener != null) {
                    listener.onComplete(selectedItems);
                }
                getActivity().finish();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Records whether this tap cleared anything, which decides between clearing and
                // leaving.
                boolean anyUnselected = false;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        items.get(i).setSelected(false);
                        if (listener != null) {
                            listener.onSelect(items.get(i), false);
                        }
                        anyUnselected = true;
                    }
                }
                if (anyUnselected) {
                    // The loop has just cleared every item, so the count is 0 here and both
                    // buttons are hidden.
                    if (countSelected() > 0) {
                        if (doneButton != null) {
                            doneButton.setVisibility(View.VISIBLE);
                        }
                        if (cancelButton != null) {
                            cancelButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (doneButton != null) {
                            doneButton.setVisibility(View.GONE);
                        }
                        if (cancelButton != null) {
                            cancelButton.setVisibility(View.GONE);
                        }
                    }
                    // The adapter is refreshed because cleared cells were not restyled one by one
                    // as taps do.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // With nothing selected, cancel acts as back; isAdded guards getActivity,
                    // which is null once detached.
                    if (isAdded()) {
                        getActivity().onBackPressed();
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    protected final void initGrid(int spacing) {
        this.gridView = (GridView) rootView.findViewById(R.id.multi_select_single_grid_view);
        // Must be set before super.initGrid, whose queryMedia filters by it.
        this.bucketId = getArguments().getString("BUCKET_ID");
        // The buttons belong to the activity's layout, so they are looked up there and not in
        // rootView.
        this.doneButton = (ImageView) getActivity().findViewById(R.id.doneButton);
        this.cancelButton = (ImageView) getActivity().findViewById(R.id.cancelButton);
        super.initGrid(spacing);
    }

    @Override
    public final int queryMedia() {
        items = new ArrayList<>();
        GalleryItem item;
        String[] projection;
        Uri queryUri;
        if (imageType) {
            // Set thumbnail data structures
            projection = new String[]{MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID};
            queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            projection = new String[]{MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
            queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        // Only rows of the chosen album come back, newest first.
        String bucketWhere = MediaStore.Images.ImageColumns.BUCKET_ID + " == " + bucketId;
        Cursor cur = getActivity().getContentResolver().query(queryUri, projection, bucketWhere, null, "datetaken DESC");
        Log.i("ListingImages", " query count=" + cur.getCount());
        if (cur.moveToFirst()) {
            // DATE_TAKEN becomes the title, DATA the path and _ID the item id.
            int titleColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int dataColumnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int bucketIdIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            do {
                item = new GalleryItem();
                item.setTitle(cur.getString(titleColumnIndex));
                item.setPath(cur.getString(dataColumnIndex));
                item.setId(cur.getLong(bucketIdIndex));
                // Position 0 marks an image and 1 a video.
                item.setPosition(imageType ? 0 : 1);
                // Selection survives reopening an album because each new item is compared with the
                // activity's saved selection through GalleryItem's equals.
                item.setSelected(((MultiSelectGalleryActivity) getActivity()).getSelectedMedia().contains(item));
                if (isMediaValid(item.getPath())) {
                    items.add(item);
                }
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
        // Only items whose file exists are counted, which matches what the grid shows.
        return items.size();
    }

    @Override
    public final void populateGrid() {
        adapter = new ImageGridAdapter(getActivity(), items, imageType);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int totalSelected = countSelected();
                int maxCount = FeatureConfig.getInt("feature_mediaSharing_maximum_number_of_share_items");
                // Deselecting is always allowed and only adding past the maximum is refused; with
                // a maximum of 10 and 10 chosen, tapping an unchosen item only shows the toast,
                // while tapping a chosen one leaves 9.
                if (totalSelected >= maxCount && !items.get(position).isSelected()) {
                    Toast.makeText(getActivity(),
                            getString(imageType ? R.string.too_much_images : R.string.too_much_videos) + " " + maxCount,
                            Toast.LENGTH_LONG).show();
                } else {
                    items.get(position).setSelected(!items.get(position).isSelected());
                    if (items.get(position).isSelected()) {
                        // The tapped cell is restyled in place instead of refreshing the whole
                        // adapter.
                        view.setBackgroundColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.grid_images_selected_color));
                        view.findViewById(R.id.gridItemRLayout).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.checkedImage).setVisibility(View.VISIBLE);

                    } else {
                        view.setBackgroundColor(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.grid_images_unselected_color));
                        view.findViewById(R.id.gridItemRLayout).setVisibility(View.GONE);
                        view.findViewById(R.id.checkedImage).setVisibility(View.GONE);
                    }
                }
                // The listener is told in both branches, so a refused tap reports the item still
                // unselected.
                if (listener != null) {
                    listener.onSelect(items.get(position), items.get(position).isSelected());
                }
                // The same visibility rule cancel applies: the buttons are shown while anything is
                // selected and hidden otherwise.
                if (countSelected() > 0) {
                    if (doneButton != null) {
                        doneButton.setVisibility(View.VISIBLE);
                    }
                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (doneButton != null) {
                        doneButton.setVisibility(View.GONE);
                    }
                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        //Displaying Image grid
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().
                getDefaultDisplay().getMetrics(displayMetrics);
        // A third of the screen width less one and a half spacings: 1080 pixels with spacing 15
        // gives 360 - 22 = 338.
        adapter.setItemHeight((displayMetrics.widthPixels / 3) - ((spacing + (spacing / 2))));
        gridView.setAdapter(adapter);
    }

    /**
     * Full scan of items, run on every tap and on cancel.
     */
    final int countSelected() {
        int totalSelected = 0;
        for (GalleryItem item : items) {
            if (item.isSelected()) {
                totalSelected++;
            }
        }
        return totalSelected;
    }

    /**
     * Implemented by the hosting activity: onSelect fires on each toggle and for each item cancel
     * clears, and onComplete fires once with the selected items when done is tapped.
     */
    public interface SelectionListener {
        void onComplete(ArrayList<GalleryItem> items);

        void onSelect(GalleryItem item, boolean selected);
    }
}
