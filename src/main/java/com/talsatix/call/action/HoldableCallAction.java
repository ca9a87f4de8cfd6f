/*
 * Marker family; ActionStack keeps one pending action of this kind.
 */
package com.talsatix.call.action;

public abstract class HoldableCallAction extends CallActionBase {
}
