package com.ixroto.mobile;

/**
 * A resource a notification channel prepares before use and releases after it.
 */
abstract class StateHandler {

    abstract void prepare();

    abstract void release();

    abstract boolean isReady();
}
