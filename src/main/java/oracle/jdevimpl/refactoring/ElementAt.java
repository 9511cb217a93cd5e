package oracle.jdevimpl.refactoring;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.navigator.NavigatorWindow;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaElement;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceEnumConstant;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdevimpl.refactoring.jotpatch.Patch;

/**
 * The Java element under the caret of the code editor of a context: a class,
 * constructor, method, field, enum constant, local variable (or parameter) or package,
 * either at its declaration or at a reference to it.
 * <p>
 * Element types: 1 class, 2 constructor, 3 method, 4 field, 5 local variable or
 * parameter, 6 package, 7 enum constant.
 */
public final class ElementAt
{
  private final int _elementType;
  private final JavaElement _javaElement;
  private final SourceElement _sourceElement;
  private final JavaPackage _javaPackage;

  private ElementAt(int elementType, JavaElement javaElement,
                    SourceElement sourceElement, JavaPackage javaPackage)
  {
    _elementType = elementType;
    _javaElement = javaElement;
    _sourceElement = sourceElement;
    _javaPackage = javaPackage;
  }

  /**
   * The element type, 1 to 7 (see the class comment).
   */
  public int getElementType()
  {
    return _elementType;
  }

  /**
   * The resolved element: a JavaClass (1), JavaMethod (2, 3), JavaField (4, 7) or the
   * variable (5). Null for a package.
   */
  public JavaElement getJavaElement()
  {
    return _javaElement;
  }

  /**
   * The declaration in source of the element, or null when it has none (a library
   * element, or a package).
   */
  public SourceElement getSourceElement()
  {
    return _sourceElement;
  }

  /**
   * The package, for element type 6; null otherwise.
   */
  public JavaPackage getJavaPackage()
  {
    return _javaPackage;
  }

  /**
   * Finds the element under the caret of the context's code editor, or, in the
   * navigator, the primary class of the one Java file selected.
   *
   * @return the element, or null when the context's view is not a code editor on a
   * Java file or nothing that can be named is at the caret.
   */
  public static ElementAt findElementAt(Context context)
  {
    SourceFile sourceFile = getSourceFile(context);
    if (sourceFile == null)
    {
      return findSelectedFile(context);
    }

    int caret = ((CodeEditor) context.getView()).getCaretPosition();
    SourceElement element = Patch.getElementAt(sourceFile, caret);
    if (element == null)
    {
      return null;
    }

    return findElementAt(context, sourceFile, element, caret);
  }

  /**
   * Finds the class under or around the caret of the context's code editor.
   *
   * @param context the action context.
   * @param useReference if true and the caret is on a reference to a class declared
   *        in source, that class is returned rather than the enclosing one.
   * @param skipAnonymous if true, anonymous classes are passed over in favour of the
   *        named class that encloses them.
   * @return the innermost class whose declaration holds the caret, or null when the
   * context's view is not a code editor on a Java file or the caret is outside any class.
   */
  public static SourceClass getSourceClassAt(Context context,
                                             boolean useReference,
                                             boolean skipAnonymous)
  {
    SourceFile sourceFile = getSourceFile(context);
    if (sourceFile == null)
    {
      return null;
    }

    int caret = ((CodeEditor) context.getView()).getCaretPosition();
    SourceElement element = Patch.getElementAt(sourceFile, caret);
    if (element == null)
    {
      return null;
    }

    if (useReference)
    {
      ElementAt elementAt = findElementAt(context, sourceFile, element, caret);
      if (elementAt != null && elementAt.getElementType() == 1 &&
          elementAt.getSourceElement() instanceof SourceClass)
      {
        SourceClass referenced = (SourceClass) elementAt.getSourceElement();
        if (!skipAnonymous || !referenced.isAnonymous())
        {
          return referenced;
        }
      }
    }

    for (SourceElement e = element; e != null; e = e.getParent())
    {
      if (e.getSymbolKind() == 3 && e instanceof SourceClass)
      {
        SourceClass sourceClass = (SourceClass) e;
        if (!skipAnonymous || !sourceClass.isAnonymous())
        {
          return sourceClass;
        }
      }
    }

    return null;
  }

  /**
   * The primary class of the Java file that is the single selection of the navigator.
   */
  private static ElementAt findSelectedFile(Context context)
  {
    if (context == null || !(context.getView() instanceof NavigatorWindow) ||
        context.getProject() == null)
    {
      return null;
    }
    Element[] selection = context.getSelection();
    if (selection == null || selection.length != 1 || !(selection[0] instanceof JavaSourceNode))
    {
      return null;
    }
    JavaManager javaManager = JavaManager.getJavaManager(context.getProject());
    SourceFile sourceFile = javaManager.getSourceFile(((Node) selection[0]).getURL());
    return sourceFile != null ? forClass(sourceFile.getPrimaryClass()) : null;
  }

  /**
   * The parsed file shown by the context's code editor, or null.
   */
  private static SourceFile getSourceFile(Context context)
  {
    if (context == null || !(context.getView() instanceof CodeEditor))
    {
      return null;
    }

    Project project = context.getProject();
    Node node = context.getNode();
    if (project == null || node == null)
    {
      return null;
    }

    URL url = node.getURL();
    if (url == null)
    {
      return null;
    }

    JavaManager javaManager = JavaManager.getJavaManager(project);
    if (javaManager == null)
    {
      return null;
    }

    return javaManager.getSourceFile(url);
  }

  /**
   * Walks up from the innermost element at the caret to the first one that names
   * something. A name (kind 20) is classified by its parent; a declaration reached
   * without passing a name counts only while the caret is in its header, so the walk
   * stops at a block or class body.
   */
  private static ElementAt findElementAt(Context context, SourceFile sourceFile,
                                         SourceElement start, int caret)
  {
    for (SourceElement e = start; e != null; e = e.getParent())
    {
      int kind = e.getSymbolKind();
      SourceElement parent = e.getParent();

      if (kind == 20 && parent != null)
      {
        ElementAt found = forName(context, sourceFile, e, parent);
        if (found != null)
        {
          return found;
        }
        continue;
      }

      switch (kind)
      {
        case 2:  // block
        case 4:  // class body
          return null;
        case 11: // the file: the caret is in the package clause or between declarations
          return forPackageClause(context, sourceFile, start);
        case 3:
        case 6:
        case 7:
        case 10:
        case 13:
        case 17:
        case 19:
          return forDeclaration(e);
        case 14:
          {
            ElementAt found = forImport((SourceImport) e);
            if (found != null)
            {
              return found;
            }
            return null;
          }
        case 27:
          {
            ElementAt found = forTypeReference((SourceTypeReference) e);
            if (found != null)
            {
              return found;
            }
            break;
          }
        case 53:
        case 55:
          if (e instanceof SourceInvokeExpression && e != start &&
              isOnInvokeName((SourceInvokeExpression) e, start))
          {
            ElementAt found = forMethod(((SourceInvokeExpression) e).getResolvedMethod());
            if (found != null)
            {
              return found;
            }
          }
          break;
        case 66:
          if (e instanceof SourceDocReference)
          {
            ElementAt found = forDocReference((SourceDocReference) e);
            if (found != null)
            {
              return found;
            }
          }
          break;
        default:
          break;
      }
    }

    return null;
  }

  /**
   * A name, classified by the element it names.
   */
  private static ElementAt forName(Context context, SourceFile sourceFile,
                                   SourceElement name, SourceElement parent)
  {
    switch (parent.getSymbolKind())
    {
      case 3:
      case 6:
      case 7:
      case 10:
      case 13:
      case 17:
      case 19:
        return forDeclaration(parent);
      case 27:
        {
          // The type of "new C()" names the constructor.
          SourceElement grandParent = parent.getParent();
          if (grandParent instanceof SourceNewClassExpression &&
              grandParent.getSymbolKind() == 55 &&
              ((SourceNewClassExpression) grandParent).getSourceType() == parent)
          {
            ElementAt found =
              forMethod(((SourceNewClassExpression) grandParent).getResolvedMethod());
            if (found != null)
            {
              return found;
            }
          }
          return forTypeReference((SourceTypeReference) parent);
        }
      case 53:
      case 55:
        if (parent instanceof SourceInvokeExpression)
        {
          return forMethod(((SourceInvokeExpression) parent).getResolvedMethod());
        }
        return null;
      case 49:
      case 57:
        if (parent instanceof SourceExpression)
        {
          return forResolved(((SourceExpression) parent).getResolvedObject());
        }
        return null;
      case 14:
        return forImport((SourceImport) parent);
      case 66:
        if (parent instanceof SourceDocReference)
        {
          return forDocReference((SourceDocReference) parent);
        }
        return null;
      default:
        return null;
    }
  }

  /**
   * True when the caret element lies on the name part of a call or creation, not in
   * its arguments or qualifier.
   */
  private static boolean isOnInvokeName(SourceInvokeExpression invoke, SourceElement start)
  {
    for (SourceElement e = start; e != null && e != invoke; e = e.getParent())
    {
      if (e == invoke.getArgumentList() || e == invoke.getLhsOperand())
      {
        return false;
      }
      if (e.getSymbolKind() == 3)
      {
        // the body of an anonymous class
        return false;
      }
    }
    return true;
  }

  /**
   * A declaration: the element is both the source and the Java element.
   */
  private static ElementAt forDeclaration(SourceElement declaration)
  {
    switch (declaration.getSymbolKind())
    {
      case 3:
        return new ElementAt(1, (JavaElement) declaration, declaration, null);
      case 6:
        return new ElementAt(2, (JavaElement) declaration, declaration, null);
      case 19:
        return new ElementAt(3, (JavaElement) declaration, declaration, null);
      case 10:
        return new ElementAt(4, (JavaElement) declaration, declaration, null);
      case 7:
        return new ElementAt(7, (JavaElement) declaration, declaration, null);
      case 13:
      case 17:
        if (declaration instanceof SourceVariable)
        {
          return new ElementAt(5, (JavaElement) declaration, declaration, null);
        }
        return null;
      default:
        return null;
    }
  }

  /**
   * A type reference: the class it names. Array types give their element class.
   */
  private static ElementAt forTypeReference(SourceTypeReference typeReference)
  {
    JavaType type = typeReference.getResolvedType();
    if (type != null && type.isArray())
    {
      type = type.getBaseComponentType();
    }
    if (type instanceof JavaClass)
    {
      return forClass((JavaClass) type);
    }
    return null;
  }

  private static ElementAt forClass(JavaClass javaClass)
  {
    if (javaClass == null)
    {
      return null;
    }
    return new ElementAt(1, javaClass, javaClass.getSourceElement(), null);
  }

  private static ElementAt forMethod(JavaMethod javaMethod)
  {
    if (javaMethod == null)
    {
      return null;
    }
    int type = javaMethod.isConstructor() ? 2 : 3;
    return new ElementAt(type, javaMethod, javaMethod.getSourceElement(), null);
  }

  private static ElementAt forField(JavaField javaField)
  {
    if (javaField == null)
    {
      return null;
    }
    SourceElement sourceElement = javaField.getSourceElement();
    boolean enumConstant = (sourceElement instanceof SourceEnumConstant) ||
                           (sourceElement == null && javaField.isEnumConstant());
    return new ElementAt(enumConstant ? 7 : 4, javaField, sourceElement, null);
  }

  /**
   * What a name expression or doc reference resolves to, by element kind:
   * 3 class, 5 field, 7 local variable or parameter, 8 method or constructor.
   */
  private static ElementAt forResolved(JavaElement resolved)
  {
    if (resolved == null)
    {
      return null;
    }

    switch (resolved.getElementKind())
    {
      case 3:
        return resolved instanceof JavaClass ? forClass((JavaClass) resolved) : null;
      case 5:
        return resolved instanceof JavaField ? forField((JavaField) resolved) : null;
      case 7:
        {
          SourceElement sourceElement = resolved.getSourceElement();
          if (sourceElement instanceof SourceVariable)
          {
            return new ElementAt(5, resolved, sourceElement, null);
          }
          return null;
        }
      case 8:
        return resolved instanceof JavaMethod ? forMethod((JavaMethod) resolved) : null;
      default:
        return null;
    }
  }

  private static ElementAt forDocReference(SourceDocReference docReference)
  {
    ElementAt found = forResolved(docReference.getResolvedMember());
    if (found == null)
    {
      JavaHasType resolved = docReference.getResolvedObject();
      found = forResolved(resolved);
    }
    return found;
  }

  /**
   * A single-type import names its class; a static import its member.
   */
  private static ElementAt forImport(SourceImport sourceImport)
  {
    Collection<JavaElement> imported = sourceImport.getImportedElements();
    if (imported == null || imported.size() != 1)
    {
      return null;
    }
    Iterator<JavaElement> iterator = imported.iterator();
    return forResolved(iterator.next());
  }

  /**
   * The caret is directly under the file: it is on the package clause when it lies
   * before the first import and the first class.
   */
  private static ElementAt forPackageClause(Context context, SourceFile sourceFile,
                                            SourceElement start)
  {
    String packageName = sourceFile.getPackageName();
    if (packageName == null || packageName.length() == 0)
    {
      return null;
    }

    // The innermost element must be a direct child of the file that is neither a
    // class nor an import: the package clause or a name inside it.
    SourceElement child = start;
    while (child != null && child.getParent() != null && child.getParent() != sourceFile)
    {
      child = child.getParent();
    }
    if (child == null || child == sourceFile)
    {
      return null;
    }
    int childKind = child.getSymbolKind();
    if (childKind == 3 || childKind == 14)
    {
      return null;
    }

    JavaManager javaManager = JavaManager.getJavaManager(context.getProject());
    JavaPackage javaPackage = javaManager.getPackage(packageName);
    if (javaPackage == null)
    {
      return null;
    }
    return new ElementAt(6, null, null, javaPackage);
  }

  public String toString()
  {
    return "ElementAt[" + _elementType + ", " + _javaElement + "]"; // NOI18N
  }
}
