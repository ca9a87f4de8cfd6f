package com.talsatix.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.style.ImageSpan;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TabWidget;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.emojikeyboard.EmojiEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 32: a tap on the emoji keyboard puts that emoji, drawn as its icon, into the message field. */
@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardTest {

    @Test
    public void tappedEmojiShowsAsIconInTheInput() {
        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("featureShow_emoji_keyboard", true).commit();
        Activity activity = Robolectric.setupActivity(Activity.class);
        TabWidget tabs = new TabWidget(activity); // Robolectric's TabHost finds its tab strip in the window
        tabs.setId(android.R.id.tabs);
        activity.setContentView(tabs);
        EmojiEditText input = new EmojiEditText(activity);
        input.setText("hi ");
        input.setSelection(3);
        ChatInputExtension keyboard = new ChatInputExtension(activity, new FrameLayout(activity), input);
        ViewPager pager = (ViewPager) keyboard.createContentView().findViewById(R.id.emoticons_pager);
        GridView grid = (GridView) ((android.view.View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.emoticons_grid);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.item).performClick();
        assertEquals("hi \uD83D\uDE00", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
    }
}
