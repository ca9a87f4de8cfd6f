/*
 * Declares an empty final class with no members or behavior.
 */
package com.ixroto.kandy.communication;

public final class ExecutorSwitchMap {
}
