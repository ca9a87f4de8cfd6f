package com.talsatix.command;

/**
 * One remote action; CommandManager creates it and calls execute once.
 */
public abstract class Command {
  public abstract void execute();
}
