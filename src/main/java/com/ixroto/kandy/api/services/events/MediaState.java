/*
 * Maps the media connection state strings to two constants.
 */
package com.ixroto.kandy.api.services.events;

/**
 * Enumeration for holding the state of Media changes. 
 */
public enum MediaState {
    MEDIA_CONNECTED("iceConnected"), MEDIA_DISCONNECTED("iceDisconnected");
    
    private String state;
    
    MediaState(final String state){
    	this.state = state;
    }
    /**
     * Matching is exact and case-sensitive; an unknown or null string returns null, so callers
     * must check the result.
     */
    public static MediaState fromString(final  String state) {
        for (MediaState mediaState : values()) {
            if (mediaState.state.equals(state)) {
                return mediaState;
            }
        }
        return null;
    }

	/**
	 * Gets the MediaState state.
	 */
    public final String getState() {
        return this.state;
    }

}
