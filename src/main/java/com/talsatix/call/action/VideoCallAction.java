/*
 * Marker family; ActionStack keeps one pending video action.
 */
package com.talsatix.call.action;

public abstract class VideoCallAction extends CallActionBase {
}
