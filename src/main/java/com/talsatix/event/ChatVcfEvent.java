/*
 * Represents a shared contact card (vCard) message. The VcfMessageItem content supplies a phone
 * number, a stored contact id and a file path, and startAction tries them in order. A device
 * contact found by phone number opens the profile screen; failing that, a numeric stored id on an
 * outgoing message does the same; otherwise the vCard file is handed to an external viewer.
 * isDownloadRequired, getType and the bubble resources decide how the row looks before and after
 * the file is present.
 */
package com.talsatix.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.talsatix.Buddy;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.chat.VcfMessageItem;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.UserProfileActivity;

import java.io.File;
import java.util.Date;

public final class ChatVcfEvent extends ChatMessage {
    public ChatVcfEvent(@NonNull Buddy buddy,
                        String data,
                        Date date,
                        boolean b,
                        int status,
                        String extra,
                        TServiceId buddyServiceId) {
        super(buddy, data, date, b, status, extra, buddyServiceId);
    }

    public ChatVcfEvent(@NonNull Buddy buddy, String name) {
        super(buddy, name);
    }

    public ChatVcfEvent() {
        super();
    }

    @NonNull
    @Override
    public final ContactListAdapter.DisplayMode getAddressBookFilter() {
        return ContactListAdapter.DisplayMode.FRING_CONTACTS;
    }

    @Override
    public final boolean canMerge() {
        return false;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.chat_vcf_view_layout;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_chat_contact;
    }

    @Override
    public final EventType getType() {
        // No content gives the base event type; content without a file path is shown as a
        // thumbnail row, and content with a path takes the type for its direction.
        if (content == null) return getEventType();

        if (content.getData() != null) {
            return isIncoming2() ? EventType.CHAT_INCOMING_VCF : EventType.CHAT_OUTGOING_VCF;
        } else {
            return EventType.CHAT_VCF_THUMBNAIL;
        }
    }

    @Nullable
    @Override
    public final Bitmap getCorruptedFileBitmap() {
        Bitmap bitmap = null;
        // With the named-avatar feature on, null is returned and no contact bitmap is drawn.
        if (!FeatureConfig.getBoolean2("featureEnable_named_avatar")) {
            bitmap = BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), R.drawable.timeline_contact);
        }
        return bitmap;
    }

    /**
     * Applies getBackgroundRes to the parent of the bound view, so the bubble background follows
     * the message direction.
     */
    @Override
    public final void onBind(@NonNull View view) {
        ((View)view.getParent()).setBackgroundResource(getBackgroundRes());
    }

    @Override
    public final int getPreviewLines() {
        // Returns a colour resource chosen by direction: the incoming or the outgoing message text
        // colour.
        return isIncoming2() ? R.color.incoming_message_text : R.color.outgoing_message_text;
    }

    @Override
    public final int getBackgroundRes() {
        int resId = isIncoming2() ? R.drawable.chat_log_vcf_download_background : R.drawable.chat_log_background_outgoing;
        return resId;
    }

    @Override
    public final boolean isDownloadRequired() {
        // Only outgoing messages can need a download; any other message returns false here.
        if (!isOutgoing()) {
            return false;
        }

        String contactId = null;
        if (getContent() != null) {
            contactId = ((VcfMessageItem) getContent()).getContactId();
        }

        // A missing id, or one matching -*\d+ (digits, optionally led by dashes, such as 42 or
        // -1), needs no download; any other id, such as a non-numeric string, does.
        if (contactId == null || contactId.matches("-*\\d+")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final CharSequence getLabel() {
        return getSubtitle();
    }

    @Override
    public final String getSubtitle() {
        return KandyApplication.getInstance().getStringResource(R.string.message_log_vcf_text);
    }

    @Override
    public final void startAction(@NonNull BaseKandyActivity activity) {
        // -1 means no contact was found; the phone lookup is tried only when content exists.
        long contactId = -1L;
        if (content != null) {
            contactId = GsmContact.getContactIdFromPhoneNumber(((VcfMessageItem) content).getFirstPhoneNumber());
        }
        // open the device contact profile when the phone number is known
        if (contactId != -1L) {
            startProfile(activity, contactId);
        } else {
            // Outgoing messages that need no download try the stored contact id next; incoming or
            // download-required messages go straight to the file.
            if (!isIncoming2() && !isDownloadRequired()) {
                String storedId = content != null ? ((VcfMessageItem) content).getContactId() : null;
                // A null id becomes -1. For example, a stored "42" opens profile 42, while "-1"
                // falls through to openVcf.
                long lContactId = storedId != null ? Long.parseLong(storedId) : -1L;
                if (lContactId != -1L) {
                    startProfile(activity, lContactId);
                } else {
                    openVcf(activity);
                }
            } else {
                openVcf(activity);
            }
        }
    }

    private void openVcf(@NonNull BaseKandyActivity activity) {
        // open the vcf file in an external viewer
        if (getContent() == null || getContent().getData() == null) {
            LogManager.logger.info("ChatVcfEvent:activate vcf file was not found");
            Toast.makeText(activity.getApplicationContext(), R.string.vcf_not_found, Toast.LENGTH_LONG).show();
            return;
        }
        if (FileHelper.fileExists(getContent().getData())) {
            try {
                String f = getContent().getData();
                Intent target = new Intent();
                target.setAction(Intent.ACTION_VIEW);
                File tempFile = new File(f);
                // The file is shared through a FileProvider URI, with read permission granted to
                // the viewer, rather than as a raw file path.
                target.setDataAndType(FileHelper.toFileProviderUri(tempFile), "text/x-vcard");
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(target);
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.logger.warn("ChatVcfEvent:activate" + e);
            }
        } else {
            LogManager.logger.info("ChatVcfEvent:activate vcf file is empty");
        }
    }

    private void startProfile(@NonNull Activity activity, long contactId) {
        Intent profileIntent = new Intent(activity, UserProfileActivity.class);
        profileIntent.putExtra("DeviceContactID", contactId);
        // Casts content, which is non-null here: both callers reach this only with an id that
        // could be found only when content was present.
        profileIntent.putExtra("DisplayNameKey", ((VcfMessageItem) content).getContactName());
        activity.startActivity(profileIntent);
    }
}
