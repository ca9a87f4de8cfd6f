package com.talsatix.util;

import com.talsatix.UserId;

import java.util.Date;

/**
 * A message that comes from the service itself (a conference invite, a group management notice)
 * rather than from a chat partner; a chat entry is built around it.
 */
public final class ServiceMessage {

    /** The UUID of the message. */
    public final String id;

    public UserId userId;

    public UserId peerId;

    public Date date;

    public boolean enabled;

    public String subject;

    public String body;

    public String text;

    public String additionalText;

    public int data1;

    /** The message status value (ChatMessage.MessageStatus) stored with the chat entry. */
    public int status;

    public ServiceMessage(String id) {
        this.id = id;
    }
}
