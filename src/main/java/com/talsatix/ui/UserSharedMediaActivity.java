/*
 * Shows a user's shared media in a selectable grid and lets the user send the selection to a
 * contact. onCreate picks the user from the intent or the current contact and builds a
 * SharedMediaManager whose host callback shows or hides the done button. It then applies an
 * optional filter, wraps the manager's root view in the activity layout and refreshes it. The done
 * button opens the manager's contact picker, and onActivityResult hands the picker's result back
 * to the manager.
 */
package com.talsatix.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talsatix.GalleryImageAdapter;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.log.LogManager;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.frag.SharedMediaManager;
import com.talsatix.ui.widget.FixedSizeGridView;
import com.tortanor.ui.KandyTitleActivity;

public class UserSharedMediaActivity extends KandyTitleActivity {

	public static final String USER_ID_KEY = "USER_ID_KEY";
	public static final String SELECTED_MEDIA_KEY = "SELECTED_MEDIA_KEY";
	public static final String MODE_KEY = "MODE_KEY";

	public static final int SELECTED_CONTACT_CODE = 101;

	@Nullable
	View mSelectDone;

	@Nullable
	View mCancelDone;

	UserId mUserId;
	SharedMediaManager mManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The user ID extra must be present and non-null; otherwise the user of the current
		// contact context is shown.
		if (intent != null && intent.hasExtra(USER_ID_KEY) && intent.getParcelableExtra(USER_ID_KEY)!=null) {
			mUserId = intent.getParcelableExtra(USER_ID_KEY);
		} else {
			mUserId = ContactContext.getContact().getUserId();
		}

		// mSelectDone is still null until setContentView below, so the host callback ignores any
		// selection change before then.
		mManager = SharedMediaManager.create(mUserId, false, new SharedMediaManager.SharedMediaHost() {
				@Override
				public final void onSelectionChanged(boolean enabled) {
					if (mSelectDone != null) {
						if (enabled) {
							mSelectDone.setVisibility(View.VISIBLE);
						} else {
							// INVISIBLE keeps the button's space in the layout, so the row does
							// not shift when it hides.
							mSelectDone.setVisibility(View.INVISIBLE);
						}
					}
				}

				@Override
				@NonNull
				public final Activity getActivity() {
					return UserSharedMediaActivity.this;
				}
			});

		if (intent != null && intent.hasExtra(MODE_KEY)) {
			String mode = intent.getStringExtra(MODE_KEY);
			if (mode != null) {
				try {
					// MODE_KEY must hold a GalleryFilter constant name; an unknown name throws and
					// is only logged, leaving the manager's filter unchanged.
					GalleryImageAdapter.GalleryFilter filter = GalleryImageAdapter.GalleryFilter.valueOf(mode);
					mManager.setFilter(filter);
				} catch (Exception e) {
					LogManager.logger.d("UserSharedMediaActivity:onCreate() cannot obtain initiate mode for adapter");
				}
			}
		}

		FixedSizeGridView gridView = (FixedSizeGridView) mManager.getRootView().findViewById(R.id.shared_media_gridview);
		if (gridView != null) {
			gridView.lockSize();
		}

		// The layout is inflated without a parent and becomes the whole content view, so the done
		// and cancel buttons are looked up only after setContentView.
		LinearLayout mainLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.user_shared_media_activity, null);
		mainLayout.addView(mManager.getRootView());
		setContentView(mainLayout);

		mSelectDone = findViewById(R.id.doneButton);
		mCancelDone = findViewById(R.id.cancelButton);

		if (mCancelDone != null) {
			mCancelDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}

		if (mSelectDone != null) {
			mSelectDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					send();
				}
			});
		}

		mManager.refresh();
	}

	public boolean send() {
		if (mManager != null) {
			return mManager.openContactPicker();
		} else {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
		// Results the manager reports as handled stop here; all others go to the superclass.
		if (mManager != null && mManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mManager.refreshContent();
	}

	@Override
	public void onRequestPermissionsResult(int permissionCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(permissionCode, permissions, grantResults);

		switch (permissionCode) {
			// request code of the external storage read permission
			case 5557: {
				// The content reloads once for each granted read-storage entry in the result
				// arrays.
				for (int i = 0; i < grantResults.length; i++) {
					if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) &&
						grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						mManager.reloadContent();
					}
				}
				break;
			}
		}
	}
}
