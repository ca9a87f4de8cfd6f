package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.SettingsEntry;
import com.tortanor.AppHost;
import com.tortanor.ui.BaseSettingsActivity.SettingItem;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.TimeLineWallpaperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wallpaper picked from those the server offers becomes the chats' background, and stays chosen. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobTest {

    /** A colour that the 16-bit pictures the app decodes hold exactly. */
    private static final int SEA = 0x1859A5;

    @Test
    public void pickedWallpaperIsTheChatBackground() throws Exception {
        AppHost host = AppHost.registerNewUser("US", "2025550801");
        Peer bob = Peer.signUp("2025550802");
        // the domain's configuration offers two wallpapers, pulled by the app
        int version = KandyApplication.getInstance().getStartPreferences().getInt("configVersion", 0);
        AppHost.backend().wallpapers.put("Sea", SEA);
        AppHost.backend().wallpapers.put("Sand", 0xE0C080);
        AppHost.serverConfig();
        host.waitUntil(() -> KandyApplication.getInstance().getStartPreferences().getInt("configVersion", 0) > version, 10000, "the new configuration");

        // settings > wallpaper: the first offered one (after the default) is tapped, previewed and saved
        ChatSteps.sideMenu(host, R.string.navigation_settings);
        MainSettingsActivity settings = host.waitFor(MainSettingsActivity.class, 5000);
        tapRow(host, settings, SettingItem.MORE_SETTINGS_BACKGROUND);
        TimeLineWallpaperActivity screen = host.waitFor(TimeLineWallpaperActivity.class, 5000);
        Gallery gallery = (Gallery) screen.findViewById(R.id.wallpaper_gallery);
        tap(host, gallery, ChatSteps.waitFor(host, "the first offered wallpaper", () -> gallery.getChildAt(1 - gallery.getFirstVisiblePosition())));
        assertEquals("Sea", ((TextView) screen.findViewById(R.id.wallpaper_gallery_preview_image_title)).getText().toString());
        ImageView preview = (ImageView) screen.findViewById(R.id.wallpaper_gallery_preview_image);
        ChatSteps.waitFor(host, "the wallpaper's preview", () -> preview.getDrawable() instanceof BitmapDrawable ? true : null);
        // the user scrolls the gallery on to Sand, without tapping it, and saves: Sea is the one saved
        gallery.setSelection(2);
        host.settle(800);
        com.tortanor.call.CallSteps.menuEntry(host, R.id.menu_top_right_button);
        host.settle(800);
        host.waitFor(MainSettingsActivity.class, 5000);
        assertTrue(KandyApplication.getInstance().getStartPreferences().getString("wallpaper_id", "").endsWith("/wallpapers/0.png"));

        // the wallpaper screen opened again marks Sea as the chosen one, not Sand
        tapRow(host, host.waitFor(MainSettingsActivity.class, 5000), SettingItem.MORE_SETTINGS_BACKGROUND);
        TimeLineWallpaperActivity again = host.waitFor(TimeLineWallpaperActivity.class, 5000);
        Gallery list = (Gallery) again.findViewById(R.id.wallpaper_gallery);
        View sea = ChatSteps.waitFor(host, "Sea in the gallery", () -> list.getChildAt(1 - list.getFirstVisiblePosition()));
        View sand = ChatSteps.waitFor(host, "Sand in the gallery", () -> list.getChildAt(2 - list.getFirstVisiblePosition()));
        assertTrue("Sea marked chosen", sea.findViewById(R.id.wallpaper_gallery_item_thumbnail_checked).getVisibility() == View.VISIBLE);
        assertTrue("Sand not marked chosen", sand.findViewById(R.id.wallpaper_gallery_item_thumbnail_checked).getVisibility() != View.VISIBLE);
        again.onBackPressed();
        host.settle(800);
        host.waitFor(MainSettingsActivity.class, 5000);

        // back home, Bob's chat shows the wallpaper behind it
        host.top().onBackPressed();
        host.settle(800);
        bob.text(ChatSteps.me(), "nice background");
        TimeLineActivity chat = ChatSteps.openConversation(host, "nice background");
        Drawable background = chat.findViewById(R.id.timeline_wallpaper_background).getBackground();
        assertTrue("the chat shows " + background, background instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) background).getBitmap();
        assertEquals(SEA, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) & 0xFFFFFF);
    }

    /**
     * A finger's tap on the gallery's child: the gallery reports the item tapped and brings it to
     * the middle, selected (its scrolling animation, which never ends on the host's clock, is
     * skipped).
     */
    private static void tap(AppHost host, Gallery gallery, View child) {
        assertTrue("the picture in sight", child.isShown() && child.getHeight() > 0);
        int position = gallery.getPositionForView(child);
        gallery.performItemClick(child, position, gallery.getItemIdAtPosition(position));
        gallery.setSelection(position);
        host.settle(800);
    }

    /** The user scrolls the settings list to the item's row (shown with its title) and taps it. */
    private static void tapRow(AppHost host, MainSettingsActivity settings, SettingItem item) {
        ListView list = (ListView) settings.findViewById(R.id.lvSettings);
        for (int i = 0; i < list.getCount(); i++) {
            Object entry = list.getItemAtPosition(i);
            if (entry instanceof SettingsEntry && ((SettingsEntry) entry).getSettingItem() == item) {
                View row = com.tortanor.call.CallSteps.rowAt(host, list, i);
                assertEquals(settings.getString(R.string.more_setting_wallpaper),
                        ((TextView) row.findViewById(R.id.tvSettingTitle)).getText().toString());
                assertTrue(item + " row not in sight", com.tortanor.call.CallSteps.tap(host, row));
                host.settle(800);
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }
}
