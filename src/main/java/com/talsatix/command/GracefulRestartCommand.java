/*
 * Handles the gracefull_restart command by asking the application's push handler to mark a restart
 * as required, and does nothing when there is no push handler.
 */
package com.talsatix.command;

import com.talsatix.ForegroundListener;
import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public final class GracefulRestartCommand extends Command {

  @Override
  public final void execute() {
    LogManager.logger.debug("Configuration, GracefullRestartCommand:execute, GRACEFULL RESTART") ;
    ForegroundListener pushHandler = KandyApplication.getInstance().getPushHandler();
    if( pushHandler != null) {
      pushHandler.markRestartRequired();
    }
  }
}
