package oracle.jdevimpl.refactoring.dnd;

import oracle.ide.Context;
import oracle.ide.model.Element;
import oracle.ide.model.RelativeDirectoryContextFolder;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.jdevimpl.refactoring.oprs.move.MoveController;

/**
 * Accepts Java source nodes dropped on a package folder of the navigator, and runs the
 * move of their classes.
 */
public class FolderDropHelper
{
  /** The type of the drop targets this helper serves. */
  public static final Class DROP_TARGET_CLASS = RelativeDirectoryContextFolder.class;

  public FolderDropHelper()
  {
  }

  /**
   * Whether the dragged elements may be dropped on the target: a package folder, and
   * Java files whose classes can be moved.
   */
  public boolean canDrop(Context context, Element[] dragged, Element target)
  {
    if (!(target instanceof RelativeDirectoryContextFolder))
    {
      return false;
    }
    SourceClass[] classes = JavaSourceNodeDragHelper.getDraggedClasses(context, dragged);
    return classes.length > 0 && MoveController.canMoveClasses(context, classes);
  }

  /**
   * Moves the classes of the dropped Java files; the move dialog lets the user confirm
   * the target package.
   *
   * @return true if the drop was handled.
   */
  public boolean drop(Context context, Element[] dragged, Element target)
  {
    if (!canDrop(context, dragged, target))
    {
      return false;
    }
    SourceClass[] classes = JavaSourceNodeDragHelper.getDraggedClasses(context, dragged);
    MoveController.whenMoveClasses(context, classes);
    return true;
  }
}
