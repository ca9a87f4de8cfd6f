package com.talsatix.command;

/**
 * One remote action; CommandManager creates it and calls execute5 once.
 */
public abstract class Command {
  public abstract void execute5();
}
