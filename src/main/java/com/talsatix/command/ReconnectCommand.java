/*
 * Handles the reconnect command: logs it, then asks the application instance to reconnect.
 */
package com.talsatix.command;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public final class ReconnectCommand extends Command {

  @Override
  public final void execute() {
    LogManager.logger.debug("Configuration, ReconnectCommand:execute, RECONNECT") ;
    KandyApplication.getInstance().reconnect();
  }
}
