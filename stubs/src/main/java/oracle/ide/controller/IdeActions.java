/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.navigator.DeleteHandlerService;

/**
 * The host's own file actions.
 */
public class IdeActions {
  /** The project's rename controller recognises the file rename action by this command id. */
  private static final int FILE_RENAME_CMD_ID = 14;
  private static boolean _deleteControllerAdded;

  public static IdeAction getFileRenameAction() {
    return IdeAction.get(FILE_RENAME_CMD_ID, null, "Rename...", null, null, null, null, true);
  }

  /** Delete: deletes the selected nodes through the handler DeleteHandlerService gives for them. */
  public static IdeAction getFileRemoveFromDiskAction() {
    IdeAction action = IdeAction.get(Ide.findOrCreateCmdID("File.REMOVE_FROM_DISK"), null, "Delete",
                                     null, null, null, null, true);
    synchronized (IdeActions.class) {
      if (!_deleteControllerAdded) {
        _deleteControllerAdded = true;
        action.addController(new Controller() {
          public boolean update(IdeAction action, Context context) {
            boolean enabled = false;
            Element[] selection = context == null ? null : context.getSelection();
            for (int i = 0; selection != null && i < selection.length; i++) {
              enabled = selection[i] instanceof Node && !(selection[i] instanceof Workspace)
                        && !(selection[i] instanceof Project);
              if (!enabled) {
                break;
              }
            }
            action.setEnabled(enabled);
            return true;
          }

          public boolean handleEvent(IdeAction action, Context context) {
            DeleteHandlerService.createDeleteActionHandler(context).handleDelete();
            return true;
          }
        });
      }
    }
    return action;
  }
}
