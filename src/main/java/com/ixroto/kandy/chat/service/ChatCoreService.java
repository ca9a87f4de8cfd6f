/*
 * Singleton service that sends chat messages, SMS and SMS invites to REST endpoints, and routes
 * incoming messages to the right handler. Each send method checks its input, the user access token
 * and the device ID, and reports any failure to the callback as an error code. If all checks pass,
 * it hands the message's JSON to postMessage, whose response handler wraps the caller's callback.
 * Chat content backed by a file is uploaded through cloud storage first, and the post then happens
 * inside the upload callback. Media downloads go to the same storage object.
 */
package com.ixroto.kandy.chat.service;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ContentType;
import com.ixroto.kandy.api.services.chats.MediaSettings;
import com.ixroto.kandy.api.services.chats.MediaSize;
import com.ixroto.kandy.api.services.chats.MessageRecord;
import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.chats.SmsMessage;
import com.ixroto.kandy.api.services.calls.AddressType;
import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.events.StringCallback;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.events.model.JsonSerializable;
import com.ixroto.kandy.events.model.MessageHandler;
import com.ixroto.kandy.message.base.BroadcastListener;
import com.ixroto.kandy.chat.message.content.ChatMessage;
import com.ixroto.kandy.chat.message.content.MediaMessage;
import com.ixroto.kandy.chat.message.content.BaseMessageData;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.kandy.response.SmsResponseHandler;
import com.ixroto.kandy.cloud.storage.CloudStorageApi;
import com.ixroto.kandy.cloud.storage.KandyCloudStorage;
import com.ixroto.kandy.settings.KandyGlobalSettings;

import java.io.File;

/**
 * Kandy Chat Core Service
 */
public final class ChatCoreService extends BroadcastListener {
	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static ChatCoreService instance = null;

	/**
	 * Receives every CHAT message in dispatchMessage, with this service passed as the second
	 * argument.
	 */
	private MessageHandler chatHandler;
	/**
	 * The object returned by getSender; getMediaFile reaches its cache directory through the
	 * core's chat service rather than through this field.
	 */
	private MediaSettings sender;
	/**
	 * The cloud storage singleton, used both to upload attachments before sending and for
	 * thumbnail and file downloads.
	 */
	private CloudStorageApi mediaUploader;

	/* SINGLETON */
	/**
	 * 
	 * @return A single instance of ChatCoreService
	 */
	public synchronized static ChatCoreService getInstance() {
        //Check if singleton instance is created ...
		if (instance == null) {
			// Because getInstance is synchronized on the class, concurrent first calls still
			// construct only one instance.
			instance = new ChatCoreService();
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain the service.
	 */
	private ChatCoreService() {
		KandyLog.logDebug("KandyChatCoreService", "initialize KandyChatCoreService");
		this.sender = new MediaSettings();
		this.chatHandler = new MessageHandler(); 
		this.mediaUploader = KandyCloudStorage.getInstance();
	}

	@Override
	public final void sendMessage(final com.ixroto.kandy.api.services.chats.ChatMessage message, final VoidCallback callback) {
		QueryParams queryParams;
		// The token is read before the message is checked, so a null message with no token reports
		// 10510, not 2002.
		final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        //Is access token valid ?
		if (accessToken == null) {
			KandyLog.logError("KandyChatCoreService", "sendMessage:  invalid accessToken");
			if (callback != null) {
				callback.handleEvent(10510, "invalid access token");
			}
			return;
		} else if ( KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId() == null) {
			// Is device ID valid ?
			KandyLog.logError("KandyChatCoreService", "sendMessage:  invalid device ID");
			if (callback != null) {
				callback.handleEvent(10501, "invalid device ID");
			}
			return;
		} else {
            //Create queryParams with the access token
			queryParams = HttpQueryBuilder.withKey(accessToken);
		}
		
		if (message == null) {
			KandyLog.logError("KandyChatCoreService", "sendMessage:  Invalid message item");
            //return invalid message item error code in case message is null
			if (callback != null) {
				callback.handleEvent(2002,
						"Invalid message item");
			}
			return;
		}
		// A null getFrom() is reported as an invalid recipient; its address type later picks the
		// endpoint.
		if (message.getFrom() == null) {
			if (callback != null) {
				callback.handleEvent(2002,
						"Invalid recipient");
			}
			return;
		}
		// The body must be a BaseMessageData; any other body type throws here before a request is
		// made.
		final BaseMessageData mediaContent = (BaseMessageData) message.getBody();
		if (mediaContent == null) {
			KandyLog.logError("KandyChatCoreService", "sendMessage:  Invalid message data item");
            //return invalid message item error code in case the media content is null
			if (callback != null) {
				callback.handleEvent(2002,
						"Invalid message item data");
			}
			return;
		}
		// In this branch sendMessage returns before anything is posted; the post runs later in
		// onResult, or in handleEvent for code 6032.
		if (mediaContent.isFileBacked()) {
			KandyLog.logDebug("KandyChatCoreService", "sendMessage:  upload media before sending");

			// upload media and send the message
			mediaUploader.uploadFile(message, new MessageCallback() {
				@Override
				public void onResult() {
					String url = null;
					// A GROUP address type selects the chat-group endpoint; any other type,
					// including null, selects the device messages endpoint.
					if(AddressType.GROUP.equals(message.getFrom().getType())){
						url = getGroupMessagesUrl();
					} else {
						url = getMessagesUrl();
					}
					// DefaultResponseHandler carries the server's reply back to the caller's
					// callback.
					postMessage(KandyGlobalSettings.getInstance().apiBaseUrl, url,
							queryParams, message, new DefaultResponseHandler(callback));
				}

				@Override
				public void handleEvent(int errorCode, String errorMessage) {
					// an already uploaded attachment is sent as is
					if (errorCode == 6032) {
						String url = null;
						if(AddressType.GROUP.equals(message.getFrom().getType())){
							url = getGroupMessagesUrl();
						} else {
							url = getMessagesUrl();
						}
						postMessage(KandyGlobalSettings.getInstance().apiBaseUrl, url,
								queryParams, message, new DefaultResponseHandler(callback));
					} else {
						// Any upload error other than 6032 is forwarded unchanged and no post is
						// made.
						if (callback != null) {
							callback.handleEvent(errorCode, errorMessage);
						}
					}
				}

				@Override
				public void onMessage(MessageStatusInfo messageStatus) {
					// Upload progress is passed on only when the caller's callback also implements
					// MessageCallback; a plain VoidCallback receives no progress.
					if (callback != null && callback instanceof MessageCallback) {
						((MessageCallback) callback).onMessage(messageStatus);
					}
				}
			});
		} else if (mediaContent.exceedsSizeLimit()) {
            //Media size exceeded error
			if (callback != null) {
				// Content that is not file-backed but over the size limit fails with 602, and
				// nothing is sent.
				callback.handleEvent(602,
						"Media max size exceeded");
			}
		} else {
			KandyLog.logDebug("KandyChatCoreService", "sendMessage:  send without uploading media");

			// Same endpoint choice as in the upload callbacks, for content that needs no upload.
			String url = null;
			if(AddressType.GROUP.equals(message.getFrom().getType())){
                //this is a group message.
				url = getGroupMessagesUrl();
			} else {
				url = getMessagesUrl();
			}
			postMessage(KandyGlobalSettings.getInstance().apiBaseUrl, url, queryParams,
					message, new DefaultResponseHandler(callback));
		}
	}

	@Override
	public final void sendCompanySms(final SmsMessage message, final StringCallback callback) {
		// Checks run in this order: null message, non-text body, token, device ID, destination.
		// Only the last two are reached once the body is known to be text.
		QueryParams queryParams;
		if (message == null) {
			KandyLog.logError("KandyChatCoreService", "sendSMSFromCompanyName:  Invalid message item");
			if (callback != null) {
				callback.handleEvent(2002,
						"Invalid message item");
				return;
			}
			return;
		}

		/*
		 * Note - only text SMS messages are accepted
		 */
		if (!message.getBody().getContentType().equals(ContentType.TEXT)) {
			// Any content type other than TEXT is rejected with 40000 before the access token is
			// read.
			if (callback != null) {
				callback.handleEvent(40000,
						"Invalid SMS format, only text message available");
			}
			KandyLog.logWarn("KandyChatCoreService",
					"sendSMSFromCompanyName: Invalid SMS format, only text message available");
			return;
		}
		final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
		if (accessToken == null) {
			KandyLog.logError("KandyChatCoreService", "sendSMSFromCompanyName:  invalid accessToken");
			if (callback != null) {
				callback.handleEvent(10510, "invalid access token");
			}
			return;
		} else if (KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId() == null) {
			KandyLog.logError("KandyChatCoreService", "sendSMSFromCompanyName:  invalid device ID");
			if (callback != null) {
				callback.handleEvent(10501, "invalid device ID");
			}
			return;
		} else {
			queryParams = HttpQueryBuilder.withKey(accessToken);
		}

		// The destination number is checked only after token and device, so a missing token hides
		// a missing recipient.
		if (message.getDestinationNumber() == null) {
			if (callback != null) {
				callback.handleEvent(2002,
						"Invalid recipient");
			}
			return;
		}

		KandyLog.logDebug("KandyChatCoreService", "sendSMSFromCompanyName:  send without uploading media");
		// Posts to the SMS path with "/out" appended, for example apiPath + "/devices/smss/out";
		// SmsResponseHandler returns a string result to the StringCallback.
		postMessage(KandyGlobalSettings.getInstance().apiBaseUrl, getSmsUrl() + "/out",
                    queryParams, message, new SmsResponseHandler(callback));
	}

	@Override
	public final void sendSms(final SmsMessage message, final StringCallback callback) {
		// Same checks and order as sendCompanySms; only the endpoint differs.
		QueryParams queryParams;
		if (message == null) {
			KandyLog.logError("KandyChatCoreService", "sendSMS:  Invalid message item");
			if (callback != null) {
				callback.handleEvent(2002,
						"Invalid message item");
				return;
			}
			return;
		}

		/*
		 * Note - only text SMS messages are accepted
		 */
		if (!message.getBody().getContentType().equals(ContentType.TEXT)) {
			if (callback != null) {
				callback.handleEvent(40000,
							    "Invalid SMS format, only text message available");
			}
			KandyLog.logWarn("KandyChatCoreService",
					"sendSMS: Invalid SMS format, only text message available");
			return;
		}
		final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
		if (accessToken == null) {
			KandyLog.logError("KandyChatCoreService", "sendSMS:  invalid accessToken");
			if (callback != null) {
				callback.handleEvent(10510, "invalid access token");
			}
			return;
		} else if ( KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId() == null) {
			KandyLog.logError("KandyChatCoreService", "sendSMS:  invalid device ID");
			if (callback != null) {
				callback.handleEvent(10501, "invalid device ID");
			}
			return;
		} else {
			queryParams = HttpQueryBuilder.withKey(accessToken);
		}

		if (message.getDestinationNumber() == null) {
			if (callback != null) {
				callback.handleEvent(2002,
										    "Invalid recipient");
			}
			return;
		}

		KandyLog.logDebug("KandyChatCoreService", "sendSMS:  send without uploading media");
		// Posts to the bare SMS path, without the "/out" suffix.
		postMessage(KandyGlobalSettings.getInstance().apiBaseUrl, getSmsUrl(),
                    	            queryParams, message, new SmsResponseHandler(callback));
	}

	/**
	 * Sends an invitation by SMS
	 */
	@Override
	public final void sendInvite(final SmsMessage message, final VoidCallback callback) {
		// Follows the same check order as the SMS senders, but takes a VoidCallback, so the reply
		// goes through DefaultResponseHandler.
		QueryParams queryParams;
		if (message == null) {
			KandyLog.logDebug("KandyChatCoreService", "sendInvite:  Invalid message item");
			if (callback != null) {
				callback.handleEvent(2002,
						"Invalid message item");
				return;
			}
			return;
		}
		if (!message.getBody().getContentType().equals(ContentType.TEXT)) {

			if (callback != null) {
				callback.handleEvent(40000,
							    "Invalid SMS format, only text message available");
			}
			KandyLog.logWarn("KandyChatCoreService",
					"sendInvite: Invalid SMS format, only text message available");
			return;
		}
		final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
		if (accessToken == null) {
			KandyLog.logError("KandyChatCoreService", "sendInvite:  invalid accessToken");
			if (callback != null) {
				callback.handleEvent(10510, "invalid access token");
			}
			return;
		} else if (KandyCore.getInstance().getStateManager().getDeviceInfo().getDeviceId() == null) {
			KandyLog.logError("KandyChatCoreService", "sendInvite:  invalid device ID");
			if (callback != null) {
				callback.handleEvent(10501, "invalid device ID");
			}
			return;
		} else {
			queryParams = HttpQueryBuilder.withKey(accessToken);
		}

		if (message.getDestinationNumber() == null) {
			if (callback != null) {
				callback.handleEvent(2002,
						"Invalid recipient");
			}
			return;
		}
		// The invite path is built inline from apiPath rather than from getSmsUrl, although it
		// ends in the same "/devices/smss" prefix plus "/invite".
		postMessage(KandyGlobalSettings.getInstance().apiBaseUrl,
					SdkConfig.apiPath + "/devices/smss/invite",
					queryParams, message, new DefaultResponseHandler(callback));
	}

	/**
	 * Pass the received message for processing
	 */
	public final void dispatchMessage(ChatMessage message) {
        //Check the message type ...
		switch (message.getMessageType()) {
		// CHAT messages go to the shared MessageHandler, with this service passed so the handler
		// can report back to it. Both the message and its getFrom() must be non-null, because
		// every branch dereferences them.
		case CHAT:
			chatHandler.onResult(message, this);
			break;
		// SMS messages are logged and then reported as progress, tagged with the sender's address
		// type.
		case SMS:
			KandyLog.logDebug("KandyMessageHandler", "handleKandySMSMessage: message: " + message);
			if (this != null) {
				onMessageProgress(message, message.getFrom().getType());
			}
			break;
		// Every other message type is reported the same way as SMS, without the log line.
		default:
			onMessageProgress(message, message.getFrom().getType());
			break;
		}
	}

	@Override
	public final MediaSettings getSender() {
		// Returns the single MediaSettings created in the constructor, so all callers share it.
		return sender;
	}

	@Override
	public final void downloadMediaThumbnail(MessageRecord messageRecord, MediaSize mediaSize, UriCallback callback) {
		// Delegates completely to cloud storage; no token or device check is done here.
		mediaUploader.downloadThumbnail(messageRecord, mediaSize, callback);
	}

	@Override
	public final void downloadMedia(MessageRecord messageRecord, boolean overrideIfExists, UriCallback callback) {
		// overrideIfExists is passed straight to storage, which decides whether an existing local
		// file is replaced.
		mediaUploader.downloadFile(messageRecord, overrideIfExists, callback);
	}

	/**
	 * Get the media file of a message
	 * 
	 * @param key
	 *            is the message whose media file is requested
	 */
	public static File getMediaFile(ChatMessage key, boolean isToBeStored) {
        // Although static, this goes through KandyCore's chat service instead of instance. The
        // body is cast to MediaMessage, so a non-media body throws ClassCastException. The file is
        // keyed by the recipient, the sender and the media.
        return KandyCore.getInstance().getComponents().getChatService().getSender().getCacheDirectory().createMediaFile(key.getTo(),
                key.getFrom(), (MediaMessage) key.getBody(), isToBeStored);
	}
	
	/**
	 * Serializes the message with toJson at call time and posts it asynchronously; the outcome
	 * arrives only through the handler. Both chat and SMS messages pass through here as
	 * JsonSerializable.
	 */
	private static void postMessage(final String host, final String urlSuffix, final QueryParams params,
			final JsonSerializable message, final ResponseHandler handler) {
		HttpRequestHelper.postAsync(host, urlSuffix, params, message.toJson(), handler);
	}
	
	/** SMS endpoint path **/
	private static String getSmsUrl() {
		// Relative to apiBaseUrl; sendCompanySms appends "/out" to it.
		return SdkConfig.apiPath + "/devices/smss";
	}

	/* Messages endpoint path */
	private static String getMessagesUrl() {
		// Endpoint for non-group chat messages.
		return SdkConfig.apiPath + "/devices/messages";
	}

	/* Messaging to a group */
	private static String getGroupMessagesUrl() {
		// Endpoint chosen when the message's from address is of GROUP type.
		return SdkConfig.apiPath + "/users/chatgroups/chatgroup/messages";
	}

}
