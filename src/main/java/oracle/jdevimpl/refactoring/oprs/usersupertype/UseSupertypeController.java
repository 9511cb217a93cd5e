package oracle.jdevimpl.refactoring.oprs.usersupertype;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Element;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.refactoring.criteria.UseSupertypeCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;

/**
 * Enables and runs Use Supertype Where Possible: the user picks a supertype of the
 * class at the context, and every declaration whose type is the class and that only
 * uses what the supertype offers is changed to the supertype (UseSupertypeURLHandler
 * finds and changes them).
 */
public class UseSupertypeController implements Controller
{
  public boolean update(IdeAction action, Context context)
  {
    action.setEnabled(handle(context, false));
    return true;
  }

  public boolean handleEvent(IdeAction action, Context context)
  {
    handle(context, true);
    return true;
  }

  /**
   * The class at the caret, else the main class of the selected Java file when it is in
   * the workspace's sources.
   */
  private static boolean handle(Context context, boolean doit)
  {
    if (context == null || context.getWorkspace() == null || context.getProject() == null)
    {
      return false;
    }

    SourceClass sourceClass = ElementAt.getSourceClassAt(context, false, false);
    if (sourceClass == null)
    {
      Element element = context.getElement();
      if (element instanceof JavaSourceNode)
      {
        Project project = context.getProject();
        JavaManager javaManager = JavaManager.getJavaManager(project);
        SourceFile sourceFile = javaManager.getSourceFile(((JavaSourceNode) element).getURL());
        if (sourceFile != null)
        {
          SourceClass mainClass = Patch.getMainClass(sourceFile);
          if (mainClass != null &&
              Util.isClassInSources(context.getWorkspace(), project, mainClass))
          {
            sourceClass = mainClass;
          }
        }
      }
    }

    boolean ret = canUseSupertype(context, sourceClass);
    if (ret && doit)
    {
      whenUseSupertype(context, sourceClass);
    }
    return ret;
  }

  /**
   * A named class that has a supertype other than Object, in a file that can be
   * refactored.
   */
  public static boolean canUseSupertype(Context context, SourceClass sourceClass)
  {
    if (sourceClass == null || sourceClass.isAnonymous() || sourceClass.isAnnotation())
    {
      return false;
    }
    SourceFile sourceFile = sourceClass.getOwningSourceFile();
    URL url = sourceFile != null ? sourceFile.getURL() : null;
    if (url == null || !Util.canRefactor(context, url))
    {
      return false;
    }
    return !getSupertypes(sourceClass).isEmpty();
  }

  /**
   * Asks the user for the supertype to use, then runs the refactoring.
   */
  public static void whenUseSupertype(Context context, SourceClass sourceClass)
  {
    List<JavaClass> supertypes = getSupertypes(sourceClass);
    if (supertypes.isEmpty())
    {
      return;
    }

    UseSupertypeDialog dialog = new UseSupertypeDialog(context, supertypes);
    if (!dialog.runDialog() || dialog.getSupertype() == null)
    {
      return;
    }

    runUseSupertype(context, sourceClass, dialog.getSupertype(), dialog.isPreview());
  }

  /**
   * Replaces the class by the given supertype wherever possible.
   *
   * @param preview if true, the changes are shown for review instead of applied.
   */
  public static void whenUseSupertype(Context context, SourceClass sourceClass,
                                      SourceClass superSourceClass, boolean preview)
  {
    runUseSupertype(context, sourceClass, superSourceClass, preview);
  }

  private static boolean runUseSupertype(Context context, SourceClass sourceClass,
                                         JavaClass supertype, boolean preview)
  {
    UseSupertypeCriteria criteria =
      new UseSupertypeCriteria(ClassDescription.createClassDescription(sourceClass),
                               ClassDescription.createClassDescription(supertype));
    SearchOperationImpl searchOperation = new SearchOperationImpl(context, criteria);
    return searchOperation.runRefactoring(preview);
  }

  /**
   * The supertypes of the class, direct and indirect, without Object.
   */
  private static List<JavaClass> getSupertypes(SourceClass sourceClass)
  {
    List<JavaClass> ret = new ArrayList<JavaClass>();
    Collection hierarchy = sourceClass.getHierarchy();
    if (hierarchy == null)
    {
      return ret;
    }
    for (Iterator iterator = hierarchy.iterator(); iterator.hasNext(); )
    {
      Object o = iterator.next();
      if (!(o instanceof JavaType))
      {
        continue;
      }
      JavaClass supertype = ((JavaType) o).getTypeErasure();
      if (supertype == null || supertype.equals(sourceClass) ||
          "java.lang.Object".equals(supertype.getQualifiedName()) || // NOI18N
          ret.contains(supertype))
      {
        continue;
      }
      ret.add(supertype);
    }
    return ret;
  }
}
