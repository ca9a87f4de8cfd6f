/*
 * Abstract subclass of BaseActivity that declares no members of its own.
 */
package com.talsatix;

public abstract class AbstractChatHandler extends BaseActivity {

}
