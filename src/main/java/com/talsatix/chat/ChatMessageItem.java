/*
 * Models one chat message payload (text, media, location, contact card, sticker, invite or file)
 * and converts it between JSON for local storage, a k record, and the text a message row shows.
 * The mime type drives the rest: setMimeType derives the MediaType group and the file extension,
 * and both factories pick a subclass by mime prefix or content type before filling the shared
 * fields. fromJson reads back every key toJson writes and treats each one as optional. Video items
 * can also be measured and compressed in place by prepareMediaForUpload, which replaces data with
 * the path the compressor returns.
 */
package com.talsatix.chat;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.config.FeatureConfig;
import com.talsatix.dto.DidDTO;
import com.talsatix.log.LogManager;
import com.talsatix.util.video.compress.MediaController;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageItem {

	/**
	 * Coarse kind of a payload. mimeTypeGroupOf maps mime prefixes to most constants but never
	 * returns FILE or INVITE, and fromMessage assigns FILE for file content.
	 */
	public enum MediaType {
		UNKNOWN,
		IMAGE, 			// image
		VIDEO, 			// video
		LOCATION, 		// Location
		TEXT,			// Text
		AUDIO,			// Audio
		VCF,			// VCF - contact
		STICKER,		// Sticker
        INVITE,         // Invite message
		FILE,			// File
	}

	/**
	 * Random by default. The UUID constructor and fromMessage overwrite it. fromJson keeps the
	 * random value because toJson does not store the UUID.
	 */
	public UUID uuid = UUID.randomUUID();
	public String contentUri;
	@Nullable public String thumbNailUri;  //Where the downloaded thumbnail is local
	@Nullable public String serverThumbnailUri;  //Where the thumbnail is on the server
	public @Nullable Uri localFile;  // A file on local disk for items that have them
	/**
	 * Parsed JSON without a mediaLength key leaves -1. Items built any other way start at the
	 * field default of 0.
	 */
	public long mediaLength;
	protected boolean isRecording, isVoiceMail;
	private String extension;
	/**
	 * Meaning depends on the kind: the message text for TEXT items (read by getDisplayText), or a
	 * decoded local file path for file-backed items from fromMessage. prepareMediaForUpload also
	 * reads it as a file path.
	 */
	private String data;
	/**
	 * Stays "" only until setMimeType runs, which every constructor except the no-argument one
	 * does.
	 */
	protected String mimeType = "";
	public String contentName = "";
	/**
	 * Normally derived by setMimeType, but fromJson and fromMessage may overwrite it afterwards
	 * (for example with FILE), so it need not match mimeTypeGroupOf(mimeType).
	 */
	public MediaType mimeTypeGroup;
	public String thumbnailToSend;
	
	//Media with known duration fields
	private long mediaDurationMs;
	@Nullable private DidDTO sourceDto;
	
	private int rotation;
    private int videoHeight, videoWidth;
    private boolean prepared = false;

    public final boolean isPrepared() {
        return prepared;
    }

    public final void setPrepared() {
        prepared = true;
    }

    public final int getRotation() {
        return rotation;
    }

    public final int getVideoWidth() {
        return videoWidth;
    }

    public final int getVideoHeight() {
        return videoHeight;
    }

    public ChatMessageItem() {}

    public final boolean isVoiceMail() {
        return isVoiceMail;
    }

    public final boolean isRecording() {
        return isRecording;
    }

    public ChatMessageItem(String data, String mimeType, UUID uuid) {
		this(data, mimeType);
		// Assigned after the chained constructor, so this UUID replaces the random one from the
		// field initialiser.
		this.uuid = uuid;
    }

	public ChatMessageItem(String data, String mimeType) {
        this(mimeType);
        this.data = data;
	}

    public ChatMessageItem(@Nullable DidDTO sourceDto, String data, String mimeType) {
        this(mimeType);
        this.sourceDto = sourceDto;
        this.data = data;
    }

    /**
     * Every constructor except the no-argument one ends up here, so mimeType, mimeTypeGroup and
     * extension are set before the caller's own fields. The no-argument one leaves mimeTypeGroup
     * null.
     */
    public ChatMessageItem(String mimeType) {
        this();
        setMimeType(mimeType);
    }

    public ChatMessageItem(Uri localFile, String mimeType) {
        this(mimeType);
        this.localFile = localFile;
    }

    @Nullable
    public String toJsonString() {
        // Null only when toJson caught a JSONException.
        JSONObject o = toJson();
        if (o != null) {
            return o.toString();
        }
        return null;
    }

    @Nullable
	public JSONObject toJson() {
		// org.json's put removes a key whose value is null, so unset nullable fields are simply
		// absent and fromJson's has() checks fall back to their defaults.
		try {
			JSONObject json = new JSONObject();

			//Recording data
            json.put("isRecording", isRecording);
            json.put("isVoiceMail", isVoiceMail);
            json.put("data", data);
			//General data
            json.put("mimeType", mimeType);
            // Stored by constant name so fromJson can restore an overridden group such as FILE
            // through valueOf.
            json.put("mimeTypeGroup", mimeTypeGroup.toString());
            json.put("contentName", contentName);
            json.put("contentUri", contentUri);
            json.put("thumbNailUri", thumbNailUri);
            // Zero means unknown, so the key is left out and fromJson reads the duration back as
            // 0.
            if (mediaDurationMs > 0) {
                json.put("media_duration_ms", mediaDurationMs);
            }
			json.put("serverThumbnailUri", serverThumbnailUri);
			json.put("mediaLength", mediaLength);
            json.put("thumbnailToSend", thumbnailToSend);
			if (localFile != null) {
				json.put("localFile", localFile.toString());
			}
			return json;
		} catch (JSONException e) {
			LogManager.logger.error("ChatMessageItem:toJson JSONException" + e);
		}
		return null;
	}

    /**
     * Returns null when the text is not JSON or lacks mimeType, because getString throws
     * JSONException. Location, sticker, invite and vCard prefixes are handed the whole JSON string
     * for their own parsers. Everything else is rebuilt here from optional keys.
     */
    public static ChatMessageItem fromJson(String json) {
		try {
			JSONObject jRoot = new JSONObject(json);
            String mimeType = jRoot.getString("mimeType");
            String mimeTypeGroupName = jRoot.optString("mimeTypeGroup");

			if(mimeType.startsWith("location")) {
				return ChatLocationMessageItem.fromJson2(json);
			} else if(mimeType.startsWith("application/sticker")) {
                return StickerMessageItem.fromJson3(json);
            } else if(mimeType.startsWith("application/invite")) {
                return new ChatInviteMessageItem(json, "text/plain");
            } else if(mimeType.startsWith("text/vcard")) {
                return VcfMessageItem.fromJson4(json);
            }
            
            //Default case
            String contentUri = null;
            String contentName = "";
            boolean isRecording = false;
            boolean isVoiceMail = false;
            long mediaDurationMs = 0;
            //Where the thumbnail is stored
            @Nullable String thumbNailUri = null;
            @Nullable String serverThumbnailUri = null;
            // -1 marks a length that is absent from the JSON.
            long mediaLength = -1;
            String data = null;

            if (jRoot.has("isRecording")) {
                isRecording = jRoot.getBoolean("isRecording");
            }
            if (jRoot.has("contentUri")) {
                contentUri = jRoot.getString("contentUri");
            }
            if (jRoot.has("contentName")) {
                contentName = jRoot.getString("contentName");
            }

            if (jRoot.has("thumbNailUri")) {
                thumbNailUri = jRoot.getString("thumbNailUri");
            }

			if(jRoot.has("media_duration_ms")) {
				mediaDurationMs = jRoot.getLong("media_duration_ms");
			}

			if (jRoot.has("serverThumbnailUri")) {
                serverThumbnailUri = jRoot.getString("serverThumbnailUri");
            }

            if(jRoot.has("data")) {
                data = jRoot.getString("data");
            }

            if(jRoot.has("mediaLength")) {
                mediaLength = jRoot.getLong("mediaLength");
            }

            if (jRoot.has("isVoiceMail")) {
                isVoiceMail = jRoot.getBoolean("isVoiceMail");
            }

            // The constructor derives the group and extension from the mime type, then the stored
            // group name overrides that group. An application/pdf item saved as FILE therefore
            // stays FILE instead of becoming UNKNOWN.
            ChatMessageItem output = new ChatMessageItem(mimeType);

            if (!TextUtils.isEmpty(mimeTypeGroupName)) {
                // The stored name must match a MediaType constant exactly, or valueOf throws
                // IllegalArgumentException.
                output.mimeTypeGroup = ChatMessageItem.MediaType.valueOf(mimeTypeGroupName);
            }

            if (jRoot.has("thumbnailToSend")) {
                output.thumbnailToSend = jRoot.getString("thumbnailToSend");
            }

            if (jRoot.has("localFile")) {
                output.localFile = Uri.parse(jRoot.getString("localFile"));
            }

            output.isRecording = isRecording;
            output.isVoiceMail = isVoiceMail;
            output.serverThumbnailUri = serverThumbnailUri;
            output.thumbNailUri = thumbNailUri;
            output.mediaDurationMs = mediaDurationMs;
            output.contentUri = contentUri;
            output.setData(data);
            output.mediaLength = mediaLength;
            output.contentName = contentName;

            // toJson does not store the extension, so it is derived again. MimeTypeMap's result
            // from setMimeType is kept, and only when it is empty does ContentTypeResolver get the
            // content name and mime type.
            if(TextUtils.isEmpty(output.extension)) {
                output.extension = com.ixroto.kandy.message.file.ContentTypeResolver.getExtensionOrMime(output.contentName, mimeType);
            }
            return output;

		} catch (JSONException e) {
			LogManager.logger.debug("ChatMessageItem:fromJson old message not parsing json");//This is expected for old messages
		}
		return null;
	}

    /**
     * Branches on the record's ContentType. TEXT, LOCATION, CONTACT, CUSTOM and unlisted types
     * return their own items straight from the switch. AUDIO, VOICEMAIL, VIDEO, FILE and IMAGE
     * break out and share the file handling below, which casts the content to FileContent.
     */
    @Nullable
    public static ChatMessageItem fromMessage(@NonNull com.ixroto.kandy.api.services.c.k record) {

        //Default values, reset based on content type/media type
        boolean isRecording;
        boolean isVoiceMail;
        String contentUri;
        long mediaDurationMs;
        @Nullable String serverThumbnailUri;
        String extension;

        // Defaults for the cases that break out of the switch. Each case changes only the values
        // that apply to it.
        isRecording = isVoiceMail = false;
        contentUri = serverThumbnailUri = null;
        mediaDurationMs = 0;
        long mediaLength = 0;

        String mimeType2 = null;

        com.ixroto.kandy.api.services.chats.ContentType contentType = record.k().k();


        switch (contentType) {
            case TEXT:
                mimeType2 = "text/plain";
                return new ChatMessageItem(record.k().l(),mimeType2, record.b());

            case LOCATION:
                return ChatLocationMessageItem.fromMessage2(record);
            // VOICEMAIL sets both flags and falls into AUDIO, so a voicemail also gets audio/3gpp
            // and its duration. Plain AUDIO sets only isRecording.
            case VOICEMAIL:
                isRecording = isVoiceMail = true;
                //$FALL-THROUGH$
            case AUDIO:
                mimeType2 = "audio/3gpp";
                isRecording = true;
                mediaDurationMs = ((com.ixroto.kandy.api.services.c.TimedContent)record.k()).b();
                break;
            // VIDEO fixes no mime type, so the record's own mime type is used below.
            case VIDEO:
                mediaDurationMs = ((com.ixroto.kandy.api.services.c.TimedContent)record.k()).b();
                break;
            case CONTACT:
                com.ixroto.kandy.api.services.c.ContactCardContent ma = (com.ixroto.kandy.api.services.c.ContactCardContent)record.k();
                // Paths are decoded from the encoded path, so %20 becomes a space. Each path is
                // null when the content has no such Uri.
                String contactFilePath = ma.d() != null ? Uri.decode(ma.d().getEncodedPath()) : null;
                String contactThumbPath = ma.e() != null ? Uri.decode(ma.e().getEncodedPath()) : null;
                if (ma.h() != null) {
                    serverThumbnailUri = ma.h().toString();
                }
                mediaLength = ma.c();

                ChatMessageItem vcf = new VcfMessageItem(record.b().toString(), ma.b(), "text/vcard");
                if (!StringUtils.isEmpty(contactFilePath)) {
                    vcf.localFile = Uri.parse(contactFilePath);
                }
                vcf.uuid = record.b();
                vcf.serverThumbnailUri = serverThumbnailUri;
                vcf.thumbNailUri = contactThumbPath;
                // The contact's server Uri serves as both contentUri and serverThumbnailUri.
                vcf.contentUri = serverThumbnailUri;
                vcf.setData(contactFilePath);
                vcf.mediaLength = mediaLength;
                return vcf;

            case CUSTOM:
                final com.ixroto.kandy.api.services.c.CustomContent mp = (com.ixroto.kandy.api.services.c.CustomContent) record.k();

                // The invite mime type is checked before the properties, and it yields an invite
                // item with empty data.
                if (record.k().n().equals("application/invite")) {
                    return new ChatInviteMessageItem("", "text/plain");
                }

                final Map<String, String> properties = mp.b();

                // Any non-null property map becomes a sticker, with null ids for missing keys. A
                // null map falls through to default and becomes a plain text item.
                if( properties != null ) {
                    String packageId = properties.get("packageId");
                    String stickerId = properties.get("stickerId");
                    String contentUri22 = properties.get("contentUri");
                    return new StickerMessageItem(packageId, stickerId, contentUri22);
                }
                //$FALL-THROUGH$
            default:
                // Unlike TEXT, no UUID is passed here, so the item keeps a random one.
                return new ChatMessageItem(record.k().l(), "text/plain");

            case FILE:
            case IMAGE:
                break;
            }  // switch statement

        final com.ixroto.kandy.api.services.c.FileContent fm = (com.ixroto.kandy.api.services.c.FileContent) record.k();
        extension = fm.j();
        String encodedPathFileUri = fm.d() != null ? Uri.decode(fm.d().getEncodedPath()) : null;
        String encodedPathFileThumb = fm.e() != null ? Uri.decode(fm.e().getEncodedPath()) : null;
        // For every file-backed kind the server Uri doubles as serverThumbnailUri.
        contentUri = fm.h().toString();
        mediaLength = fm.c();
        serverThumbnailUri = contentUri;

        String serverName = fm.f();

        // Only AUDIO and VOICEMAIL fix a mime type. An IMAGE record of image/png keeps image/png
        // and so lands in the IMAGE group.
        if(mimeType2 == null) { // no fixed mime type for this content type
            mimeType2 = record.k().n();
        }

        // decode the url
        ChatMessageItem cm = new ChatMessageItem(mimeType2);
        // mimeTypeGroupOf never yields FILE, so FILE content is forced here. Otherwise an
        // application/pdf file would be grouped as UNKNOWN.
        if(contentType.equals(com.ixroto.kandy.api.services.chats.ContentType.FILE))
        {
            cm.mimeTypeGroup = MediaType.FILE;
        }

        cm.localFile = encodedPathFileUri != null ? Uri.parse(encodedPathFileUri) : null;
        cm.uuid = record.b();
        cm.isRecording = isRecording;
        cm.isVoiceMail = isVoiceMail;
        cm.serverThumbnailUri = serverThumbnailUri;
        cm.thumbNailUri = encodedPathFileThumb;
        cm.mediaDurationMs = mediaDurationMs;
        cm.contentUri = contentUri;
        cm.setData(encodedPathFileUri);
        cm.mediaLength = mediaLength;
        cm.contentName = serverName;

        // The record's extension, when present, replaces the one MimeTypeMap derived.
        if(extension != null) {
            cm.extension = extension;
        }

        return cm;
    }
    
    public final String getMimeType() {
    	return this.mimeType;
    }
    
    /**
     * Based on passed in mimetype, this sets:
     * mimeType
     * mimeTypeGroup
     * file extension
     */
    public final void setMimeType(String mimeType) {
    	this.mimeType = mimeType;
    	this.mimeTypeGroup = mimeTypeGroupOf(mimeType);
    	// MimeTypeMap returns null for unmapped types such as "location", which leaves extension
    	// null until setExtension or fromJson's fallback sets it.
    	this.extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }
    
    /**
     * Prefix tests where the first match wins. "image/jpeg" gives IMAGE and "text/plain;
     * charset=utf-8" gives TEXT, while "text/html" and "application/pdf" give UNKNOWN. Null gives
     * UNKNOWN.
     */
    public static @NonNull MediaType mimeTypeGroupOf(@Nullable String mimeType) {
    	if (mimeType == null) {
    		return MediaType.UNKNOWN;
    	}
		if (mimeType.startsWith("location")) {
			return MediaType.LOCATION;
		} else if (mimeType.startsWith("image")) {
			return MediaType.IMAGE;
		} else if (mimeType.startsWith("video")) {
			return MediaType.VIDEO;
		} else if (mimeType.startsWith("audio")) {
			return MediaType.AUDIO;
		} else if (mimeType.startsWith("text/plain")) {
			return MediaType.TEXT;
		} else if (mimeType.startsWith("text/vcard")) {
			return MediaType.VCF;
		} else if (mimeType.startsWith("application/sticker")) {
			return MediaType.STICKER;
		}

		return MediaType.UNKNOWN;
    }
    
    public MediaType getMimeTypeGroup() {
    	return this.mimeTypeGroup;
    }

    /**
     * The text a row shows for the item: a text message's own text, a media kind's name, and ""
     * for INVITE and UNKNOWN. Reads the field directly, so subclass overrides of getMimeTypeGroup
     * are not consulted.
     */
    public String getDisplayText() {
    	int resId = -1;
    	switch (this.mimeTypeGroup) {
    	case TEXT:
    		return data != null ? data : "";
    	case IMAGE:
    		resId = R.string.message_log_image_text;
    		break;
    	case VIDEO:
    		resId = R.string.message_log_video_text;
    		break;
    	case AUDIO:
    		resId = R.string.message_log_audio_text;
    		break;
    	case LOCATION:
    		resId = R.string.message_log_location_text;
    		break;
        case VCF:
            resId = R.string.message_log_vcf_text;
            break;
    	case STICKER:
    		resId = R.string.message_log_sticker_text;
    		break;
    	case FILE:
    		resId = R.string.message_log_file_text;
    		break;
    	}

    	// -1 means no case matched, which for this enum covers INVITE and UNKNOWN.
    	if (resId != -1) {
    		return KandyApplication.getInstance().getStringResource(resId);
    	}
    	return "";
    }

	public final String getData() {
		return data;
	}

	/**
	 * Not final, so a subclass can override it, and both factories set data through it.
	 */
	public  void setData(String data) {
		this.data = data;
	}

	public final String getExtension() {
		return extension;
	}

	public final void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * The update record is not read. Every update only triggers downloadThumbnail, which does
	 * nothing here and is overridden by StickerMessageItem.
	 */
	public void handleUpdate(UserId userId, com.ixroto.kandy.api.services.c.k update) {
        downloadThumbnail(userId);
    }

	public void downloadThumbnail(UserId userId) {}

    /**
     * Goes through getMimeTypeGroup, so a subclass override counts here.
     */
    public final boolean isImageOrVideo() {
		return this.getMimeTypeGroup() == MediaType.IMAGE  || this.getMimeTypeGroup() == MediaType.VIDEO;
	}
	
	/**
	 * Prepares a video item for upload when video size reduction is enabled:
	 * reads its size, duration and rotation, then compresses it and
	 * stores the path of the result as the item's data.
	 */
	public final void prepareMediaForUpload(PendingMessageCallback callback) {
		LogManager.logger.debug("ChatMessageItem:prepareMediaForUpload localFileUri=" +localFile);

        boolean reduce = FeatureConfig.getBoolean2("featureEnable_reduce_video_size_before_sending");

        if (reduce && mimeTypeGroupOf(mimeType) == MediaType.VIDEO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	try {
        		// Becomes true only when every metadata read and parse succeeds. Any exception
        		// leaves it false and triggers the MediaPlayer fallback, which may overwrite
        		// values that were already read.
        		boolean set = false;
        		MediaMetadataRetriever retriever = null;
        		try {
	        		retriever = new MediaMetadataRetriever();
	        	    // data is used as a local file path here and in the fallback.
	        	    retriever.setDataSource(this.data);
	        	    String rawWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
	        	    if(rawWidth != null) {
	        	    	this.videoWidth = Integer.parseInt(rawWidth);
	        	    }
	        	    String rawHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
	        	    if(rawHeight != null) {
	        	    	this.videoHeight = Integer.parseInt(rawHeight);
	        	    }
	        	    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	        	    if(duration != null) {
	        	    	// The retriever gives the duration in milliseconds as a decimal string.
	        	    	this.mediaDurationMs = (int)Long.parseLong(duration);
	        	    }
	        	    String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
	        	    if(rotation != null) {
	        	        this.rotation = (int) Long.parseLong(rotation);
	        	    }
	        	    set = true;
        		} catch (Exception e) {
        			LogManager.logger.info("ChatMessageItem:setVideoParams" + e);
        		} finally {
        			// Released in finally, so the retriever is freed even when a read or parse
        			// failed.
        			if (retriever != null) {
        				try {
        					retriever.release();
        				} catch (Exception e) {
        					LogManager.logger.info("ChatMessageItem:setVideoParams release" + e);
        				}
        			}
        		}
        		// The fallback fills duration, width and height but not rotation. Rotation keeps
        		// whatever the retriever managed to set, or 0.
        		if (!set) {
        			try {
        			MediaPlayer mp = MediaPlayer.create(KandyApplication.getInstance().getAppContext(), Uri.fromFile(new File(this.data)));
	                    if (mp != null) {
	                        this.mediaDurationMs = mp.getDuration();
	                        this.videoWidth = mp.getVideoWidth();
	                        this.videoHeight = mp.getVideoHeight();
	                        mp.release();
	        			}
        			} catch (Exception e) {
        				LogManager.logger.error("ChatMessageItem:setVideoParams player error:" + e);
        			}
        		}
        		
        		
        		LogManager.logger.debug("ChatMessageItem prepareMediaForUpload patha= "+this.data+" thread ="+ 
        				Thread.currentThread().getName()+"|"+Thread.currentThread().getId());

                MediaController mc = new MediaController(KandyApplication.getInstance().getAppContext());
                // compress receives this item, already holding the size, duration and rotation
                // just read, plus the callback. Its returned path replaces data. Any Throwable,
                // including one from compress, is logged and leaves data unchanged.
                String path = mc.compress(this,callback);

                LogManager.logger.debug("ChatMessageItem prepareMediaForUpload finish path= "+path);
                this.setData(path);
            } catch (Throwable e) {
                LogManager.logger.debug("ChatMessageItem prepareMediaForUpload  failed e= "+e);
                e.printStackTrace();
            }
        }
    }

	public final void setMediaDurationMs(long mediaDurationMs) {
		this.mediaDurationMs = mediaDurationMs;
	}

	public final long getMediaDurationMs() {
		return this.mediaDurationMs;
	}
	
    /**
     * Whole hours, then minutes and seconds left over. 3725000 ms is 1 h, 62 - 60 = 2 min and 3725
     * - 3720 = 5 s, giving "01:02:05". 65000 ms has no hours, giving "01:05".
     */
    public static final String formatDuration(long durationMs) {
    	long hr = TimeUnit.MILLISECONDS.toHours(durationMs);
    	long min = TimeUnit.MILLISECONDS.toMinutes(durationMs) -  
   		TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMs)); 
    	long sec = TimeUnit.MILLISECONDS.toSeconds(durationMs) - 
    	TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMs));
    	String durationStr;
    	if (hr > 0) {
    		durationStr = String.format("%02d:%02d:%02d", hr, min, sec);
    	} else {
    		durationStr = String.format("%02d:%02d", min, sec);
    	}
        LogManager.logger.debug("ChatMessageItem:mediaDurationString duration: "+durationStr);

    	return durationStr;
    }

	/**
	 * Null unless the item was built with the DidDTO constructor.
	 */
	public final DidDTO getSourceDto() {
		return sourceDto;
	}
}
