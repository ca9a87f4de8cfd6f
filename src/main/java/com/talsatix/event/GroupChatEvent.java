/*
 * Turns group management changes into localized timeline text for a GROUP_CHAT event. getLabel and
 * setData both rebuild the text through buildMessage from the stored type code data1,
 * getAdditionalText and getText. Along the way, user ids become contact display names and the
 * current user becomes a "you" string. updateMessage builds the same kinds of sentences from raw
 * ids without any name lookup and keeps them in the message field, which readFromCursor also fills
 * from the stored data. All text comes from string resources of the application context.
 */
package com.talsatix.event;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.comm.answer.CallException;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.log.LogManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class GroupChatEvent extends ChatMessage {
    /**
     * Set by the two-argument constructor, updateMessage or readFromCursor; null after the no-arg
     * constructor until one of them runs.
     */
    private String message;

    public GroupChatEvent() {
    }

    /**
     * The identifier argument is kept as the message text, and the GROUP_CHAT type code is stored
     * under the "type" key of values.
     */
    public GroupChatEvent(final String identifier, final Date timestamp) {
        this.message = identifier;
        this.timestamp = timestamp;
        this.values.put("type", EventType.GROUP_CHAT.toInt());
    }

    @Override
    public final String getTitle()
    {
        return super.getTitle();
    }

    public final String getMessage() {
        return message;
    }

    // Turns a user id or a comma-separated list of user ids into display names.
    private static String toDisplayNames(String str) {
        // There are three cases. The exact current username becomes the "you" string. A comma list
        // is split, and each part has the username replaced by "you" before lookup. Anything else
        // is looked up as one id. str must be non-null; buildMessage only calls this for non-null
        // values.
        final String self = KandyApplication.getInstance().getUsername();
        String newStr;

        if ((str.equals(self))){
            newStr = KandyApplication.getInstance().getStringResource(R.string.group_details_you);
        } else if (str.contains(",")) {
            // String.split drops trailing empty parts, so "u1," yields one part. Example: "u1,u2"
            // where only u1 has a contact name N gives "N, u2", with the separator only between
            // parts.
            String[] a = str.split(",");
            newStr = "";
            for (int i = 0; i < a.length; ++i) {
                newStr += resolveDisplayName(replaceSelfWithYou(a[i]));
                if (i < a.length -1) {
                    newStr += ", ";
                }
            }
        } else {
            newStr = resolveDisplayName(str);
        }
        return newStr;
    }
    private static String resolveDisplayName(String str) {
        // The id is trimmed for the lookup, so " u2" after a comma still matches. When the contact
        // has no display name, the untrimmed input is returned.
        String displayName = ContactsManager.getContactByNumber(str.trim()).getDisplayName();
        if (!TextUtils.isEmpty(displayName))
            return displayName;
        return str;
    }

    private static boolean isSelf(String user) {
        // Exact, case-sensitive match against the current username; user must be non-null.
        return user.equals(KandyApplication.getInstance().getUsername());
    }

    /**
     * Plain substring replace: every occurrence of the username in str becomes the "you" string.
     */
    private static String replaceSelfWithYou(String str) {
        return str.replace(KandyApplication.getInstance().getUsername(),
            KandyApplication.getInstance().getStringResource(R.string.group_details_you));
    }

    @Override
    public final CharSequence getLabel() {
        // Recomputed on every call, so it follows later changes to data1, text or additional text;
        // null when buildMessage does not handle the type.
        return buildMessage(EventType.fromInt(data1), getAdditionalText(), getText());
    }

    // The stored data is always rebuilt from the event's own fields.
    @Override
    public final void setData(final String data) {
        super.setData(buildMessage(EventType.fromInt(data1), getAdditionalText(), getText()));
    }

    /**
     * Returns null for any type outside the seven group management cases, after a debug log. A
     * null text or additionalText skips name resolution and reaches getString as null.
     */
    private static String buildMessage(EventType type, String additionalText, String text) {

        String message = null;
        // Names are resolved before the switch, so the isSelf checks below use the raw ids kept
        // here.
        final String rawText = text;
        final String rawAdditionalText = additionalText;
        if (additionalText != null)
            additionalText = toDisplayNames(additionalText);
        if (text != null) {
            text = toDisplayNames(text);
        }
        final Context appContext = KandyApplication
                .getInstance().getAppContext();
        switch (type) {
            case GROUP_MANAGEMENT_CREATED:
                message = appContext
                        .getString(R.string.text_timeline_group_created, text);
                break;

            case GROUP_MANAGEMENT_NAME_CHANGED:
                message = appContext.getString(
                        R.string.text_timeline_group_name_changed, text, additionalText);
                break;

            case GROUP_MANAGEMENT_IMAGE_CHANGED:
                message = appContext.getString(
                        R.string.text_timeline_group_image_changed, additionalText);
                break;

            case GROUP_MANAGEMENT_PARTICIPANT_ADDED:
                // Only a single raw id equal to the username gives the "you were added" text. A
                // list that contains the user goes to the else branch, where the user appears as
                // "you" inside the list.
                if (!TextUtils.isEmpty(text) && isSelf(rawText))
                    message = appContext.getString(R.string.text_timeline_group_you_were_added);
                else
                    message = appContext.getString(
                            R.string.text_timeline_group_participant_added, replaceSelfWithYou(text));
                break;

            case GROUP_MANAGEMENT_PARTICIPANT_REMOVED:
                if (!TextUtils.isEmpty(text) && isSelf(rawText))
                    message = appContext.getString(
                            R.string.text_timeline_group_you_was_removed_by, additionalText);
                else
                    message = appContext.getString(
                            R.string.text_timeline_group_user_was_removed_by, text,
                            additionalText);
                // Runs after the first choice and overrides it, so when additionalText is the
                // current user the you_removed_the text wins, even if text is the user too.
                // Example: text "u2" and additionalText the username give you_removed_the with
                // u2's display name.
                if (!TextUtils.isEmpty(additionalText)
                        && isSelf(rawAdditionalText))
                    message = appContext.getString(
                            R.string.text_timeline_group_you_removed_the, text);
                break;

            case GROUP_MANAGEMENT_PARTICIPANT_LEFT:
                if (!TextUtils.isEmpty(text) && isSelf(rawText))
                    message = appContext
                            .getString(R.string.text_timeline_group_you_were_removed);
                else
                    message = appContext.getString(
                            R.string.text_timeline_group_participant_left,
                            replaceSelfWithYou(text));
                break;

            case GROUP_MANAGEMENT_PARTICIPANT_ADD_FAILED:
                message = appContext.getString(
                        R.string.text_timeline_group_participant_add_failed,
                        text);
                break;

            default:
                LogManager.logger.debug("setMessage for event " + type.name()
                        + " is NOT SUPPORTED");
                break;
        }
        return message;
    }

    @Override
    @NonNull
    public final EventType getEventType() {
        return EventType.GROUP_CHAT;
    }

    /**
     * Same cases as buildMessage but on raw ids: no contact lookup and no "you" replacement, and
     * isSelf checks the arguments directly. The result goes into message instead of being
     * returned; an unsupported type logs and leaves message unchanged.
     */
    public final void updateMessage(@NonNull EventType type, String text, String additionalText) {
        final Context appContext = KandyApplication
                .getInstance().getAppContext();
        switch (type) {
            case GROUP_MANAGEMENT_CREATED:
                message = appContext.getString(
                        R.string.text_timeline_group_created, text);
                break;

            case GROUP_MANAGEMENT_NAME_CHANGED:
                message = appContext.getString(
                        R.string.text_timeline_group_name_changed, text,
                        additionalText);
                break;

            case GROUP_MANAGEMENT_IMAGE_CHANGED:
                message = appContext.getString(
                        R.string.text_timeline_group_image_changed, additionalText);
                break;

            case GROUP_MANAGEMENT_PARTICIPANT_ADDED:
                if (!TextUtils.isEmpty(text) && isSelf(text))
                    message = appContext.getString(R.string.text_timeline_group_you_were_added);
                else
                    message = appContext.getString(
                            R.string.text_timeline_group_participant_added, text);
                break;

            case GROUP_MANAGEMENT_PARTICIPANT_REMOVED:
                if (!TextUtils.isEmpty(text) && isSelf(text))
                    message = appContext.getString(
                            R.string.text_timeline_group_you_was_removed_by, additionalText);
                else
                    message = appContext.getString(
                            R.string.text_timeline_group_user_was_removed_by, text,
                            additionalText);
                // Overrides the choice above when additionalText is the current user, as in
                // buildMessage.
                if (!TextUtils.isEmpty(additionalText) && isSelf(additionalText))
                    message = appContext.getString(
                            R.string.text_timeline_group_you_removed_the, text);
                break;

            case GROUP_MANAGEMENT_PARTICIPANT_LEFT:
                if (!TextUtils.isEmpty(text) && isSelf(text))
                    message = appContext
                            .getString(R.string.text_timeline_group_you_were_removed);
                else
                    message = appContext.getString(
                            R.string.text_timeline_group_participant_left, text);
                break;

            case GROUP_MANAGEMENT_PARTICIPANT_ADD_FAILED:
                message = appContext.getString(
                        R.string.text_timeline_group_participant_add_failed,
                        text);
                break;

            default:
                LogManager.logger.debug("setMessage for event " + type.name()
                        + " is NOT SUPPORTED");
                break;
        }
    }

    public static String formatDate(final Date date) {
        // A new formatter is built per call with the locale of the app configuration: abbreviated
        // month, two-digit day, four-digit year. A SimpleDateFormat is not thread-safe, so none is
        // shared.
        return new SimpleDateFormat("MMM dd yyyy", KandyApplication.getInstance()
                .getAppContext().getResources().getConfiguration().locale).format(date);
    }

    @Override
    public final void readFromCursor(@NonNull final Cursor cursor) throws CallException {
        super.readFromCursor(cursor);
        // Copies the data value read by super into message, so getMessage returns the stored text
        // after loading; this must come after super.readFromCursor.
        this.message = this.data;
    }

    @Override
    public final int getTitleRes() {
        return -1;
    }

    @Override
    public final int getLayoutRes2() {
        return -1;
    }

    @Override
    public final int getSubtitleRes() {
        return 1;
    }

    @Override
    public final boolean isClickable() {
        return false;
    }
}
