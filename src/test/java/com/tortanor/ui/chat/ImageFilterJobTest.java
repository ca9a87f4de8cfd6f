package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.ui.ImageFilterActivity;
import com.tortanor.ui.MediaViewActivity;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.register.OnboardingSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A picture picked in a chat is shown, filtered on the image filter screen, and the
 * filtered picture's Send puts it in the chat, where it reaches the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterJobTest {

    @Test
    public void filteredPictureIsSentToTheChat() throws Exception {
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost host = AppHost.registerNewUser("US", "2025550461");
        Peer ann = Peer.signUp("2025550462");
        String group = ann.group("Photos", ChatSteps.me());
        ann.groupText(group, "send me a photo");
        TimeLineActivity chat = ChatSteps.openConversation(host, "Photos");

        // The user picked a photo from the gallery: the chat shows it before sending, as its picker does
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.startActivityForResult(new android.content.Intent(chat, MediaViewActivity.class)
                .putExtra("mime_type", "image/png").putExtra("file_uri", Uri.fromFile(photo)), 104);
        host.settle(800);
        MediaViewActivity preview = host.waitFor(MediaViewActivity.class, 5000);
        host.waitUntil(() -> preview.findViewById(R.id.filterButton).isShown(), 5000, "the preview's buttons");

        // Filter: the filter screen, a filter picked and applied, the filtered picture shown, Send
        OnboardingSteps.tap(host, preview, R.id.filterButton);
        ImageFilterActivity filters = host.waitFor(ImageFilterActivity.class, 5000);
        GridView grid = (GridView) filters.findViewById(R.id.filterGrid);
        OnboardingSteps.assertShown(filters.findViewById(R.id.filterImagePreview)); // the picture above the filters
        OnboardingSteps.assertShown(grid);
        ChatSteps.tapView(host, grid.getChildAt(2));
        OnboardingSteps.tap(host, filters, R.id.filterApplyButton);
        host.settle(800);
        MediaViewActivity filtered = host.waitFor(MediaViewActivity.class, 5000);
        host.waitUntil(() -> filtered.findViewById(R.id.sendButton).isShown(), 5000, "the filtered picture");
        assertFalse("no filter for a filtered picture", filtered.findViewById(R.id.filterButton).isShown());
        OnboardingSteps.tap(host, filtered, R.id.sendButton);
        host.waitFor(TimeLineActivity.class, 5000);

        JSONObject sent = ChatSteps.waitFor(host, "the picture at ann", () -> picture(ann));
        assertEquals("image/png", sent.getString("mimeType"));
        assertEquals(group, ChatSteps.waitFor(host, "its group", () -> pictureEvent(ann)).getString("group_id"));
    }

    /** The picture waiting for the phone: the message content of the first waiting event with a content file. */
    private static JSONObject picture(Peer peer) {
        JSONObject event = pictureEvent(peer);
        return event == null ? null : event.optJSONObject("message");
    }

    private static JSONObject pictureEvent(Peer peer) {
        try {
            org.json.JSONArray events = peer.inbox();
            for (int i = 0; i < events.length(); i++) {
                JSONObject m = events.getJSONObject(i).optJSONObject("message");
                if (m != null && m.has("content_uuid")) {
                    return events.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
