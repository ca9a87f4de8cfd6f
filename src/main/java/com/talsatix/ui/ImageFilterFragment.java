package com.talsatix.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.talsatix.R;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.tortanor.ui.MediaViewActivity;

/**
 * Shows an image with a grid of filter previews. Apply saves the source image and opens it in
 * MediaViewActivity with the chosen filter position, where the filter is applied and the result
 * can be sent.
 */
public class ImageFilterFragment extends Fragment {

    /** Extra with the path of a cropped image shown by MediaViewActivity. */
    public static final String CROPPED_IMAGE_PATH = "cropped_image_path";
    /** Extra with the path of the unfiltered image that MediaViewActivity filters. */
    public static final String preProcessedImagePathKey = "pre_processed_image_path";
    /** Extra with the chosen position in the filter grid. */
    public static final String positionKey = "filter_position";

    private static final String SOURCE_IMAGE_FILE_NAME = "filter_source_image";

    @Nullable
    private final Bitmap sourceBitmap;
    private int selectedPosition;

    public ImageFilterFragment() {
        this(null);
    }

    @SuppressLint("ValidFragment")
    public ImageFilterFragment(@Nullable Bitmap sourceBitmap) {
        this.sourceBitmap = sourceBitmap;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_filter_fragment, container, false);
        final ImageView preview = (ImageView) view.findViewById(R.id.filterImagePreview);
        GridView grid = (GridView) view.findViewById(R.id.filterGrid);
        preview.setImageBitmap(sourceBitmap);
        if (sourceBitmap == null) {
            // Recreated without its image: there is nothing to filter.
            LogManager.logger.warn("ImageFilterFragment: no image to filter");
            return view;
        }
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.list_item_height);
        grid.setColumnWidth(thumbSize);
        final FilterPreviewAdapter adapter = new FilterPreviewAdapter(getActivity(),
                getResources().getStringArray(R.array.image_filter_names), sourceBitmap, thumbSize);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                selectedPosition = position;
                ImageView thumb = (ImageView) itemView.findViewById(R.id.filterPreviewImageView);
                if (thumb != null && thumb.getDrawable() != null) {
                    preview.setImageDrawable(thumb.getDrawable());
                }
            }
        });
        view.findViewById(R.id.filterApplyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter();
            }
        });
        return view;
    }

    private void applyFilter() {
        String path = FileHelper.saveBitmapAsPng(sourceBitmap, SOURCE_IMAGE_FILE_NAME);
        if (path == null) {
            LogManager.logger.error("ImageFilterFragment: the image could not be saved");
            return;
        }
        Intent intent = new Intent(getActivity(), MediaViewActivity.class);
        intent.putExtra(preProcessedImagePathKey, path);
        if (selectedPosition > 0) {
            // The grid's filter index (see FilterPreviewAdapter) less one, which MediaViewActivity
            // adds back.
            int filterIndex = selectedPosition > 3 ? selectedPosition + 1 : selectedPosition;
            intent.putExtra(positionKey, filterIndex - 1);
        }
        // The filtered preview's Send answers whoever asked for the picture.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        getActivity().finish();
    }
}
