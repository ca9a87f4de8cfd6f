package com.tortanor.call;

import com.tortanor.sdk.SdkSteps;

import com.tortanor.AppHost;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Another phone on the stand-in backend: a provisioned user, subscribed to the gateway, listening on its channel. */
public final class Phone extends WebSocketClient {
    final String fullId, key;
    static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 RTP/SAVPF 0\r\n"
            + "c=IN IP4 127.0.0.1\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";
    /** A video offer as a phone's WebRTC makes it: audio, and video in 32 codecs with their parameters and feedback (over 4 KB). */
    static final String VIDEO_SDP = SDP + "m=video 9 RTP/SAVPF" + IntStream.range(96, 128).mapToObj(pt -> " " + pt).collect(Collectors.joining())
            + "\r\nc=IN IP4 127.0.0.1\r\n" + IntStream.range(96, 128).mapToObj(pt -> "a=rtpmap:" + pt + " H264/90000\r\na=fmtp:" + pt
            + " level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\na=rtcp-fb:" + pt + " nack\r\na=rtcp-fb:" + pt
            + " nack pli\r\na=rtcp-fb:" + pt + " ccm fir\r\n").collect(Collectors.joining()) + "a=sendrecv\r\n";
    final List<JSONObject> events = new CopyOnWriteArrayList<>();

    private Phone(URI channel, String fullId, String key) {
        super(channel);
        this.fullId = fullId;
        this.key = key;
    }

    static Phone provision(String userId) throws Exception {
        String domainToken = rest("GET", "/v1.3/domains/accesstokens?key=" + AppHost.DOMAIN_API_KEY, null)
                .getJSONObject("result").getString("domain_access_token");
        return subscribe(rest("GET", "/v1.3/domains/provision/users/user?key=" + domainToken + "&user_id=" + userId, null).getJSONObject("result"));
    }

    /** A phone whose user signed up by SMS with that (US) number. */
    public static Phone register(String number) throws Exception {
        String domainToken = rest("GET", "/v1.3/domains/accesstokens?key=" + AppHost.DOMAIN_API_KEY, null)
                .getJSONObject("result").getString("domain_access_token");
        JSONObject n = new JSONObject().put("user_country_code", "US").put("user_phone_number", number);
        rest("POST", "/v1.3/domains/verifications/smss?key=" + domainToken, n.toString());
        n.put("validation_code", AppHost.backend().validationCode("US", number)).put("device_native_id", number);
        return subscribe(rest("POST", "/v1.3/api_wrappers/registrations?key=" + domainToken, n.toString()).getJSONObject("result"));
    }

    private static Phone subscribe(JSONObject me) throws Exception {
        String key = me.getString("user_access_token");
        JSONObject sub = rest("POST", "/rest/version/1/user/" + me.getString("full_user_id") + "/subscription?key=" + key, "{}")
                .getJSONObject("subscribeResponse");
        Phone phone = new Phone(new URI("ws://127.0.0.1:" + AppHost.backend().socketPort()
                + sub.getJSONObject("subscriptionParams").getString("notificationChannel")), me.getString("full_user_id"), key);
        // another phone's threads are not the app's process's
        Thread connecting = new Thread(AppHost.OTHER_MACHINES, () -> {
            try {
                phone.connectBlocking();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        connecting.start();
        connecting.join();
        return phone;
    }

    /** A gateway request of this phone (path after /rest/version/1/user/&lt;me&gt;/); returns the reply's wrapped object. */
    JSONObject gateway(String method, String path, String body) throws Exception {
        JSONObject reply = rest(method, "/rest/version/1/user/" + fullId + "/" + path + (path.contains("?") ? "&" : "?") + "key=" + key, body);
        return reply.getJSONObject(reply.keys().next());
    }

    /** As gateway(), failing as an assertion error. */
    JSONObject gatewayQuietly(String method, String path, String body) {
        try {
            return gateway(method, path, body);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A callControlRequest with this phone's media description, to the given address (or none). */
    static String request(String type, String to) {
        return request(type, to, SDP);
    }

    /** A callControlRequest with that media description. */
    static String request(String type, String to, String sdp) {
        try {
            JSONObject req = new JSONObject().put("type", type).put("sdp", sdp);
            if (to != null) req.put("to", "<sip:" + to + ">");
            return new JSONObject().put("callControlRequest", req).toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Calls that user through the gateway (once the app has registered there); returns the
     * caller's session. Events seen so far are forgotten, so await() waits for this call's.
     */
    public JSONObject call(String to) {
        return call(to, SDP);
    }

    /** Calls that user with that media description (see call(to)). */
    JSONObject call(String to, String sdp) {
        forget();
        return SdkSteps.await("the callee's gateway registration", () -> {
            JSONObject r = gatewayQuietly("POST", "callControl", request("callStart", to, sdp));
            return r.optInt("statusCode") == 0 ? r : null;
        });
    }

    /** Answers the call offered to this phone. */
    void answer() throws Exception {
        gateway("PUT", "callControl/callSessions/" + await("call").getJSONObject("sessionParams").getString("sessionData"),
                request("callAnswer", null));
    }

    /** The messages and events the backend holds for this phone's user (its SDK inbox). */
    org.json.JSONArray inbox() {
        try {
            return SdkSteps.rest("GET", "/v1.3/devices/messages?key=" + key, null).getJSONArray("messages");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Forgets the notifications seen so far: await() then waits for new ones. */
    void forget() {
        events.clear();
    }

    /** Declines the call offered to this phone. */
    void reject() throws Exception {
        String sid = await("call").getJSONObject("sessionParams").getString("sessionData");
        gateway("POST", "calldisposition", new JSONObject().put("callDispositionRequest",
                new JSONObject().put("action", "reject").put("sessionData", sid)).toString());
    }

    /** The first notification of that type, running the app until it comes. */
    JSONObject await(String eventType) {
        return SdkSteps.await(eventType + " to " + fullId, () -> {
            for (JSONObject e : events) {
                if (eventType.equals(e.optString("eventType"))) return e;
            }
            return null;
        });
    }

    static JSONObject rest(String method, String pathAndQuery, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.backend().url() + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject event = new JSONObject(message).getJSONObject("notificationMessage");
            events.add(event);
            if ("startCallUpdate".equals(event.optString("eventType"))) {
                // as a phone does, it takes the update (hold, video) and answers it: held media is received only
                String offer = event.getJSONObject("sessionParams").optString("sdp");
                String answer = SDP.replace("a=sendrecv", offer.contains("a=sendonly") ? "a=recvonly" : "a=sendrecv");
                String sid = event.getJSONObject("sessionParams").getString("sessionData");
                new Thread(() -> gatewayQuietly("PUT", "callControl/callSessions/" + sid, request("respondCallUpdate", null, answer))).start();
            }
        } catch (org.json.JSONException ignored) {
            // not a notification
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
