/*
 * Builds a chat event either locally, from a destination and a body, or from a server JSON event,
 * and can write it back out as a nested JSON envelope. fromJson reads the destination, then the
 * SMS extras, then the sender, then the content, each in its own try block, so a missing key is
 * only logged and leaves that field as it was. The content type string picks which BaseMessageData
 * subclass is created, and that object then parses the inner message object. markVoiceMail must be
 * called before fromJson for audio content to become voicemail data.
 */
package com.ixroto.kandy.chat.message.content;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.MessageBase;
import com.ixroto.kandy.api.services.chats.MessageRecord;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.DidInfo;
import com.ixroto.kandy.message.file.SmsMessageData;
import com.ixroto.kandy.events.model.EventType;
import com.ixroto.kandy.events.model.KandyEvent;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatMessage extends KandyEvent implements MessageRecord {

    protected UserUri destinationUri;
    protected BaseMessageData content;
    protected UserUri sender;
    /**
     * Set only by markVoiceMail, and read only in fromJson to pick voicemail data over plain audio
     * data.
     */
    private boolean voiceMail;
    protected String didInId;
    protected SmsMessageData smsData;
    /**
     * Read from additional_data in fromJson; getConversationId returns it, or "" when it was never
     * set.
     */
    protected String immmrType;

    /**
     * Delegates to the text constructor and then replaces that text content with the body itself.
     * A body that is not a BaseMessageData throws ClassCastException, and a null body leaves
     * content null.
     */
    public ChatMessage(UserUri to, MessageBase body) {
        this(to, body != null ? body.getText() : null);
        this.content = (BaseMessageData) body;
    }

    public ChatMessage(UserUri to, String text) {
        this.destinationUri = to;
        this.content = new TextMessageData(text);
        // Locally built messages start as outgoing; only fromJson sets incoming to true.
        incoming = false;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);

        String smsDataTag = "smsData";
        String additionalDataTag = "additional_data";

        // init destination
        boolean isGroup = json.has("group_id");
        // A failure here is only logged, destinationUri keeps its previous value, and parsing goes
        // on. Group failures are logged as warnings and contact failures as errors.
        try {
            if (isGroup) {
                // Group ids are normalized before use, while contact destinations are taken as
                // given, apart from the domain swap below.
                String destination = UserUri.normalizeUri(json.getString("group_id"));
                destinationUri = new UserUri(destination, AddressType.GROUP);
            } else {
                String destination = json.getString("destination");
                // String.replace swaps every occurrence of "external" for the signed-in account's
                // domain, not only the domain part.
                if (destination.contains("external")) {
                    // change the domain
                    destination = destination.replace("external",
                        Kandy.getSessionService().getAccount().getDomain());
                }
                destinationUri = new UserUri(destination, AddressType.CONTACT);
            }
        } catch (JSONException jex) {
            KandyLog.logWarn("KandyMessage", "initFromJson:  " + jex.getLocalizedMessage());
        } catch (KandyGeneralException ex) {
            if (isGroup) {
                KandyLog.logWarn("KandyMessage", "initFromJson: isGroup: " + isGroup + " " + ex
                    .getLocalizedMessage(), ex);
            } else {
                KandyLog.logError("KandyMessage", "initFromJson: isGroup: " + isGroup + " " + ex
                    .getLocalizedMessage(), ex);
            }
        }

        // init smsData
        try {
            // Each lookup here throws on a missing key and ends the whole block. So smsData can
            // already be set while immmrType and didInId stay unset.
            JSONObject additionalData = json.getJSONObject(additionalDataTag);
            JSONObject smsJson = additionalData.getJSONObject(smsDataTag);

            smsData = new SmsMessageData();
            smsData.fromJson(smsJson);

            immmrType = additionalData.getString("immmrMessageType");

            // Get DID for Incoming msg
            JSONObject didTag = additionalData.getJSONObject("didInData");
            DidInfo didInfo = new DidInfo();
            didInfo.fromJson(didTag);

            didInId = didInfo.getDid();

        } catch (JSONException jex) {
            KandyLog.logWarn("KandyMessage", "initFromJson:  " + jex.getLocalizedMessage());
        }

        // init sender info
        try {
            JSONObject sender = json.getJSONObject("sender");
            String from = sender.getString("full_user_id");
            this.sender = new UserUri(from, AddressType.CONTACT);
        } catch (JSONException jex) {
            KandyLog.logWarn("KandyMessage",
                "initFromJson:  " + jex.getLocalizedMessage(), jex);
        } catch (KandyGeneralException ex) {
            KandyLog.logWarn("KandyMessage",
                "initFromJson:  " + ex.getLocalizedMessage(), ex);
        }
        // Set even when any of the blocks above failed.
        incoming = true;

        // init body
        String contentType = null;
        try {
            contentType = json.getString("contentType");
        } catch (JSONException jex) {
            KandyLog.logWarn("KandyMessage", "initFromJson:  " + jex.getLocalizedMessage(), jex);
        }
        // With no content type, content keeps whatever it held before, such as the constructor's
        // text data, and the message object is never read.
        if (contentType == null) {
            KandyLog.logWarn("KandyMessage", "initFromJson:  no data type (contentType) in massage");
            return;
        }

        JSONObject message = null;
        try {
            // If this fails, message stays null and is still passed to content.fromJson below.
            message = json.getJSONObject("message");
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMessage", "initFromJson:  " + e.getLocalizedMessage(), e);
        }

        ContentType cType = ContentType.UNKNOWN;
        try {
            // Uppercasing with Locale.US keeps the enum lookup independent of the device locale.
            // For example, "image" becomes IMAGE and yields a GroupImage. Any name the enum lacks
            // leaves cType as UNKNOWN.
            cType = ContentType.valueOf(contentType.toUpperCase(Locale.US));
        } catch (Exception ex) {
            KandyLog.logError("KandyMessage", "initFromJson:  " + ex.getLocalizedMessage(), ex);
        }

        switch (cType) {
            case AUDIO:
                // Audio becomes voicemail only if markVoiceMail ran before this call.
                if (voiceMail) {
                    content = new VoiceMailMessageData();
                } else {
                    content = new AudioMessageData();
                }
                break;
            case CONTACT:
                content = new ContactMessageData();
                break;
            case FILE:
                content = new MediaMessage();
                break;
            case IMAGE:
                content = new GroupImage();
                break;
            case LOCATION:
                content = new LocationMessageData();
                break;
            case TEXT:
                content = new TextMessageData("");
                break;
            case VIDEO:
                content = new VideoMessageData();
                break;
            case CUSTOM:
                content = new CustomMessageData();
                break;
            default:
                KandyLog.logWarn("KandyMessage", "initFromJson:  unknown mime type in massage");
                // Unknown types get empty text, and the message object is not parsed.
                content = new TextMessageData("");
                return;
        }
        // The new content object fills itself from the inner message object.
        content.fromJson(message);

    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JSONObject message;

        try {
            // The type goes on the wire under the name events are read by ("chat", "sms").
            json.put("messageType", getMessageType().getName());
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMessage", "toJson:  " + e.getLocalizedMessage(), e);
        }

        // The sender is the current user's user name, and it is left out when that is null.
        String source = Kandy.getSessionService().getCurrentUser().getUserName();
        if (source != null) {
            try {
                json.put("sender", source);
            } catch (JSONException e) {
                KandyLog.logWarn("KandyMessage", "toJson:  " + e.getLocalizedMessage(), e);
            }
        }

        // Groups are written as their user name under group_id, and contacts as their full uri
        // under destination. Nothing is written when the uri is null.
        if ((destinationUri != null) && (destinationUri.getUri() != null)) {
            if (AddressType.GROUP.equals(destinationUri.getType())) {
                try {
                    json.put("group_id", destinationUri.getUserName());
                } catch (JSONException jex) {
                    KandyLog.logWarn("KandyMessage", "toJson:  " + jex.getLocalizedMessage(), jex);
                }
            } else {
                try {
                    json.put("destination", destinationUri.getUri());
                } catch (JSONException jex) {
                    KandyLog.logWarn("KandyMessage", "toJson:  " + jex.getLocalizedMessage(), jex);
                }
            }
        }


        message = null;
        // When content is null, message stays null, and org.json's put with a null value removes
        // the key instead of writing it.
        if (content != null) {
            message = content.toJson();
            try {
                json.put("contentType",
                    content.getContentType().toString().toLowerCase(Locale.ENGLISH));
            } catch (JSONException jex) {
                KandyLog.logWarn("KandyMessage", "toJson:  " + jex.getLocalizedMessage(), jex);
            }
        }

        // The result has the shape {"message": {event fields, "contentType", "message": {content
        // fields}}}.
        JSONObject envelope = new JSONObject();

        try {
            json.put("message", message);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMessage", "toJson:  " + e.getLocalizedMessage(), e);
        }
        try {
            envelope.put("message", json);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMessage", "toJson:  " + e.getLocalizedMessage(), e);
        }
        return envelope;
    }

    @Override
    public final EventType getEventType() {
        return EventType.CHAT_MESSAGE;
    }

    @Override
    public final boolean isRead() {
        return incoming;
    }

    @Override
    public final UserUri getFrom() {
        return destinationUri;
    }

    @Override
    public final UserUri getTo() {
        return sender;
    }

    @Override
    public final MessageBase getBody() {
        return content;
    }

    @Override
    public final String getConversationId() {
        return (immmrType != null) ? immmrType : "";
    }

    @Override
    public final SmsMessageData getAttachment() {
        return (smsData != null) ? smsData : null;
    }

    /**
     * Must come before fromJson, which is where the flag picks the audio subclass.
     */
    public final void markVoiceMail() {
        voiceMail = true;
    }

}
