/*
 * Mutable holder of a file's remote links, local path and descriptive fields, filled through
 * setters. Through MessageInfo, callers can read only the url, thumbnail url, local path and name;
 * the original url, message id, size and checksum have setters but no getters here.
 */
package com.ixroto.kandy.provisioning.params;

import com.ixroto.kandy.api.call.MessageInfo;

public final class FileMetadata implements MessageInfo {

  private String url;

  private String thumbnailUrl;

  private String originalUrl;

  private String messageId;

  private String localPath;

  private String name;
  
  /**
   * Size and checksum are kept as strings exactly as given, with no parsing or checking.
   */
  private String size;
  
  private String checksum;

  @Override
  public final String getUrl() {
    return this.url;
  }

  @Override
  public final String getThumbnailUrl() {
    return this.thumbnailUrl;
  }

  @Override
  public final String getLocalPath() {
    return this.localPath;
  }

  public final void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final void setUrl(String url) {
    this.url = url;
  }

  public final void setOriginalUrl(String originalUrl) {
    this.originalUrl = originalUrl;
  }

  public final void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  public final void setLocalPath(String localPath) {
    this.localPath = localPath;
  }
  
  public final void setSize(String size) {
	  this.size = size;
	}

  public final void setChecksum(String checksum) {
	  this.checksum = checksum;
	}

  @Override
  public final String getName() {
    return this.name;
  }
}
