/*
 * Common supertype of the hold-type and video action families.
 */
package com.talsatix.call.action;

public abstract class CallActionBase implements CallAction {
}
