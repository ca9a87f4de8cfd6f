package com.talsatix.camera;

import com.talsatix.ui.CallScreenState;

/**
 * 1-based positions of call screen states, as the "ui_state" extra of a call screen intent counts
 * them (the extra holds the position less one, the state's ordinal).
 */
public final class CallUiState {
    /** The incoming-call state the notification opens the screen in. */
    public static final int INCOMING_CALL = CallScreenState.INCOMING.ordinal() + 1;
    /** The same state when the call manager brings the screen up for a ringing call. */
    public static final int INCOMING_CALL_SCREEN = INCOMING_CALL;

    private CallUiState() {
    }
}
