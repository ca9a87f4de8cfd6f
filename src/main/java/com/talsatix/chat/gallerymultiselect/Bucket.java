/*
 * Holder for one media album read from the media store: its bucket id, its display name (later
 * suffixed with an item count) and the file path of one item in it.
 */
package com.talsatix.chat.gallerymultiselect;

public final class Bucket {
    private String bucketId;
    private String bucketName;
    private String path;

    public final String getBucketId() {
        return bucketId;
    }

    public final void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public final String getBucketName() {
        return bucketName;
    }

    public final void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }
}
