package com.ixroto.kandy.api.services.profile;

import android.net.Uri;
import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.chats.ImageMessage;
import com.ixroto.kandy.response.ServiceRequest;
import com.ixroto.kandy.events.model.JsonSerializable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile data exchanged with the server. The first name is kept in the inherited requestId field
 * and the image in the inherited service and uri fields, which is what the getters below return.
 */
public final class UserProfileParams extends ServiceRequest implements JsonSerializable, com.ixroto.kandy.api.services.profile.UserProfileInfo {

    private UUID imageId;
    private UserUri fullUserId;
    private JSONObject privateData;
    /** Image URI that stands for "no image" (the app sets Uri.EMPTY when the photo is removed). */
    public static final Uri EMPTY_IMAGE = Uri.EMPTY;

    /**
     * Set the image path by given uri.
     *
     * @param src the path to file to send
     * @throws KandyGeneralException
     */
    public void setImage(final Uri src) throws KandyGeneralException {
        // Delegates to the inherited initService; any KandyGeneralException from it passes through
        // to the caller.
        initService(src);
    }

    /**
     * Get the first name.
     * @return a first name
     */
    public String getFirstName() {
        return requestId;
    }

    /**
     * Get the image file message.
     * @return the file message.
     */
    public ImageMessage getUserStatus() {
        return service;
    }

    /**
     * Get the image path.
     * @return a path.
     */
    public Uri getImageUri() {
        return uri;
    }

    /**
     * Get the private user data.
     * @return  JSON data
     */
    public JSONObject getPrivateData() {
        return privateData;
    }

    /**
     * Set the private user data.
     */
    public void setPrivateData(final JSONObject privateData) {
        this.privateData = privateData;
    }

    /**
     * Get the id of the profile image.
     * @return the file id.
     */
    /** The id of the profile image. */
    @Override
    public UUID e() {
        return getImageId();
    }

    public UUID getImageId() {
        return imageId;
    }

    /**
     * Get the full user uri of that profile.
     * @return  the full user uri.
     */
    public UserUri getFullUserId() {
        return fullUserId;
    }

    /**
     * Convert to JSON.
     */
    @Override
    public JSONObject toJson() {
        // Only fields that are set are written; fullUserId is never written here, only read back
        // in fromJson.
        final JSONObject request = new JSONObject();
        // TextUtils.isEmpty covers both null and "", so a blank first name is never sent.
        if (!TextUtils.isEmpty(requestId)) {
            try {
                request.put("first_name", requestId);
            } catch (final JSONException e) {
                KandyLog.logError("KandyUserProfileParams", "toJson: " + e.getLocalizedMessage());
            }
        }
        if (imageId != null) {
            try {
                // The id is sent in the UUID's standard string form.
                request.put("image_details", imageId.toString());
            } catch (final JSONException e) {
                KandyLog.logError("KandyUserProfileParams", "toJson: " + e.getLocalizedMessage());
            }
        }
        if (privateData != null) {
            try {
                request.put("user_private_data", privateData);
            } catch (final JSONException e) {
                KandyLog.logError("KandyUserProfileParams", "toJson: " + e.getLocalizedMessage());
            }
        }
        return request;
    }

    /**
     * Fill from JSON.
     */
    @Override
    public void fromJson(final JSONObject json) {
        // json must not be null. Every key is optional, and a field whose key is absent keeps its
        // current value.
        if (json.has("first_name")) {
            try {
                this.requestId = json.getString("first_name");
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyUserProfileParams", ": initFromJSON: failed parse result" + e.getLocalizedMessage());
            }
        }

        if (json.has("image_details")) {
            try {
                final String imageId = json.getString("image_details");
                // An empty image_details clears the id to null. A string not in UUID form makes
                // UUID.fromString throw IllegalArgumentException out of fromJson.
                this.imageId = TextUtils.isEmpty(imageId) ? null : UUID.fromString(imageId);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyUserProfileParams", ": initFromJSON: failed parse result" + e.getLocalizedMessage());
            }
        }

        if (json.has("full_user_id")) {
            try {
                final String fullUri = json.getString("full_user_id");
                // A KandyGeneralException from building the UserUri is logged, and fullUserId
                // keeps its previous value.
                this.fullUserId = new UserUri(fullUri);
            } catch (final JSONException e) {
                KandyLog.logWarn("KandyUserProfileParams", ": initFromJSON: failed parse result" + e.getLocalizedMessage());
            } catch (final KandyGeneralException e) {
                KandyLog.logError("KandyUserProfileParams", ": initFromJSON: failed parse result" + e.getLocalizedMessage());
            }
        }

        // user_private_data wins when both keys exist; user_data is read only as a fallback.
        if (json.has("user_private_data") || json.has("user_data")) {
            final String source = json.has("user_private_data") ? "user_private_data" : "user_data";
            try {
                // A value that is not a JSON object is logged, and privateData keeps its previous
                // value.
                this.privateData = json.getJSONObject(source);
            } catch (final JSONException e) {
                KandyLog.logError("KandyUserProfileParams", "initFromJson: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("user_profile: [");
        if (!TextUtils.isEmpty(requestId)) {
            builder.append("first_name:" + requestId);
        }
        builder.append(" , ");
        if (imageId != null) {
            builder.append("image_details:" + imageId.toString());
        }
        builder.append(" , ");
        if (fullUserId != null) {
            builder.append("full_user_id:" + fullUserId.getUri());
        }
        builder.append("]");
        return builder.toString();
    }
}
