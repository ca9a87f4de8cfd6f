/*
 * A subtype of TimedMessage that adds no members.
 */
package com.ixroto.kandy.api.services.chats;

public interface TimedEvent extends TimedMessage {
}
