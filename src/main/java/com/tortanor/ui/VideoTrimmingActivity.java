/*
 * Hosts the video trimming fragment in a plain fragment activity.
 */
package com.tortanor.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talsatix.R;
import com.talsatix.ui.frag.VideoTrimmingFragment;

public class VideoTrimmingActivity extends FragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trimming);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, so no duplicate is added.
        if (savedInstanceState == null) {
            VideoTrimmingFragment videoTrimmingFragment = VideoTrimmingFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.rootVidepTrimmingLayout, videoTrimmingFragment).commit();
        }
    }
}
