/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ideimpl.controller;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tracks the names of the commands running now; start and end calls nest.
 */
public class CommandExecutionTracker {
  private static final CommandExecutionTracker INSTANCE = new CommandExecutionTracker();

  private final Deque<String> _running = new ArrayDeque<String>();

  public static CommandExecutionTracker commandExecutionTracker() {
    return INSTANCE;
  }

  public synchronized void start(String commandName) {
    _running.push(commandName == null ? "" : commandName);
  }

  public synchronized void end() {
    if (!_running.isEmpty()) {
      _running.pop();
    }
  }
}
