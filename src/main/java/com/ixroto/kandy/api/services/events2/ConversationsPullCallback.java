package com.ixroto.kandy.api.services.events2;

/** The result of a pull of all conversations, under the app's name. */
public abstract class ConversationsPullCallback extends ResultHandler {
}
