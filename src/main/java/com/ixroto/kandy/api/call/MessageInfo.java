package com.ixroto.kandy.api.call;

/**
 * Read-only view of a result record; no setters are declared.
 */
public interface MessageInfo {
    String getUrl();

    String getThumbnailUrl();

    String getLocalPath();

    String getName();
}
