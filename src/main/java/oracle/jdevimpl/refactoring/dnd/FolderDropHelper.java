package oracle.jdevimpl.refactoring.dnd;

import java.text.MessageFormat;

import oracle.ide.Context;
import oracle.ide.model.Element;
import oracle.ide.model.RelativeDirectoryContextFolder;
import oracle.ide.util.dnd.DropHelper;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.oprs.move.MoveClassesOperation;
import oracle.jdevimpl.refactoring.oprs.move.MoveController;

/**
 * Accepts Java source nodes dropped on a package folder of the navigator, and moves
 * their classes into the folder's package.
 */
public class FolderDropHelper implements DropHelper
{
  /** The type of the drop targets this helper serves. */
  public static final Class DROP_TARGET_CLASS = RelativeDirectoryContextFolder.class;

  public FolderDropHelper()
  {
  }

  /**
   * Whether the dragged elements may be dropped on the target: a package folder, and
   * Java files whose classes can be moved and are not in that package yet.
   */
  public boolean canDrop(Context context, Element[] dragged, Element target)
  {
    if (!(target instanceof RelativeDirectoryContextFolder))
    {
      return false;
    }
    String newPackageName = getPackageName(target);
    SourceClass[] classes = JavaSourceNodeDragHelper.getDraggedClasses(context, dragged);
    for (int i = 0; i < classes.length; i++)
    {
      if (newPackageName.equals(classes[i].getPackageName()))
      {
        return false;
      }
    }
    return classes.length > 0 && MoveController.canMoveClasses(context, classes);
  }

  /**
   * Moves the classes of the dropped Java files into the folder's package.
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
    String newPackageName = getPackageName(target);
    String what = classes.length == 1 ? classes[0].getQualifiedName() : RefactoringArb.getString(258);
    String shortTitle = MessageFormat.format(RefactoringArb.getString(57), what);
    String longTitle = MessageFormat.format(RefactoringArb.getString(58), what, newPackageName);
    MoveClassesCriteria criteria = new MoveClassesCriteria(false, false, longTitle, shortTitle);
    criteria.setPreferredPackageUrl(newPackageName,
                                    PathsConfiguration.getURLForPackage(getRelativePath(target), context));
    JavaManager javaManager = JavaManager.getJavaManager(context.getProject());
    for (int i = 0; i < classes.length; i++)
    {
      criteria.addClassMove(javaManager, classes[i].getPackageName(), classes[i].getName(),
                            newPackageName, classes[i].getName());
    }
    new MoveClassesOperation(context, criteria).runRefactoring(false);
    return true;
  }

  private static String getRelativePath(Element target)
  {
    return ((RelativeDirectoryContextFolder) target).getRelativePath();
  }

  private static String getPackageName(Element target)
  {
    return getRelativePath(target).replace('/', '.');
  }
}
