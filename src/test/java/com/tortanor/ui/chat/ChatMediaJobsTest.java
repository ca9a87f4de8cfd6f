package com.tortanor.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.talsatix.R;
import com.tortanor.AppHost;
import com.tortanor.PhoneMicrophone;
import com.tortanor.ui.MapActivity;
import com.tortanor.ui.MediaViewActivity;
import com.tortanor.ui.MultiSelectGalleryActivity;
import com.tortanor.ui.SelectFileActivity;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.register.OnboardingSteps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** In a group chat: a picture, a file, a location and a voice message, sent and received. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {

    @Test
    public void mediaGoEachWay() throws Exception {
        AppHost.otherApps = AppHost::userAllowsPermissions;
        AppHost host = AppHost.registerNewUser("US", "2025550601");
        Peer bob = Peer.signUp("2025550602"), carol = Peer.signUp("2025550603");
        String group = bob.group("Photos", ChatSteps.me(), carol.fullId);
        AppHost.cameraTook("beach.jpg"); // a photo the user took with the phone's camera
        TimeLineActivity chat = ChatSteps.openConversation(host, "Photos");

        // 27: the picture panel shows the phone's pictures (the storage allowed with writing), and
        // its More pictures the app's gallery: the albums of the phone's media store, the camera's among them; a picture picked there and
        // done with reaches Bob and shows in the chat; Bob's picture comes in and is fetched onto the phone
        attachPanel(host, chat, R.id.timeLineTakePicture);
        com.tortanor.call.CallSteps.tap(host, R.id.btn_show_more_images);
        MultiSelectGalleryActivity gallery = host.waitFor(MultiSelectGalleryActivity.class, 5000);
        View albums = gallery.findViewById(R.id.multi_select_grid_view);
        OnboardingSteps.assertShown(ChatSteps.waitFor(host, "the camera's album", () -> ChatSteps.find(albums, "Camera")));
        ChatSteps.tap(host, "Camera");
        GridView pictures = (GridView) gallery.findViewById(R.id.multi_select_single_grid_view);
        View beach = ChatSteps.waitFor(host, "the album's picture", () -> pictures.getChildAt(0));
        OnboardingSteps.assertShown(beach.findViewById(R.id.coverImageView));
        ChatSteps.tapView(host, beach);
        OnboardingSteps.tap(host, gallery, R.id.doneButton);
        host.waitFor(TimeLineActivity.class, 5000);
        host.settle(1000);
        assertEquals("beach.jpg", ChatSteps.waitFor(host, "the picture at bob", () -> bob.receivedContent("image"))
                .getJSONObject("message").getString("content_name"));
        bob.groupFile(group, "image", "image/png", "dog.png", Files.readAllBytes(picture("dog.png").toPath()));
        ChatSteps.waitFor(host, "the picture sent in the chat", () -> pictures(host.top().getWindow().getDecorView()) >= 1 ? true : null);
        ChatSteps.waitFor(host, "bob's picture on the phone", () -> fetched(".png") > 0 ? true : null);

        // 27: the panel's camera offers to take a photo or record a video: the phone's camera app
        // takes the photo of what it sees and records the video; each is previewed and sent to Bob
        File clip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip.mp4");
        Files.write(clip.toPath(), new byte[4096]);
        AppHost.cameraSees(android.graphics.BitmapFactory.decodeFile(picture("photo.png").getPath()));
        AppHost.cameraRecords(clip);
        attachPanel(host, chat, R.id.timeLineCamera);
        ChatSteps.chooseInDialog(host, chat.getString(R.string.attach_take_photo));
        sendPreviewed(host);
        host.settle(1000);
        assertTrue("the photo at bob", ChatSteps.waitFor(host, "the photo at bob", () -> bob.receivedContent("image"))
                .getJSONObject("message").getString("content_name").startsWith("IMG_"));
        attachPanel(host, chat, R.id.timeLineCamera);
        ChatSteps.chooseInDialog(host, chat.getString(R.string.attach_record_video));
        sendPreviewed(host);
        host.settle(1000);
        assertTrue("the video at bob", ChatSteps.waitFor(host, "the video at bob", () -> bob.receivedContent("video"))
                .getJSONObject("message").getString("content_name").startsWith("VID_"));

        // 28: a file from the phone's downloads, picked and confirmed, reaches Bob
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.write(new File(downloads, "menu.pdf").toPath(), "%PDF-1.4 menu".getBytes());
        attachPanel(host, chat, R.id.timeLineTakeFile);
        host.waitFor(SelectFileActivity.class, 5000);
        ChatSteps.tap(host, "menu.pdf");
        assertTrue("the confirmation names the chat", ChatSteps.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "menu.pdf to Photos?") != null);
        ChatSteps.tapDialogButton(host, DialogInterface.BUTTON_POSITIVE);
        host.waitFor(TimeLineActivity.class, 5000);
        assertEquals("menu.pdf", ChatSteps.waitFor(host, "the file at bob", () -> bob.receivedContent("file"))
                .getJSONObject("message").getString("content_name"));
        // the user's own file, tapped in the chat, opens in the phone's document viewer
        OnboardingSteps.tap(host, chat, R.id.attach); // the panel closes
        host.settle(500);
        ChatSteps.waitForText(host, "menu.pdf");
        ChatSteps.waitFor(host, "the sent file opened", () -> {
            ChatSteps.tap(host, "menu.pdf");
            Intent last = host.outsideIntents.get(host.outsideIntents.size() - 1);
            return Intent.ACTION_VIEW.equals(last.getAction()) && "application/pdf".equals(last.getType()) ? true : null;
        });
        // Bob's file shows in the chat with its name; it comes while the phone is on a mobile network (where
        // the app fetches no files by itself): its download button fetches it, and tapped it opens
        // in the phone's document viewer from the open chat
        host.network(android.net.ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE);
        bob.groupFile(group, "file", "application/pdf", "prices.pdf", "%PDF-1.4 prices".getBytes());
        ChatSteps.waitForText(host, "prices.pdf");
        View prices = ChatSteps.find(chat.getWindow().getDecorView(), "prices.pdf");
        while (prices.findViewById(R.id.chat_download_image) == null) prices = (View) prices.getParent();
        OnboardingSteps.tap(host, prices.findViewById(R.id.chat_download_image));
        ChatSteps.waitFor(host, "bob's file opened", () -> {
            ChatSteps.tap(host, "prices.pdf");
            Intent last = host.outsideIntents.get(host.outsideIntents.size() - 1);
            return Intent.ACTION_VIEW.equals(last.getAction()) && "application/pdf".equals(last.getType()) ? true : null;
        });
        host.network(android.net.ConnectivityManager.TYPE_WIFI, 0);

        // 29: the phone knows where it is; the location panel shows the map, its share button
        // sends the place to Bob; Bob's place shows in the chat
        attachPanel(host, chat, R.id.timeLineShareLocation);
        ChatSteps.tapView(host, ChatSteps.find(chat.getWindow().getDecorView(), null, chat.getString(R.string.map_share_location)));
        JSONObject placeSent = ChatSteps.waitFor(host, "the place at bob", () -> bob.receivedContent("location"));
        assertEquals(AppHost.LATITUDE, placeSent.getJSONObject("message").getDouble("location_latitude"), 1e-6);
        // a tap on the panel's map opens the map screen; its Share location sends the place to the chat
        View map = chat.findViewById(R.id.mapView);
        ChatSteps.touch(map);
        host.waitFor(MapActivity.class, 5000);
        com.tortanor.call.CallSteps.tap(host, R.id.share_button);
        host.waitFor(TimeLineActivity.class, 5000);
        JSONObject place = ChatSteps.waitFor(host, "the map screen's place at bob", () -> {
            JSONObject last = bob.receivedContent("location");
            return last != null && !last.optString("UUID").equals(placeSent.optString("UUID")) ? last : null;
        }).getJSONObject("message");
        assertEquals(AppHost.LATITUDE, place.getDouble("location_latitude"), 1e-6);
        android.widget.ExpandableListView rows = (android.widget.ExpandableListView) chat.findViewById(android.R.id.list);
        ChatSteps.waitFor(host, "both places shared in the chat", () -> {
            int mine = 0;
            for (int g = 0; g < rows.getExpandableListAdapter().getGroupCount(); g++) {
                Object row = rows.getExpandableListAdapter().getGroup(g);
                if (row instanceof com.talsatix.event.ChatLocationEvent && !((com.talsatix.event.ChatLocationEvent) row).isIncoming2()) mine++;
            }
            return mine == 2 ? true : null;
        });
        bob.groupSend(group, "location", new JSONObject().put("mimeType", "location/utm").put("location_latitude", 51.5007)
                .put("location_longitude", -0.1246).put("media_map_zoom", 7));
        OnboardingSteps.tap(host, chat, R.id.attach); // the panel closes
        int bobsRow = ChatSteps.waitFor(host, "bob's place in the chat", () -> {
            int g = rows.getExpandableListAdapter().getGroupCount() - 2; // above the end mark
            Object last = rows.getExpandableListAdapter().getGroup(g);
            return last instanceof com.talsatix.event.ChatLocationEvent && ((com.talsatix.event.ChatLocationEvent) last).isIncoming2() ? g : null;
        });
        rows.setSelection(rows.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(bobsRow)));
        host.settle(500);
        View bobsPlace = rows.getChildAt(rows.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(bobsRow))
                - rows.getFirstVisiblePosition()).findViewById(R.id.chat_image);
        ChatSteps.tapView(host, bobsPlace);
        host.settle(500);
        assertEquals("geo:51.5007,-0.1246?q=51.5007,-0.1246()", host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());

        // 31: the voice panel's record button, held and dragged onto accept, records a voice
        // message; Send sends it to Bob
        attachPanel(host, chat, R.id.timeLineRecordVoice);
        ViewGroup recorder = (ViewGroup) chat.findViewById(R.id.record_layout);
        View accept = recorder.findViewById(R.id.acceptButton), mic = recorder.getChildAt(0); // the layout's own button
        float x = mic.getX() + mic.getWidth() / 2f, y = mic.getY() + mic.getHeight() / 2f, to = accept.getX() + accept.getWidth() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        recorder.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        host.settle(1000); // held a second
        while (x < to) { // the finger slides the button onto accept
            x = Math.min(to, x + mic.getWidth() / 4f);
            recorder.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y, 0));
            host.settle(50);
        }
        recorder.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        host.settle(1500);
        OnboardingSteps.tap(host, chat, R.id.btnChatSend);
        assertEquals("amr", ChatSteps.waitFor(host, "the voice message at bob", () -> bob.receivedContent("audio")).getJSONObject("message").getString("file_extension"));
        bob.groupFile(group, "audio", "audio/amr", "hello.amr", PhoneMicrophone.recording(1000));
        // Bob's voice message comes in and shows; it is fetched onto the phone (on Wi-Fi), ready to play
        ChatSteps.waitFor(host, "bob's voice message in the chat", () -> {
            for (int g = 0; g < rows.getExpandableListAdapter().getGroupCount(); g++) {
                Object row = rows.getExpandableListAdapter().getGroup(g);
                if (row instanceof com.talsatix.event.ChatAudioEvent && ((com.talsatix.event.ChatAudioEvent) row).isIncoming2()) return true;
            }
            return null;
        });
        ChatSteps.waitFor(host, "bob's voice message on the phone", () -> fetched(".amr") > 0 ? true : null);
        OnboardingSteps.tap(host, chat, R.id.attach);
        host.settle(500);
        AppHost.screenshot(chat, "media-chat");
    }

    /** How many received files of that extension are on the phone (not thumbnails, not the user's own, kept under .Sent). */
    static long fetched(String extension) {
        File media = com.talsatix.helpers.FileHelper.getAppMainFolder();
        try (java.util.stream.Stream<java.nio.file.Path> files = media.exists() ? Files.walk(media.toPath()) : java.util.stream.Stream.empty()) {
            return files.map(String::valueOf).filter(f -> f.endsWith(extension) && !f.contains("/.Sent/") && !f.contains("/.Thumbnails/")).count();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps Send on the preview of the picture or video picked or taken, once it shows its buttons. */
    static void sendPreviewed(AppHost host) {
        MediaViewActivity preview = host.waitFor(MediaViewActivity.class, 5000);
        host.waitUntil(() -> preview.findViewById(R.id.sendButton).isShown(), 5000, "the preview's buttons");
        OnboardingSteps.tap(host, preview, R.id.sendButton);
    }

    /** Opens the chat's attach panel (unless it shows) and touches its button. */
    private static void attachPanel(AppHost host, Activity chat, int button) {
        View b = chat.findViewById(R.id.timelineAttachTopButons).findViewById(button);
        if (!b.isShown()) {
            OnboardingSteps.tap(host, chat, R.id.attach);
            host.settle(500);
        }
        ChatSteps.touch(b);
        host.settle(1000);
    }

    /** How many pictures the chat rows show. */
    static int pictures(View view) {
        if (!view.isShown()) {
            return 0;
        }
        if (view.getId() == R.id.chat_image && view instanceof ImageView) {
            return ((ImageView) view).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null ? 1 : 0;
        }
        int n = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += pictures(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }

    /** A picture in the phone's storage. */
    static File picture(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
