package com.tortanor.ui.chat;

import com.tortanor.sdk.SdkSteps;
import com.tortanor.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/** Another phone on the stand-in backend: a user signed up by SMS, talking to it over its REST API. */
final class Peer {
    final String phone, fullId, token;

    private Peer(String phone, JSONObject credentials) throws Exception {
        this.phone = phone;
        this.fullId = credentials.getString("full_user_id");
        this.token = credentials.getString("user_access_token");
    }

    /** Signs the number up (or in, on another device, when its user exists) as the registration screens do. */
    static Peer signUp(String phone) throws Exception {
        String domain = SdkSteps.rest("GET", "/v1.3/domains/accesstokens?key=" + AppHost.DOMAIN_API_KEY, null).getString("domain_access_token");
        JSONObject number = new JSONObject().put("user_country_code", "US").put("user_phone_number", phone);
        SdkSteps.rest("POST", "/v1.3/domains/verifications/smss?key=" + domain, number.toString());
        number.put("validation_code", AppHost.backend().validationCode("US", phone)).put("device_native_id", "peer-" + phone);
        return new Peer(phone, SdkSteps.rest("POST", "/v1.3/api_wrappers/registrations?key=" + domain, number.toString()));
    }

    /** Sends a text to the user; returns its id. */
    String text(String to, String text) throws Exception {
        String uuid = UUID.randomUUID().toString();
        JSONObject m = new JSONObject().put("UUID", uuid).put("messageType", "chat").put("destination", to)
                .put("contentType", "text").put("message", new JSONObject().put("mimeType", "text/plain").put("text", text));
        SdkSteps.rest("POST", "/v1.3/devices/messages?key=" + token, new JSONObject().put("message", m).toString());
        return uuid;
    }

    /** Makes a group with the users; returns its id. */
    String group(String name, String... members) throws Exception {
        String id = SdkSteps.rest("POST", "/v1.3/users/chatgroups?key=" + token, new JSONObject().put("group_name", name).toString()).getString("group_id");
        SdkSteps.rest("POST", "/v1.3/users/chatgroups/chatgroup/members?key=" + token,
                new JSONObject().put("group_id", id).put("members", new JSONArray(java.util.Arrays.asList(members))).toString());
        return id;
    }

    /** Sends a text to the group. */
    void groupText(String group, String text) throws Exception {
        groupSend(group, "text", new JSONObject().put("mimeType", "text/plain").put("text", text));
    }

    /** Sends the group a message of that content type (text, location, ...) holding the message body. */
    void groupSend(String group, String contentType, JSONObject body) throws Exception {
        JSONObject m = new JSONObject().put("UUID", UUID.randomUUID().toString()).put("messageType", "groupChat").put("group_id", group)
                .put("contentType", contentType).put("message", body);
        SdkSteps.rest("POST", "/v1.3/users/chatgroups/chatgroup/messages?key=" + token, new JSONObject().put("message", m).toString());
    }

    /** The group as the server holds it for this phone. */
    JSONObject groupInfo(String group) {
        try {
            return SdkSteps.rest("GET", "/v1.3/users/chatgroups/chatgroup?key=" + token + "&group_id=" + java.net.URLEncoder.encode(group, "UTF-8"), null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The last waiting event of that type (chat, groupChat, chatRead, chatGroupLeave, ...); null when none waits. */
    JSONObject received(String messageType) {
        try {
            JSONArray events = inbox();
            JSONObject last = null;
            for (int i = 0; i < events.length(); i++) {
                if (messageType.equals(events.getJSONObject(i).optString("messageType"))) last = events.getJSONObject(i);
            }
            return last;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The last waiting message of that content type (image, file, location, audio, ...); null when none waits. */
    JSONObject receivedContent(String contentType) {
        try {
            JSONArray events = inbox();
            JSONObject last = null;
            for (int i = 0; i < events.length(); i++) {
                if (contentType.equals(events.getJSONObject(i).optString("contentType"))) last = events.getJSONObject(i);
            }
            return last;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The waiting receipt (chatRemoteAck, chatRead) for the message; null when none waits. */
    JSONObject receipt(String messageType, String uuid) {
        JSONObject r = received(messageType);
        return r != null && uuid.equals(r.optString("UUID")) ? r : null;
    }

    /** The waiting message with that text; null when none waits. */
    JSONObject receivedText(String text) {
        try {
            JSONArray events = inbox();
            for (int i = 0; i < events.length(); i++) {
                JSONObject m = events.getJSONObject(i).optJSONObject("message");
                if (m != null && text.equals(m.optString("text"))) return events.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Tells the user this phone is typing to them, or stopped, as its app does. */
    void typing(String to, boolean typing) throws Exception {
        JSONObject m = new JSONObject().put("UUID", UUID.randomUUID().toString()).put("messageType", "private").put("destination", to)
                .put("message", new JSONObject().put("type", "typing").put("state", typing ? "typing" : "idle").put("contentType", "text"));
        SdkSteps.rest("POST", "/v1.3/users/messages/event?key=" + token, new JSONObject().put("message", m).toString());
    }

    /** Marks the message read, as its app does once its user has seen it. */
    void read(String uuid) throws Exception {
        SdkSteps.rest("POST", "/v1.3/devices/messages/read?key=" + token + "&messages="
                + java.net.URLEncoder.encode(new JSONArray().put(uuid).toString(), "UTF-8"), null);
    }

    /**
     * Sends the group a file as its app does: uploads its content, then a message of that content
     * type (image, file, audio) naming it.
     */
    void groupFile(String group, String contentType, String mimeType, String name, byte[] data) throws Exception {
        String content = UUID.randomUUID().toString();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppHost.backend().url() + "/v1.3/devices/content?key=" + token
                + "&content_uuid=" + content + "&content_type=" + contentType).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", mimeType);
        c.getOutputStream().write(data);
        if (c.getResponseCode() != 200) throw new AssertionError("upload: " + c.getResponseCode());
        String ext = name.substring(name.lastIndexOf('.') + 1);
        JSONObject m = new JSONObject().put("UUID", UUID.randomUUID().toString()).put("messageType", "chat").put("group_id", group)
                .put("contentType", contentType).put("message", new JSONObject().put("mimeType", mimeType).put("content_uuid", content)
                        .put("content_name", name).put("file_extension", ext).put("file_length_bytes", data.length));
        SdkSteps.rest("POST", "/v1.3/users/chatgroups/chatgroup/messages?key=" + token, new JSONObject().put("message", m).toString());
    }

    /** The events waiting for this phone (messages, receipts, group notices). */
    JSONArray inbox() throws Exception {
        return SdkSteps.rest("GET", "/v1.3/devices/messages?key=" + token, null).getJSONArray("messages");
    }

    /** Takes the waiting events as delivered, as the phone's app does once it has them. */
    void ack(JSONArray events) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < events.length(); i++) ids.put(events.getJSONObject(i).getString("UUID"));
        SdkSteps.rest("DELETE", "/v1.3/devices/messages?key=" + token + "&messages=" + java.net.URLEncoder.encode(ids.toString(), "UTF-8"), null);
    }
}
