/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import oracle.ide.exception.ChangeVetoException;

/**
 * A change notice sent to a subject's observers. This stand-in keeps no observers and has no
 * vetoing listeners, so the fire methods return without effect.
 */
public class UpdateMessage {
  public static final int CONTENT_MODIFIED = 1;

  private final int _messageId;
  private final Object _data;

  public UpdateMessage(int messageId, Object data) {
    _messageId = messageId;
    _data = data;
  }

  public static void fireChildAdded(Folder folder, Node child) {
  }

  public static void fireStructureChanged(Folder folder) {
  }

  public static void fireCanRenameChild(Folder folder, Node child) throws ChangeVetoException {
  }

  public static void fireCanRemoveChild(VetoableSubject subject, Element child) throws ChangeVetoException {
  }
}
