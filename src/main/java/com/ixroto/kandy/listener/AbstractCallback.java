/*
 * Abstract base that implements ResultCallback and adds nothing of its own.
 */
package com.ixroto.kandy.listener;

import com.ixroto.kandy.listener.callback.ResultCallback;

public abstract class AbstractCallback implements ResultCallback
{
}
