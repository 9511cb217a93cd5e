/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.JavaVariable;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.usage.event.ClassUsageEvent;
import oracle.jdeveloper.usage.event.ClassUsageListener;
import oracle.jdeveloper.usage.event.ConstructorUsageEvent;
import oracle.jdeveloper.usage.event.ConstructorUsageListener;
import oracle.jdeveloper.usage.event.FieldUsageEvent;
import oracle.jdeveloper.usage.event.FieldUsageListener;
import oracle.jdeveloper.usage.event.MethodUsageEvent;
import oracle.jdeveloper.usage.event.MethodUsageListener;
import oracle.jdeveloper.usage.event.UsageEvent;

/**
 * Finds the usages of a class or member in the given files of a project, sending one event per
 * usage to the listener (codes in UsageEvent), notifySkipped for a file with no source, and
 * notifyFinished at the end. Each search runs in the background; the returned task is finished
 * once the listener has heard everything.
 */
public class UsageManager
{
  private static final ExecutorService SEARCHES = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Usage search");
    thread.setDaemon(true);
    return thread;
  });

  private final Project _project;

  public UsageManager(Project project)
  {
    _project = project;
  }

  public UsageQueryTask findClassUsages(String fqClassName, ClassUsageListener listener,
                                        URL[] urls)
  {
    return start(urls, listener::notifySkipped, listener::notifyFinished,
                 (sourceFile, url) -> findClassUsages(fqClassName, sourceFile, url, listener));
  }

  public UsageQueryTask findConstructorUsages(String fqClassName, String[] fqParamTypes,
                                              ConstructorUsageListener listener, URL[] urls)
  {
    return start(urls, listener::notifySkipped, listener::notifyFinished, (sourceFile, url) -> {
      JavaClass owner = getJavaManager().getClass(fqClassName);
      JavaMethod constructor = owner == null ? null
        : findMethod(owner.getDeclaredConstructors(), fqParamTypes);
      if (constructor != null)
        findConstructorUsages(constructor, owner.getName(), sourceFile, url, listener);
    });
  }

  public UsageQueryTask findMethodUsages(String fqClassName, String methodName,
                                         String[] fqParamTypes, MethodUsageListener listener,
                                         URL[] urls)
  {
    return start(urls, listener::notifySkipped, listener::notifyFinished, (sourceFile, url) -> {
      JavaClass owner = getJavaManager().getClass(fqClassName);
      JavaMethod method = owner == null ? null
        : findMethod(owner.getMethods(methodName), fqParamTypes);
      if (method != null)
        findMethodUsages(method, sourceFile, url, listener);
    });
  }

  public UsageQueryTask findFieldUsages(String fqClassName, String fqTypeName, String fieldName,
                                        FieldUsageListener listener, URL[] urls)
  {
    return start(urls, listener::notifySkipped, listener::notifyFinished, (sourceFile, url) -> {
      JavaClass owner = getJavaManager().getClass(fqClassName);
      JavaField field = owner == null ? null : findField(owner, fieldName);
      if (field != null)
        findFieldUsages(field, sourceFile, url, listener);
    });
  }

  // ---- the search ----

  private interface FileSearch
  {
    void search(SourceFile sourceFile, URL url);
  }

  private interface Notify
  {
    void send(UsageEvent event);
  }

  /**
   * Searches each file in turn (the target is looked up again per file, since files reparse as
   * they change), then sends the finished event.
   */
  private UsageQueryTask start(URL[] urls, Notify skipped, Notify finished, FileSearch search)
  {
    UsageQueryTask[] self = new UsageQueryTask[1];
    UsageQueryTask task = new UsageQueryTask(() -> {
      try
      {
        for (int i = 0; i < urls.length && !self[0].isCancelled(); i++)
        {
          URL url = urls[i];
          self[0].setProgressText(UsageArb.format(1, urls.length - i));
          SourceFile sourceFile = getJavaManager().getSourceFile(url);
          if (sourceFile == null)
            skipped.send(new UsageEvent(this, 3, url));
          else
          {
            try
            {
              search.search(sourceFile, url);
            }
            catch (RuntimeException e)
            {
              // One file the model fails on does not end the search of the others.
              Logger.getLogger(UsageManager.class.getName()).log(Level.WARNING, url.toString(), e);
            }
          }
        }
      }
      finally
      {
        finished.send(new UsageEvent(this, 0));
      }
      return null;
    });
    self[0] = task;
    SEARCHES.execute(task);
    return task;
  }

  private JavaManager getJavaManager()
  {
    return JavaManager.getJavaManager(_project);
  }

  private static void findClassUsages(String fqClassName, SourceFile sourceFile, URL url,
                                      ClassUsageListener listener)
  {
    List<SourceElement> elements =
      SourceElementAsList.asList(sourceFile, 3, 14, 27, 49, 57, 66);
    for (SourceElement element : elements)
    {
      int code = -1;
      SourceElement marked = element;
      switch (element.getSymbolKind())
      {
        case 3:
          if (isClass((SourceClass) element, fqClassName))
          {
            code = 101;
            marked = name(((SourceClass) element).getNameElement(), element);
          }
          break;
        case 14:
          SourceImport sourceImport = (SourceImport) element;
          if (!sourceImport.isStatic() && dotted(fqClassName).equals(sourceImport.getName()))
          {
            code = 102;
            marked = name(sourceImport.getNameElement(), element);
          }
          break;
        case 27:
          SourceTypeReference typeReference = (SourceTypeReference) element;
          if (isClass(typeReference.getResolvedType(), fqClassName))
          {
            code = getTypeReferenceCode(typeReference);
            marked = name(typeReference.getNameElement(), element);
          }
          break;
        case 49:
        case 57:
          // The class as the qualifier of a static member, e.g. C.f or C.m().
          JavaHasType resolved = ((SourceExpression) element).getResolvedObject();
          if (resolved instanceof JavaType && resolved.getElementKind() == 3 &&
              isClass((JavaType) resolved, fqClassName))
          {
            code = 111;
            if (element instanceof SourceDotExpression)
              marked = name(((SourceDotExpression) element).getNameElement(), element);
          }
          break;
        case 66:
          JavaHasType referenced = ((SourceDocReference) element).getResolvedObject();
          if (referenced instanceof JavaType && isClass((JavaType) referenced, fqClassName))
            code = 107;
          break;
        default:
          break;
      }
      if (code != -1)
        listener.notifyClassUsage(new ClassUsageEvent(null, code, url, marked.getStartOffset(),
                                                      marked.getEndOffset()));
    }
  }

  /**
   * A type reference's usage code by where it stands: 103 extends or implements, 104 new, 106
   * field type, 108 local variable type, 109 parameter type, 110 cast type, 105 anywhere else.
   */
  private static int getTypeReferenceCode(SourceTypeReference typeReference)
  {
    SourceElement parent = typeReference.getParent();
    switch (parent == null ? 0 : parent.getSymbolKind())
    {
      case 15:
      case 22:
        return 103;
      case 55:
        return 104;
      case 9:
        return 106;
      case 18:
        return 108;
      case 13:
        return 109;
      case 59:
        return 110;
      case 58:
        SourceElement grandParent = parent.getParent();
        return grandParent != null && grandParent.getSymbolKind() == 59 ? 110 : 105;
      default:
        return 105;
    }
  }

  private static void findConstructorUsages(JavaMethod constructor, String className,
                                            SourceFile sourceFile, URL url,
                                            ConstructorUsageListener listener)
  {
    for (SourceElement element : SourceElementAsList.asList(sourceFile, 6, 53, 55))
    {
      int code = -1;
      SourceElement marked = element;
      switch (element.getSymbolKind())
      {
        case 6:
          if (constructor.equals(element))
          {
            code = 301;
            marked = findName(element, className);
          }
          break;
        case 53:
          SourceMethodCallExpression call = (SourceMethodCallExpression) element;
          String name = call.getName();
          if (("this".equals(name) || "super".equals(name)) &&
              constructor.equals(call.getResolvedMethod()))
          {
            code = "this".equals(name) ? 302 : 303;
            marked = name(call.getNameElement(), element);
          }
          break;
        case 55:
          SourceNewClassExpression creation = (SourceNewClassExpression) element;
          if (constructor.equals(creation.getResolvedMethod()))
          {
            code = 304;
            SourceTypeReference type = creation.getSourceType();
            marked = type != null ? name(type.getNameElement(), type) : element;
          }
          break;
        default:
          break;
      }
      if (code != -1)
        listener.notifyConstructorUsage(new ConstructorUsageEvent(null, code, url,
                                                                  marked.getStartOffset(),
                                                                  marked.getEndOffset()));
    }
  }

  private static void findMethodUsages(JavaMethod method, SourceFile sourceFile, URL url,
                                       MethodUsageListener listener)
  {
    String methodName = method.getName();
    for (SourceElement element : SourceElementAsList.asList(sourceFile, 19, 53, 66))
    {
      int code = -1;
      SourceElement marked = element;
      switch (element.getSymbolKind())
      {
        case 19:
          if (method.equals(element))
          {
            code = 401;
            marked = findName(element, methodName);
          }
          break;
        case 53:
          SourceMethodCallExpression call = (SourceMethodCallExpression) element;
          if (methodName.equals(call.getName()) && method.equals(call.getResolvedMethod()))
          {
            code = 402;
            marked = name(call.getNameElement(), element);
          }
          break;
        case 66:
          SourceDocReference reference = (SourceDocReference) element;
          if (reference.getText().indexOf(methodName) != -1 &&
              method.equals(reference.getResolvedMember()))
            code = 4;
          break;
        default:
          break;
      }
      if (code != -1)
        listener.notifyMethodUsage(new MethodUsageEvent(null, code, url, marked.getStartOffset(),
                                                        marked.getEndOffset()));
    }
  }

  private static void findFieldUsages(JavaField field, SourceFile sourceFile, URL url,
                                      FieldUsageListener listener)
  {
    String fieldName = field.getName();
    for (SourceElement element : SourceElementAsList.asList(sourceFile, 7, 10, 49, 57, 66))
    {
      int code = -1;
      SourceElement marked = element;
      switch (element.getSymbolKind())
      {
        case 7:
        case 10:
          if (field.equals(element))
          {
            code = 201;
            marked = findName(element, fieldName);
          }
          break;
        case 49:
          SourceDotExpression dot = (SourceDotExpression) element;
          if (fieldName.equals(dot.getName()) && field.equals(dot.getResolvedObject()))
          {
            code = 202;
            marked = name(dot.getNameElement(), element);
          }
          break;
        case 57:
          SourceSimpleNameExpression simpleName = (SourceSimpleNameExpression) element;
          if (fieldName.equals(simpleName.getName()) &&
              field.equals(simpleName.getResolvedObject()))
            code = 202;
          break;
        case 66:
          SourceDocReference reference = (SourceDocReference) element;
          if (reference.getText().endsWith(fieldName) &&
              field.equals(reference.getResolvedMember()))
            code = 201;
          break;
        default:
          break;
      }
      if (code != -1)
        listener.notifyFieldUsage(new FieldUsageEvent(null, code, url, marked.getStartOffset(),
                                                      marked.getEndOffset()));
    }
  }

  // ---- helpers ----

  /**
   * The method among the candidates whose parameter types have the qualified names given.
   */
  private static JavaMethod findMethod(Collection<JavaMethod> candidates, String[] fqParamTypes)
  {
    if (candidates == null)
      return null;
    for (JavaMethod candidate : candidates)
    {
      List<String> names = new ArrayList<String>();
      for (JavaVariable parameter : candidate.getParameters())
      {
        JavaType type = parameter.getResolvedType();
        names.add(type != null ? type.getQualifiedName() : "");
      }
      if (fqParamTypes == null || names.equals(Arrays.asList(fqParamTypes)))
        return candidate;
    }
    return null;
  }

  private static JavaField findField(JavaClass owner, String fieldName)
  {
    JavaField field = owner.getDeclaredField(fieldName);
    if (field == null)
    {
      for (JavaField candidate : owner.getFields())
      {
        if (fieldName.equals(candidate.getName()))
          return candidate;
      }
    }
    return field;
  }

  private static boolean isClass(JavaType type, String fqClassName)
  {
    if (type == null)
      return false;
    if (type.isArray())
      type = type.getBaseComponentType();
    JavaClass erasure = type == null ? null : type.getTypeErasure();
    String name = erasure != null ? erasure.getQualifiedName()
      : type != null ? type.getQualifiedName() : null;
    return name != null && (name.equals(fqClassName) || name.equals(dotted(fqClassName)));
  }

  private static String dotted(String fqClassName)
  {
    return fqClassName.replace('$', '.');
  }

  private static SourceElement name(SourceElement nameElement, SourceElement element)
  {
    return nameElement != null ? nameElement : element;
  }

  /**
   * The declaration's name child (kind 20) with the given text, or the declaration itself.
   */
  private static SourceElement findName(SourceElement declaration, String name)
  {
    for (SourceElement child : declaration.getChildren())
    {
      if (child.getSymbolKind() == 20 && name.equals(((SourceName) child).getName()))
        return child;
    }
    return declaration;
  }

}
