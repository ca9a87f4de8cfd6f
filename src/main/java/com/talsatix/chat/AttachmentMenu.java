/*
 * Builds the chat attachment menu as an icon list whose entries depend on feature flags. Each
 * entry carries a numeric attachment type that callers read back from the item.
 */
package com.talsatix.chat;

import android.content.Context;

import com.talsatix.R;
import com.talsatix.config.FeatureConfig;

import java.util.ArrayList;
import java.util.List;

public final class AttachmentMenu extends IconListAdapter {
    public AttachmentMenu(Context context) {
        super(context, buildOptions(context));
    }

    private static ArrayList<IconListAdapter.IconListItem> buildOptions(Context context) {
        // The capacity of 7 is only a size hint. With both flags off, the list is empty and the
        // adapter gets no items.
        ArrayList<IconListAdapter.IconListItem> options = new ArrayList<>(7);
        if (FeatureConfig.getBoolean2("featureEnable_imageSharing")) {
            // Photo capture uses attachment type 1 and video recording uses type 3. The order of
            // these checks sets the menu order, photo before video.
            addOption(options, context.getString(R.string.attach_take_photo), R.drawable.ic_attach_capture_picture_holo_light, 1);
        }
        if (FeatureConfig.getBoolean2("featureEnable_videoSharing")) {
            addOption(options, context.getString(R.string.attach_record_video), R.drawable.ic_attach_capture_video_holo_light, 3);
        }
        return options;
    }

    private static void addOption(List<IconListAdapter.IconListItem> options, String label, int icon, int attachmentType) {
        options.add(new AttachmentMenu.AttachmentTypeItem(label, icon, attachmentType));
    }

    /**
     * Adds an attachment type to the label and icon of a list item; getAttachmentType returns it.
     */
    public static final class AttachmentTypeItem extends IconListAdapter.IconListItem {
        private int attachmentType;

        public AttachmentTypeItem(String label, int icon, int attachmentType) {
            super(label, icon);
            this.attachmentType = attachmentType;
        }

        public final int getAttachmentType() {
            return this.attachmentType;
        }
    }
}
