package oracle.jdevimpl.refactoring.dnd;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Element;
import oracle.ide.model.Project;
import oracle.ide.util.dnd.DragHelper;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.jotpatch.Patch;

/**
 * Lets Java source nodes be dragged in the navigator; what is dragged is the main
 * class of each file, which a drop on a package folder moves.
 */
public class JavaSourceNodeDragHelper implements DragHelper
{
  /** The type of the nodes this helper drags. */
  public static final Class DRAGGABLE_CLASS = JavaSourceNode.class;

  public JavaSourceNodeDragHelper()
  {
  }

  /**
   * Whether the elements can be dragged: all Java source nodes whose files can be
   * refactored.
   */
  public boolean canDrag(Element[] elements)
  {
    if (elements == null || elements.length == 0)
    {
      return false;
    }
    for (int i = 0; i < elements.length; i++)
    {
      if (!(elements[i] instanceof JavaSourceNode) ||
          !Util.canRefactor(((JavaSourceNode) elements[i]).getURL()))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * The main classes of the dragged Java files; files without one are left out.
   */
  public static SourceClass[] getDraggedClasses(Context context, Element[] elements)
  {
    List<SourceClass> ret = new ArrayList<SourceClass>();
    Project project = context.getProject();
    if (project == null || elements == null)
    {
      return new SourceClass[0];
    }
    JavaManager javaManager = JavaManager.getJavaManager(project);
    for (int i = 0; i < elements.length; i++)
    {
      if (elements[i] instanceof JavaSourceNode)
      {
        SourceFile sourceFile = javaManager.getSourceFile(((JavaSourceNode) elements[i]).getURL());
        SourceClass mainClass = sourceFile != null ? Patch.getMainClass(sourceFile) : null;
        if (mainClass != null)
        {
          ret.add(mainClass);
        }
      }
    }
    return ret.toArray(new SourceClass[ret.size()]);
  }
}
