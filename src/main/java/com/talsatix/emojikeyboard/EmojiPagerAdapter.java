/*
 * Pages through groups of emoji, one grid page per group. Each grid is built by an
 * EmojiGridAdapter, and all of them share one click listener. Each page view is added to the
 * ViewPager when instantiated and removed when destroyed, and that view is itself the key object
 * returned to the pager.
 */
package com.talsatix.emojikeyboard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.talsatix.R;

/**
 * Adapter for pager of emoticons
 *
 */

public final class EmojiPagerAdapter extends PagerAdapter {
    Context context;

    /**
     * Each inner array holds one page's drawable ids; the page count is the number of groups.
     */
    int[][] emojiGroups;
    EmojiGridAdapter.EmojiClickListener listener;

    public EmojiPagerAdapter(Context context, int[][] groups, EmojiGridAdapter.EmojiClickListener listener) {
        this.emojiGroups = groups;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return emojiGroups.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches by identity, which holds because instantiateItem returns the page view itself as
        // the key.
        return view == object;
    }

    @NonNull
    @Override
    public CharSequence getPageTitle(int position) {
        // Every tab shows the same smiley icon: the span covers the whole position string, so the
        // icon is drawn in place of the digits.
        SpannableString sb = new SpannableString(String.valueOf(position));
        ImageSpan imageSpan = new ImageSpan(context, R.drawable.ic_smiley, ImageSpan.ALIGN_BASELINE);
        sb.setSpan(imageSpan, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    @Override
    public Object instantiateItem(@NonNull View container, int position) {
        View v = LayoutInflater.from(context).inflate(R.layout.emoticons_grid, null);
        EmojiGridAdapter adapter = new EmojiGridAdapter(context, emojiGroups[position], listener);

        GridView gridView = (GridView) v.findViewById(R.id.emoticons_grid);
        gridView.setAdapter(adapter);
        ((ViewPager) container).addView(v);

        return v;
    }

    @Override
    public void destroyItem(@NonNull View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
