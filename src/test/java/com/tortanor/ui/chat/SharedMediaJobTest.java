package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.event.ChatImageMessage;
import com.tortanor.AppHost;
import com.tortanor.sdk.SdkSteps;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.UserProfileActivity;
import com.talsatix.ui.UserSharedMediaActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Pictures exchanged with Bob in a 1:1 chat, a burst of his among them, show in the
 * photos tab of his shared media (Show more opens them all), his videos in its videos tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedMediaJobTest {

    @Test
    public void picturesExchangedShowInTheContactsSharedMedia() throws Exception {
        AppHost.pointAtBackend();
        Peer bob = Peer.signUp("2025550702");
        ChatSteps.phoneContact("Bob Lee", "+1 202-555-0702");
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost host = AppHost.registerNewUser("US", "2025550701");
        bob.text(ChatSteps.me(), "send me the beach");
        File picture = AppHost.cameraTook("beach.jpg"); // a photo the user took with the phone's camera
        TimeLineActivity chat = ChatSteps.openConversation(host, "send me the beach");
        // a burst while the chat is open on Wi-Fi (nothing stored for auto-download): Bob's 13
        // pictures and 2 videos are all fetched onto the phone
        byte[] dog = Files.readAllBytes(ChatMediaJobsTest.picture("dog.png").toPath());
        for (int i = 0; i < 13; i++) picture(bob, ChatSteps.me(), "dog" + i + ".png", dog);
        for (int i = 0; i < 2; i++) send(bob, ChatSteps.me(), "video", "video/mp4", "wave" + i + ".mp4", VIDEO);
        ChatSteps.waitFor(host, "bob's 13 pictures on the phone", () -> ChatMediaJobsTest.fetched(".png") == 13 ? true : null);
        // the open chat draws each of them (none keeps its download ring), row by row as the user scrolls
        ExpandableListView rows = (ExpandableListView) chat.findViewById(android.R.id.list);
        ChatSteps.waitFor(host, "bob's 13 pictures drawn in the chat", () -> {
            int drawn = 0;
            for (int g = 0; g < rows.getExpandableListAdapter().getGroupCount(); g++) {
                if (!(rows.getExpandableListAdapter().getGroup(g) instanceof ChatImageMessage)) continue;
                int flat = rows.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                rows.setSelection(flat);
                host.settle(100);
                View row = rows.getChildAt(flat - rows.getFirstVisiblePosition());
                View ring = row == null ? null : row.findViewById(R.id.chat_image_left_download_progressbar);
                if (row != null && ChatMediaJobsTest.pictures(row) == 1 && (ring == null || !ring.isShown())) drawn++;
            }
            return drawn == 13 ? true : null;
        });

        // a picture from the phone's gallery, sent from the chat's picture panel (its More pictures),
        // reaches Bob;
        // Bob's picture comes back and shows in the chat
        AppHost.serverConfig("featureEnable_multiSelect", false);
        AppHost.otherApps = intent -> Intent.ACTION_PICK.equals(intent.getAction())
                ? new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)))
                : AppHost.userAllowsPermissions(intent);
        View take = chat.findViewById(R.id.timelineAttachTopButons).findViewById(R.id.timeLineTakePicture);
        com.tortanor.call.CallSteps.tap(host, R.id.attach);
        host.settle(500);
        ChatSteps.touch(take);
        host.settle(1000);
        com.tortanor.call.CallSteps.tap(host, R.id.btn_show_more_images);
        ChatMediaJobsTest.sendPreviewed(host);
        host.settle(1000);
        ChatSteps.waitFor(host, "the picture at bob", () -> bob.receivedContent("image"));
        picture(bob, ChatSteps.me(), "dog.png", dog);
        ChatSteps.waitFor(host, "bob's picture on the phone", () -> ChatMediaJobsTest.fetched(".png") == 14 ? true : null);
        // Bob's video, fetched too (on Wi-Fi), is the videos tab's
        send(bob, ChatSteps.me(), "video", "video/mp4", "surf.mp4", VIDEO);
        ChatSteps.waitFor(host, "bob's video on the phone", () -> ChatMediaJobsTest.fetched(".mp4") == 3 ? true : null);

        // the chat's menu opens Bob's info; its shared media's photos tab holds the 15 pictures: it
        // shows 12, and Show more opens them all
        ChatSteps.menu(host, R.id.action_info);
        UserProfileActivity info = host.waitFor(UserProfileActivity.class, 5000);
        ChatSteps.waitForText(host, info.getString(R.string.shared_media_photos_tab));
        ChatSteps.tap(host, info.getString(R.string.shared_media_photos_tab));
        View media = info.findViewById(R.id.shared_media_gridview);
        ChatSteps.waitFor(host, "the photos", () -> ((GridView) media).getCount() == 12 ? true : null);
        assertEquals("15", ((TextView) media.getRootView().findViewById(R.id.shared_media_image_count_tv)).getText().toString());
        AppHost.screenshot(info, "shared-media");
        ChatSteps.tap(host, info.getString(R.string.shared_media_show_more));
        UserSharedMediaActivity all = host.waitFor(UserSharedMediaActivity.class, 5000);
        ChatSteps.waitFor(host, "all photos", () -> ((GridView) all.findViewById(R.id.shared_media_gridview)).getCount() == 15 ? true : null);
        all.onBackPressed();
        host.waitFor(UserProfileActivity.class, 5000);
        ChatSteps.tap(host, info.getString(R.string.shared_media_videos_tab));
        ChatSteps.waitFor(host, "the videos", () -> media.isShown() && ((GridView) media).getCount() == 3 ? true : null);
    }

    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    /** Bob sends the user a picture as his app does: uploads it, then a 1:1 image message naming it. */
    private static void picture(Peer from, String to, String name, byte[] data) throws Exception {
        send(from, to, "image", "image/png", name, data);
    }

    /** Bob sends the user a file of that content type as his app does: uploads it, then a 1:1 message naming it. */
    static void send(Peer from, String to, String type, String mime, String name, byte[] data) throws Exception {
        String content = UUID.randomUUID().toString();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppHost.backend().url() + "/v1.3/devices/content?key="
                + from.token + "&content_uuid=" + content + "&content_type=" + type).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", mime);
        c.getOutputStream().write(data);
        assertEquals(200, c.getResponseCode());
        JSONObject m = new JSONObject().put("UUID", UUID.randomUUID().toString()).put("messageType", "chat").put("destination", to)
                .put("contentType", type).put("message", new JSONObject().put("mimeType", mime).put("content_uuid", content)
                        .put("content_name", name).put("file_extension", name.substring(name.lastIndexOf('.') + 1)).put("file_length_bytes", data.length));
        SdkSteps.rest("POST", "/v1.3/devices/messages?key=" + from.token, new JSONObject().put("message", m).toString());
    }
}
