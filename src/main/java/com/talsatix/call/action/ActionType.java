/*
 * Kinds of call request; the synchronizer records one per call for its duplicate checks.
 */
package com.talsatix.call.action;

public enum ActionType {
    START_VIDEO,
    STOP_VIDEO,
    HOLD,
    UNHOLD,
}
