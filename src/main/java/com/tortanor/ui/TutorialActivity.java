package com.tortanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.education.PagerIndicatorFragment;
import com.talsatix.education.TutorialPageFragment;
import com.tortanor.ui.register.BaseUserRegistrationActivity;

/**
 * The tutorial pages with a dot indicator. Skip or Done stores "read_tutorial" and moves on: to
 * registration when shown before it (REPLAY_TUTORIAL false), back to the caller on a replay of a
 * tutorial already read, else to the home screen.
 */
public class TutorialActivity extends BaseKandyActivity {

    /** Extra: false when the tutorial opens before registration. */
    public static final String REPLAY_TUTORIAL = "replay_tutorial";

    private static final int[][] PAGES = {
            {R.drawable.tutorial_page_1, R.string.tutorial_page_1_title, R.string.tutorial_page_1_body},
            {R.drawable.tutorial_page_2, R.string.tutorial_page_2_title, R.string.tutorial_page_2_body},
            {R.drawable.tutorial_page_3, R.string.tutorial_page_3_title, R.string.tutorial_page_3_body}
    };

    private ViewPager mPager;
    private Button mNextButton;
    private PagerIndicatorFragment mIndicator;
    private boolean mBeforeRegistration;
    private boolean mReplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBeforeRegistration = getIntent().hasExtra(REPLAY_TUTORIAL) && !getIntent().getBooleanExtra(REPLAY_TUTORIAL, true);
        mReplay = KandyApplication.getInstance().getStartPreferences().getBoolean("read_tutorial", false);
        setContentView(R.layout.tutorial_activity);

        mPager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        mPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager()));
        mIndicator = (PagerIndicatorFragment) getSupportFragmentManager().findFragmentById(R.id.tutorial_indicator_container);
        if (mIndicator == null) {
            mIndicator = new PagerIndicatorFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.tutorial_indicator_container, mIndicator).commit();
        }
        mPager.addOnPageChangeListener(mIndicator);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }
        });

        findViewById(R.id.tutorial_skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });
        mNextButton = (Button) findViewById(R.id.tutorial_next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = mPager.getCurrentItem() + 1;
                if (next < PAGES.length) {
                    mPager.setCurrentItem(next);
                } else {
                    finishTutorial();
                }
            }
        });
        updateNextButton(mPager.getCurrentItem());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The indicator's view exists once the activity has started.
        if (mIndicator != null && mIndicator.getView() != null) {
            mIndicator.initDots(PAGES.length);
            mIndicator.updateSelectedDot(mPager.getCurrentItem());
        }
    }

    private void updateNextButton(int position) {
        mNextButton.setText(position == PAGES.length - 1 ? R.string.tutorial_done : R.string.tutorial_next);
    }

    private void finishTutorial() {
        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("read_tutorial", true).commit();
        if (mBeforeRegistration) {
            startActivity(new Intent(this, BaseUserRegistrationActivity.getRegisterClass()));
        } else if (!mReplay) {
            startActivity(new Intent(this, getHomeScreenActivity()));
        }
        finish();
    }

    private static final class TutorialPagerAdapter extends FragmentPagerAdapter {
        TutorialPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return TutorialPageFragment.newInstance(PAGES[position][0], PAGES[position][1], PAGES[position][2]);
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }
    }
}
