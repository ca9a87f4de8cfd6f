/*
 * Shows a Google map from which the user's location can be shared with contacts passed in the
 * intent. The map loads asynchronously. onMapReady stores it, hides its built-in zoom and
 * my-location controls, and creates and starts a MapViewHelper, which onStop and onStart then stop
 * and restart. The share button asks the helper to share with the contacts and returns RESULT_OK
 * only if that succeeds. The locate button animates the camera using the helper's camera update.
 */
package com.tortanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.talsatix.R;
import com.talsatix.contacts.Contact;
import com.talsatix.log.LogManager;
import com.talsatix.ui.MapViewHelper;

import java.util.ArrayList;

public class MapActivity extends BaseKandyActivity {

    private GoogleMap googleMap;

    @Nullable
    private ImageView checkMyCurrentLocation;
    @Nullable
    private ImageView shareLoctionButton;
    @Nullable
    private NetworkImageView mMapImageView;
    @Nullable
    private MapViewHelper mMapHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_activity);

        // Starts as an empty list, so the share button gets a list even when the intent carries no
        // extras.
        ArrayList<Contact> selectedUsers = new ArrayList<Contact>();

        if (getIntent() != null && getIntent().getExtras() != null) {
            selectedUsers = getIntent().getParcelableArrayListExtra("intent_selected_user_info_list");
        }

        initShareLocationButton(selectedUsers);

        mMapImageView = (NetworkImageView) findViewById(R.id.map_image_view);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // googleMap and mMapHelper stay null until this callback runs, which is why both click
        // handlers and the lifecycle methods check them.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MapActivity.this.googleMap = googleMap;

                MapActivity.this.googleMap.getUiSettings().setZoomControlsEnabled(false);
                MapActivity.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                mMapHelper = new MapViewHelper(MapActivity.this, MapActivity.this.googleMap);

                mMapHelper.start();
            }
        });
    }


    private void initShareLocationButton(@NonNull final ArrayList<Contact> contacts) {
        shareLoctionButton = (ImageView) findViewById(R.id.share_button);
        shareLoctionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen closes whether or not sharing worked. On failure no result is set, so
                // the caller receives the default RESULT_CANCELED.
                if (mMapHelper != null && mMapHelper.shareLocationWithContacts(contacts)) {
                    setResult(RESULT_OK);
                }

                finish();
            }
        });

        checkMyCurrentLocation = (ImageView) findViewById(R.id.check_current_location);
        checkMyCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a helper or a camera update, the tap does nothing.
                CameraUpdate cameraUpdate = mMapHelper != null ? mMapHelper.createCameraUpdate() : null;

                if (cameraUpdate == null) {
                    return;
                }

                if (googleMap != null) {
                    googleMap.animateCamera(cameraUpdate);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The helper exists only after onMapReady, which starts it the first time.
        if (mMapHelper != null) {
            mMapHelper.start();
        }
    }

    @Override
    public void onStop() {
        // The helper exists only after onMapReady, so stop runs only if start did.
        if (mMapHelper != null) {
            mMapHelper.stop();
        }

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9000 is recognised. Both of its outcomes and any other code are only
        // logged.
        switch (requestCode) {
            case 9000:
                if (resultCode != RESULT_OK) {
                    LogManager.logger.debug("MapActivity:onActivityResult " + getString(R.string.no_resolution));
                } else {
                    LogManager.logger.debug("MapActivity:onActivityResult " + getString(R.string.resolved));
                }
                break;
            default:
                LogManager.logger.debug("MapActivity:onActivityResult " + getString(R.string.unknown_activity_request_code, requestCode));
        }
    }
}
