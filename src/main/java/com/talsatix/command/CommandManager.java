/*
 * Maps a remote command string to a Command object and runs it, after telling registered listeners
 * which type arrived. getInstance lazily creates one shared instance. Callers pass the raw string
 * to execute, which resolves it through CommandType.fromString, records the result in currentType
 * and picks the concrete Command in a switch. Listeners are kept in a plain list, so a listener
 * added twice is notified twice.
 */
package com.talsatix.command;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

import java.util.ArrayList;

public class CommandManager {

  /**
   * Told the resolved type of each command about to run; never called for unknown strings or for
   * types that map to no Command.
   */
  public interface CommandListener {
    void onCommandReceived(CommandType command);
  }

  private static final String TAG = "b";

  /**
   * Each constant carries the text used in remote command strings, and toString returns that text
   * rather than the constant name.
   */
  public enum CommandType {
    EXIT_APPLICATION       ("exitApplication"),
    UPDATE_ADDRESS_BOOK    ("updateAB"),
    PULL_CONFIGURATIONS    ("updateConfig"),
    RESTART_APPLICATION("restart"),
    RESTART_APPLICATION_GRACEFULLY("gracefull_restart"),
    RECONNECT("reconnect"),
    SEND_VIDEO_CONFIG("sendVideoConfig"),
    SEND_LOG("sendLog");

    private String text;

    CommandType(String text) {
      this.text = text;
    }
    
    @Override
    public final String toString() {
      return text;
    }
    
    @Nullable
    public static CommandType fromString(@Nullable String text) {
      if (text != null) {
        for (CommandType c : CommandType.values()) {
          if (text.equalsIgnoreCase(c.text)) {
            return c;
          }
        }
      }
      return null;
    }
  }

  @NonNull
  private ArrayList<CommandListener>commandListeners = new ArrayList<>();
  @Nullable
  private static CommandManager    instance;

  /**
   * Type of the latest execute call, overwritten on every call and null when the string matched no
   * constant.
   */
  @Nullable
  private CommandType currentType;

  private CommandManager() {
  }


  @Nullable
  public synchronized static CommandManager getInstance() {
    if (instance == null) {
      instance = new CommandManager();
    }
    return instance;
  }

  public static void shutdown() {
    
  }

  public static void reset() {
  }


  public final void execute( String commandString) {
    currentType = CommandType.fromString(commandString);
    Command command = null;
    // unknown command strings leave no command to run
    if (currentType != null) {
    switch(currentType) {
      case EXIT_APPLICATION:
        command = new ExitCommand();
        break;

      case UPDATE_ADDRESS_BOOK:
        // debugging
        for (StackTraceElement te : Thread.currentThread().getStackTrace()) {
          LogManager.logger.debug(TAG+":analyzeCommand    " + te.getClassName() + "::" + te.getMethodName() + "(" + te.getFileName() + "," + te.getLineNumber() + ")");
        }
        command = new UpdateAddressBookCommand();
        break;
      case PULL_CONFIGURATIONS:
        command = new PullConfigurationsCommand();
        break;

      case RESTART_APPLICATION:
        command = new RestartApplicationCommand();
        break;

      case RESTART_APPLICATION_GRACEFULLY:
        command = new GracefulRestartCommand();
        break;

      case RECONNECT:
        command = new ReconnectCommand();
        break;

      case SEND_LOG:
        command = new SendLogCommand();
        break;

      // SEND_VIDEO_CONFIG has no case of its own and ends here, so it runs nothing and notifies no
      // listener.
      default:
        command = null;
        break;
    }
    }
    // Logged for every string, known or not.
    LogManager.logger.debug("Configuration, CommandManager:executeCommand() - " + commandString) ;
    // Listeners hear the type before the command runs, so they are notified even if execute then
    // throws.
    if (command != null) {
        for (CommandListener listener : commandListeners) {
          listener.onCommandReceived(currentType);
        }
        command.execute();
    }
  }

  public final void addListener(CommandListener l) {
    commandListeners.add(l);
  }

  public final void removeListener(CommandListener l) {
    commandListeners.remove(l);
  }
}
