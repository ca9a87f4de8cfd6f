/*
 * Lists every sticker package StickerManager loads in a multiple-choice list, checking each row
 * whose package is visible; tapping a row sets the package's visibility and reports it to the
 * manager. The list stays empty until the asynchronous load calls back.
 */
package com.tortanor.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.sticker.StickerManager;
import com.talsatix.sticker.StickerPackage;

import java.util.List;

/**
 * The sticker packages with a check for each: checked packages are offered in the chat's
 * sticker panel.
 */
public class StickersSettingsActivity extends KandyTitleActivity {

    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready, no layout is set and mList stays null.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        setContentView(R.layout.stickers_settings_activity);
        setTitle(R.string.stickers_settings_title);
        mList = (ListView) findViewById(R.id.stickers_settings_list);
        // Multiple choice makes the ListView keep a checked state per position, which the click
        // listener reads back.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final StickerManager stickerManager = KandyApplication.getInstance().getStickers();
        stickerManager.loadPackages(new StickerManager.PackagesCallback() {
            @Override
            public void onPackagesLoaded(List<StickerPackage> packages) {
                // The callback may arrive after the user has left; a finishing activity's views
                // are not touched.
                if (!isFinishing()) {
                    showPackages(stickerManager, packages);
                }
            }
        });
    }

    private void showPackages(@NonNull final StickerManager stickerManager, @NonNull final List<StickerPackage> packages) {
        // The multiple-choice row is a CheckedTextView; getView replaces the default text with the
        // package name.
        mList.setAdapter(new ArrayAdapter<StickerPackage>(this, android.R.layout.simple_list_item_multiple_choice, packages) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }
        });
        // Check states are set by position, so they rely on the same list order the adapter was
        // given.
        for (int i = 0; i < packages.size(); i++) {
            mList.setItemChecked(i, packages.get(i).isVisible());
        }
        mList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                StickerPackage stickerPackage = packages.get(position);
                // The ListView toggles the check before calling onItemClick, so this is the new
                // state.
                boolean visible = mList.isItemChecked(position);
                stickerPackage.setVisible(visible);
                stickerManager.addPackage(stickerPackage.getPackageId(), visible);
            }
        });
    }
}
