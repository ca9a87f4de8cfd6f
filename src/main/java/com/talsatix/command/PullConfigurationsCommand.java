/*
 * Handles updateConfig by having the ConfigStore manager for FIRST_STATE read its configurations.
 */
package com.talsatix.command;

import com.talsatix.config.ConfigSyncState;
import com.talsatix.framework.ConfigStore;

public final class PullConfigurationsCommand extends Command {

  @Override
  public final void execute() {
    ConfigStore.getManager(ConfigSyncState.FIRST_STATE).readConfigurations();
  }
}
