/*
 * Turns a group-fetch reply into an image download. If the fetched group has an image, the image
 * is pointed at a file chosen by the group service's media storage, and cloud storage is asked to
 * download it, reporting to the UriCallback. Errors and missing data go to the same callback with
 * their own codes.
 */
package com.ixroto.kandy.chat.service;

import android.net.Uri;

import com.ixroto.kandy.api.services.chats.ImageMessage;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.group.Group;
import com.ixroto.kandy.api.services.group.GroupUpdateHandler;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.chat.message.content.GroupImage;
import com.ixroto.kandy.cloud.storage.KandyCloudStorage;

final class GroupImageFetchHandler extends GroupUpdateHandler {

        /** Reference to the Group Core service */
        final GroupCoreService groupCoreService;
        final UriCallback listener;

        /**
         * Set to true in the constructor and never changed, so every downloadFile call passes true
         * for this flag.
         */
        final boolean downloadOriginal;

        GroupImageFetchHandler(final GroupCoreService groupCoreService, UriCallback myDownloadHandler) {
            this.groupCoreService = groupCoreService;
            this.listener = myDownloadHandler;

            this.downloadOriginal = true;
        }

        @Override
        public void handleEvent(int responseCode, String error) {
            if (listener != null) {
                listener.handleEvent(responseCode, error);
            }
        }

        @Override
        public void handleGroupUpdate(Group groupParams) {
            if (groupParams != null) {
                if (groupParams.getImage() != null) {
                    final ImageMessage thumbnailObject = groupParams.getImage();
                        // The save file comes from the media storage of the group service held by
                        // KandyCore, chosen by the group and its image. It is set on the image,
                        // which must be a GroupImage, before the download starts so the file is
                        // written there.
                        Uri savePathUri =
                            Uri.fromFile(KandyCore.getInstance()
                                    .getComponents().getGroupService()
                                            .getMediaStorageConfig()
                                            .getMediaStorage()
                                            .getFile(groupParams, groupParams.getImage()));
                    ((GroupImage) thumbnailObject).setUri(savePathUri);
                    KandyCloudStorage.getInstance()
                            .downloadFile(thumbnailObject, downloadOriginal, listener);

                } else if (listener != null) {
                        listener.handleEvent(80003, "No Image to download");
                }
            } else if (listener != null) {
                listener.handleEvent(80001, "Invalid response from server while creating group");
            }
        }
    }
