/*
 * Command object that CommandManager creates for the exitApplication type.
 */
package com.talsatix.command;

public final class ExitCommand extends Command {

  @Override
  public final void execute() {
  }

}
