/*
 * getConstructor gates both the menu enablement and the action, so they agree. handleEvent asks
 * for the method name through ReplaceCtorWithMethodDialog, then replace does the work. It first
 * collects the usages with FindMemberUsages. It then rewrites the plain creations from the most
 * deeply nested outward, inserts the factory method next to the constructor and narrows the
 * constructor's access when nothing else calls it. All of this happens inside one
 * RefactoringCommandSupport command, which is committed once at the end or aborted on any failure.
 */
package oracle.jdevimpl.refactoring.oprs.replacectorwithmethod;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaVariable;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;

/**
 * Replace Constructor with Factory Method: adds to the class a static method that
 * creates an instance through the constructor at the caret, replaces every "new C(..)"
 * using that constructor by a call of the method, and makes the constructor private unless
 * calls of it remain.
 */
public class ReplaceCtorWithMethodController implements Controller
{
  public boolean update(IdeAction action, Context context)
  {
    // Enabled exactly when handleEvent would find a constructor, because both use the same lookup.
    action.setEnabled(getConstructor(context) != null);
    return true;
  }

  public boolean handleEvent(IdeAction action, Context context)
  {
    SourceMethod constructor = getConstructor(context);
    if (constructor != null)
    {
      whenReplace(context, constructor);
    }
    return true;
  }

  /**
   * The constructor at the caret (its declaration or a creation using it), when it is
   * declared in the sources of a named, non-abstract top-level or static class.
   */
  private static SourceMethod getConstructor(Context context)
  {
    // A workspace and a project are both required, because the usage search runs over the project.
    if (context == null || context.getWorkspace() == null || context.getProject() == null)
    {
      return null;
    }
    ElementAt elementAt = ElementAt.findElementAt(context);
    if (elementAt == null)
    {
      return null;
    }
    SourceMethod constructor = null;
    if (elementAt.getElementType() == 2 && elementAt.getSourceElement() instanceof SourceMethod)
    {
      constructor = (SourceMethod) elementAt.getSourceElement();
    }
    else if (elementAt.getElementType() == 1 && elementAt.getSourceElement() instanceof SourceClass)
    {
      // On a class, its only constructor.
      for (SourceMethod method : ((SourceClass) elementAt.getSourceElement()).getSourceMethods())
      {
        if (method.getSymbolKind() == 6)
        {
          // A second match returns null, so a class with several constructors leaves the action
          // disabled. A class with none leaves constructor null.
          if (constructor != null)
          {
            return null;
          }
          constructor = method;
        }
      }
    }
    if (constructor == null)
    {
      return null;
    }
    SourceClass owningClass = constructor.getEnclosingClass();
    // An abstract class cannot be created with new, and an inner class needs an enclosing instance
    // that a static method does not have, so both are refused. So are anonymous classes,
    // interfaces and enums.
    if (owningClass == null || owningClass.isAnonymous() || owningClass.isInterface() ||
        owningClass.isEnum() || Modifier.isAbstract(owningClass.getModifiers()) ||
        (owningClass.isMemberClass() && !owningClass.isStatic()) ||
        !Util.canRefactor(constructor))
    {
      return null;
    }
    return constructor;
  }

  private static void whenReplace(Context context, SourceMethod constructor)
  {
    SourceClass owningClass = constructor.getEnclosingClass();
    // The default name is "create" plus the simple class name; a class Point proposes
    // "createPoint".
    ReplaceCtorWithMethodDialog dialog =
      new ReplaceCtorWithMethodDialog(context, "create" + owningClass.getName()); // NOI18N
    // Cancelling the dialog leaves the source untouched.
    if (!dialog.runDialog())
    {
      return;
    }
    String methodName = dialog.getMethodName();
    replace(context, constructor, methodName);
  }

  /**
   * Does the refactoring.
   *
   * @return true if the change was committed.
   */
  public static boolean replace(Context context, SourceMethod constructor, String methodName)
  {
    SourceClass owningClass = constructor.getEnclosingClass();
    String className = owningClass.getName();
    String fqClassName = owningClass.getQualifiedName();
    Project project = context.getProject();

    // The creations are collected while they still resolve to the constructor.
    final List<SourceNewClassExpression> creations = new ArrayList<SourceNewClassExpression>();
    // A call the method does not replace (super(..), an anonymous subclass) needs the access kept.
    final boolean[] callsRemain = new boolean[1];
    // callsRemain is a one-element array so that the anonymous listener below can set it. One
    // remaining usage of any kind is enough to keep the constructor's access.
    FindMemberUsages finder = new FindMemberUsages(constructor);
    finder.findMemberUsages(project, new FindMemberUsages.JotUsageListener()
    {
      public void whenMethodUsage(SourceInvokeExpression invoke)
      {
        // Creations of anonymous subclasses must stay creations.
        if (invoke instanceof SourceNewClassExpression && !hasAnonymousBody(invoke))
        {
          creations.add((SourceNewClassExpression) invoke);
        }
        else
        {
          // Such usages are left as they are; only the access change at the end depends on them.
          callsRemain[0] = true;
        }
      }
    });

    // Nested creations first, so an enclosing creation takes the rewritten text of its arguments.
    Collections.sort(creations, new Comparator<SourceNewClassExpression>()
    {
      public int compare(SourceNewClassExpression a, SourceNewClassExpression b)
      {
        // Sorts by descending depth. In new Pair(new Pair(a, b), c) the inner creation is
        // rewritten first, so the outer one then copies Pair.createPair(a, b) as its first
        // argument.
        return Patch.getDepth(b) - Patch.getDepth(a);
      }
    });

    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    boolean ret = false;
    try
    {
      for (SourceNewClassExpression creation : creations)
      {
        SourceFile file = creation.getOwningSourceFile();
        // Every file touched joins the same command, so the commit or the abort covers all of them
        // together.
        commandSupport.beginTransaction(file);
        StringBuilder call = new StringBuilder();
        // The class as the creation names it, so the call resolves where the creation did.
        call.append(typeName(creation, fqClassName)).append('.').append(methodName).append('(');
        // Argument texts are copied verbatim and joined with ", ": new Point(x, y + 1) with the
        // name createPoint becomes Point.createPoint(x, y + 1).
        for (int i = 0; i < creation.getArgumentCount(); i++)
        {
          if (i > 0)
          {
            call.append(", ");
          }
          call.append(creation.getArgumentAt(i).getText());
        }
        call.append(')');
        // The new expression is parsed by the factory of the creation's own file and takes the
        // creation's place in the tree.
        creation.replaceSelf(file.getFactory().createExpressionFromText(call.toString()));
      }

      // The factory method, just after the constructor.
      SourceFile classFile = owningClass.getOwningSourceFile();
      // The class file may already be part of the command through a creation in it; it joins again
      // for the method insertion.
      commandSupport.beginTransaction(classFile);
      SourceFactory factory = classFile.getFactory();
      // The body passes the parameter names in order: a constructor Point(int x, int y) gives
      // "return new Point(x, y);".
      StringBuilder creation = new StringBuilder("new ").append(className).append('('); // NOI18N
      Collection parameters = constructor.getParameters();
      int index = 0;
      for (Iterator iterator = parameters.iterator(); iterator.hasNext(); index++)
      {
        if (index > 0)
        {
          creation.append(", ");
        }
        creation.append(((JavaVariable) iterator.next()).getName());
      }
      creation.append(')');

      // The parameter list and the throws clause are cloned into the class file, so the method
      // takes the same parameters and declares the same exceptions as the constructor. The return
      // type is the simple class name.
      SourceMethod factoryMethod =
        factory.createMethod(factory.createType(className), methodName,
                             (oracle.javatools.parser.java.v2.model.SourceFormalParameterList)
                               constructor.getFormalParameterList().cloneSelf(classFile),
                             constructor.getThrowsClause() != null
                             ? (oracle.javatools.parser.java.v2.model.SourceThrowsClause)
                                 constructor.getThrowsClause().cloneSelf(classFile)
                             : null,
                             factory.createBlock(factory.createReturnStatement(
                               factory.createExpressionFromText(creation.toString()))));
      // The method is public and static whatever access the constructor has.
      factoryMethod.setModifiers(Modifier.PUBLIC | Modifier.STATIC);
      // Inserted before the element that follows the constructor in its parent, so it lands right
      // after the constructor. When the constructor is the last child, it is appended to the class
      // body.
      SourceElement next = nextSibling(constructor);
      if (next != null)
      {
        factoryMethod.addSelfBefore(next);
      }
      else
      {
        factoryMethod.addSelf(owningClass.getSourceBody());
      }

      if (!callsRemain[0])
      {
        // Public and protected are removed before private is added. A package-private constructor
        // becomes private as well.
        constructor.removeModifiers(Modifier.PUBLIC | Modifier.PROTECTED);
        constructor.addModifiers(Modifier.PRIVATE);
      }

      ret = commandSupport.commit(context, StringUtils.stripMnemonic(RefactoringArb.getString(178)));
    }
    catch (Exception e)
    {
      // The exception is only printed; ret stays false, so the finally block aborts.
      e.printStackTrace();
    }
    finally
    {
      // Also runs when commit itself returned false, so a failed commit leaves no open edits.
      if (!ret)
      {
        commandSupport.abort();
      }
    }
    return ret;
  }

  /**
   * The name of the class as the creation writes it (without type arguments).
   */
  private static String typeName(SourceNewClassExpression creation, String fqClassName)
  {
    // Looks for the child of the first symbol kind and returns the text of its first child of the
    // second kind.
    for (Object child : creation.getChildren())
    {
      if (((SourceElement) child).getSymbolKind() == 27)
      {
        for (Object name : ((SourceElement) child).getChildren())
        {
          if (((SourceElement) name).getSymbolKind() == 20)
          {
            return ((SourceElement) name).getText();
          }
        }
      }
    }
    // Fallback to the qualified name, e.g. pkg.Point, so the call always carries a qualifier.
    return fqClassName;
  }

  private static boolean hasAnonymousBody(SourceInvokeExpression invoke)
  {
    List children = invoke.getChildren();
    for (int i = 0; i < children.size(); i++)
    {
      // A child of this symbol kind marks the creation as having a body; the caller then counts it
      // as a remaining call.
      if (((SourceElement) children.get(i)).getSymbolKind() == 3)
      {
        return true;
      }
    }
    return false;
  }

  private static SourceElement nextSibling(SourceElement element)
  {
    SourceElement parent = element.getParent();
    if (parent == null)
    {
      // A null parent gives null, and the caller appends the method to the class body.
      return null;
    }
    List children = parent.getChildren();
    int index = children.indexOf(element);
    // The element's position is found with indexOf. Being last or not being found both give null.
    return index >= 0 && index + 1 < children.size() ? (SourceElement) children.get(index + 1)
                                                     : null;
  }
}
