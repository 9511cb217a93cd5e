/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import oracle.ide.Ide;

/**
 * The host's own file actions.
 */
public class IdeActions {
  /** The project's rename controller recognises the file rename action by this command id. */
  private static final int FILE_RENAME_CMD_ID = 14;

  public static IdeAction getFileRenameAction() {
    return IdeAction.get(FILE_RENAME_CMD_ID, null, "Rename...", null, null, null, null, true);
  }

  public static IdeAction getFileRemoveFromDiskAction() {
    return IdeAction.get(Ide.findOrCreateCmdID("File.REMOVE_FROM_DISK"), null, "Delete", null,
                         null, null, null, true);
  }
}
