package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.call.CallSteps;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.StickersMarketActivity;
import com.tortanor.ui.TimeLineActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** In a chat with Bob, who uses the app: the sticker store, its packs in the chat's sticker panel, a sticker each way. */
@RunWith(RobolectricTestRunner.class)
public class StickerJobTest {

    @Test
    public void stickersFromTheStoreGoEachWay() throws Exception {
        AppHost.pointAtBackend();
        String pack = AppHost.backend().addStickerPack("Dots", Arrays.asList(svg("#e53935"), svg("#1e88e5")));
        Peer bob = Peer.signUp("2025550702");
        ChatSteps.phoneContact("Bob Lee", "+1 202-555-0702");
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost host = AppHost.registerNewUser("US", "2025550701");
        bob.text(ChatSteps.me(), "got stickers?");
        TimeLineActivity chat = ChatSteps.openConversation(host, "got stickers?");
        // the sticker toggle opens the sticker panel, which invites to the store; the store opens
        // (storage allowed), and the pack the user takes there is downloaded
        View toggle = chat.findViewById(R.id.stickers);
        assertEquals("the sticker toggle shows for an app user", View.VISIBLE, toggle.getVisibility());
        visitStore(host);

        // the pack taken shows in the sticker panel
        CallSteps.tap(host, R.id.stickers); // the panel closed as the store opened
        host.settle(800);
        PopupWindow popup = latestPopup();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) popup.getContentView().findViewById(R.id.sticker_tabs)).getChildAt(0);
        ChatSteps.waitFor(host, "the pack's tab in the panel", () -> tabs.getChildCount() == 2 ? true : null);
        assertTrue("the pack's tab shows", CallSteps.tap(host, tabs.getChildAt(1))); // after the recent stickers' tab
        host.settle(1000);
        ImageView sticker = ChatSteps.waitFor(host, "the pack's stickers in the panel", () -> firstSticker(popup.getContentView()));

        // a sticker picked reaches Bob and shows in the chat; Bob's sticker back shows too
        assertTrue("the sticker shows", CallSteps.tap(host, sticker));
        JSONObject body = ChatSteps.waitFor(host, "the sticker at bob", () -> bob.receivedContent("custom")).getJSONObject("message");
        assertEquals("application/sticker", body.getString("mimeType"));
        assertEquals(pack, body.getJSONObject("user_defined").getString("packageId"));
        JSONObject m = new JSONObject().put("UUID", UUID.randomUUID().toString()).put("messageType", "chat").put("destination", ChatSteps.me())
                .put("contentType", "custom").put("message", body);
        SdkSteps.rest("POST", "/v1.3/devices/messages?key=" + bob.token, new JSONObject().put("message", m).toString());
        CallSteps.tap(host, R.id.stickers); // the panel closes
        android.widget.ExpandableListAdapter rows = ((android.widget.ExpandableListView) chat.findViewById(android.R.id.list)).getExpandableListAdapter();
        ChatSteps.waitFor(host, "both stickers in the chat", () -> {
            boolean in = false, out = false;
            for (int g = 0; g < rows.getGroupCount(); g++) {
                Object row = rows.getGroup(g);
                if (row instanceof com.talsatix.event.ChatMessage && ((com.talsatix.event.ChatMessage) row).getContent() instanceof com.talsatix.chat.StickerMessageItem) {
                    in |= ((com.talsatix.event.ChatMessage) row).isIncoming2();
                    out |= !((com.talsatix.event.ChatMessage) row).isIncoming2();
                }
            }
            return in && out ? true : null;
        });
        ChatSteps.waitFor(host, "a sticker drawn in the chat", () -> stickers(chat.getWindow().getDecorView()) >= 1 ? true : null);
        AppHost.screenshot(chat, "sticker-chat");
    }

    /** From the sticker panel's invitation to the store: the domain's store page (its address from the configuration server), which lists the packs; the user takes the Dots pack, then goes back to the chat. */
    private static void visitStore(AppHost host) throws Exception {
        CallSteps.tap(host, R.id.stickers);
        host.settle(800);
        assertTrue("the store button shows in the sticker panel", CallSteps.tap(host, latestPopup().getContentView().findViewById(R.id.stickers_market_button)));
        host.settle(800);
        StickersMarketActivity store = host.waitFor(StickersMarketActivity.class, 5000);
        android.webkit.WebView page = (android.webkit.WebView) store.findViewById(R.id.stickers_market_web_view);
        String url = org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppHost.backend().url() + "/stickers/shop?"));
        host.waitUntil(() -> host.page(page) != null, 5000, "the store page");
        host.tapLink(page, "Dots");
        store.onBackPressed();
        host.waitFor(TimeLineActivity.class, 5000);
        host.settle(1000);
    }

    private static PopupWindow latestPopup() {
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The first sticker the panel shows with its picture, in sight (not on a page of the panel beside the one shown). */
    private static ImageView firstSticker(View view) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view.getId() == R.id.sticker_image && ((ImageView) view).getDrawable() != null && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = firstSticker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many stickers the chat's rows show with their pictures. */
    private static int stickers(View view) {
        if (!view.isShown()) {
            return 0;
        }
        if (view.getId() == R.id.chat_image) {
            return ((ImageView) view).getDrawable() instanceof android.graphics.drawable.PictureDrawable ? 1 : 0;
        }
        int n = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += stickers(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }

    /** A sticker's picture: a dot of the colour. */
    private static byte[] svg(String colour) {
        return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\"><circle cx=\"32\" cy=\"32\" r=\"28\" fill=\""
                + colour + "\"/></svg>").getBytes(StandardCharsets.UTF_8);
    }
}
