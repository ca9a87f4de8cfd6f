/*
 * Builds the tutorial pages from resource names at runtime, shows them in a ViewPager with a
 * dot-indicator fragment, and relabels the Next button Done on the last page. Both flags that
 * finishTutorial uses are read once in onCreate, before the preference is rewritten. The dots are
 * set up in onPostCreate rather than onCreate because they need the indicator fragment's view.
 */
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
import com.talsatix.config.FeatureConfig;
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

    /** Per page: its image, title and body, named tutorial_page_&lt;n&gt;[_title|_body], as many as tutorial_numberOfPages. */
    private int[][] mPages;

    private ViewPager mPager;
    private Button mNextButton;
    private PagerIndicatorFragment mIndicator;
    private boolean mBeforeRegistration;
    private boolean mReplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True only when the extra is present and explicitly false: no extra gives false, false
        // gives true, true gives false.
        mBeforeRegistration = getIntent().hasExtra(REPLAY_TUTORIAL) && !getIntent().getBooleanExtra(REPLAY_TUTORIAL, true);
        // Read before finishTutorial writes the flag, so it tells whether the tutorial had been
        // read on an earlier visit.
        mReplay = KandyApplication.getInstance().getStartPreferences().getBoolean("read_tutorial", false);
        setContentView(R.layout.tutorial_activity);
        // The page count comes from configuration; with 0 the pager is empty and Next finishes at
        // once.
        mPages = new int[FeatureConfig.getInt("tutorial_numberOfPages")][];
        for (int i = 0; i < mPages.length; i++) {
            String name = "tutorial_page_" + (i + 1);
            // Page 2 looks up tutorial_page_2, tutorial_page_2_title and tutorial_page_2_body;
            // getIdentifier gives 0 for a missing resource, and that 0 is passed on to the page
            // fragment unchanged.
            mPages[i] = new int[] {getResources().getIdentifier(name, "drawable", getPackageName()),
                    getResources().getIdentifier(name + "_title", "string", getPackageName()),
                    getResources().getIdentifier(name + "_body", "string", getPackageName())};
        }

        mPager = (ViewPager) findViewById(R.id.tutorial_view_pager);
        mPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager(), mPages));
        mIndicator = (PagerIndicatorFragment) getSupportFragmentManager().findFragmentById(R.id.tutorial_indicator_container);
        if (mIndicator == null) {
            mIndicator = new PagerIndicatorFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.tutorial_indicator_container, mIndicator).commit();
        }
        // The indicator listens to page changes itself to move the selected dot; the second
        // listener only relabels the button.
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
                // With 3 pages, Next on index 2 gives 3, which is not below the count, so the
                // tutorial finishes instead of paging.
                int next = mPager.getCurrentItem() + 1;
                if (next < mPages.length) {
                    mPager.setCurrentItem(next);
                } else {
                    finishTutorial();
                }
            }
        });
        // The label is set here for the initial page, which gets no onPageSelected call.
        updateNextButton(mPager.getCurrentItem());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The indicator's view exists once the activity has started.
        if (mIndicator != null && mIndicator.getView() != null) {
            mIndicator.initDots(mPages.length);
            mIndicator.updateSelectedDot(mPager.getCurrentItem());
        }
    }

    private void updateNextButton(int position) {
        // Done only on the last index, Next on every other page.
        mNextButton.setText(position == mPages.length - 1 ? R.string.tutorial_done : R.string.tutorial_next);
    }

    private void finishTutorial() {
        // Written with commit before the next screen starts.
        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("read_tutorial", true).commit();
        // Registration wins; otherwise home opens only on a first read, and a replay just finishes
        // back to the caller.
        if (mBeforeRegistration) {
            startActivity(new Intent(this, BaseUserRegistrationActivity.getRegisterClass()));
        } else if (!mReplay) {
            startActivity(new Intent(this, getHomeScreenActivity()));
        }
        finish();
    }

    private static final class TutorialPagerAdapter extends FragmentPagerAdapter {
        private final int[][] pages;

        TutorialPagerAdapter(FragmentManager fragmentManager, int[][] pages) {
            super(fragmentManager);
            this.pages = pages;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each row's three identifiers go over in order: image, title, body.
            return TutorialPageFragment.newInstance(pages[position][0], pages[position][1], pages[position][2]);
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }
}
