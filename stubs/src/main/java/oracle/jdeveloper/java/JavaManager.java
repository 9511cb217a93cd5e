/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.java;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.ide.model.Project;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;

/**
 * The Java model of one project: its source files, parsed, and the classes and packages they and
 * the JDK declare. The model itself is not written yet: lookups find nothing.
 */
public class JavaManager implements JavaProvider
{
  private static final Map<Project, JavaManager> MANAGERS = new HashMap<Project, JavaManager>();

  private final Project _project;
  private final CacheSupport _cacheSupport = new CacheSupport();

  private JavaManager(Project project)
  {
    _project = project;
  }

  /**
   * One manager per project.
   */
  public static synchronized JavaManager getJavaManager(Project project)
  {
    JavaManager manager = MANAGERS.get(project);
    if (manager == null)
    {
      manager = new JavaManager(project);
      MANAGERS.put(project, manager);
    }
    return manager;
  }

  public CacheSupport getCacheSupport()
  {
    return _cacheSupport;
  }

  /**
   * The parsed file at the URL, or null when there is none.
   */
  public SourceFile getSourceFile(URL url)
  {
    return null;
  }

  /**
   * The parsed file whose text the buffer holds, or null.
   */
  public SourceFile getSourceFile(TextBuffer textBuffer)
  {
    return null;
  }

  /**
   * A new, empty source file at the URL; it reaches the disk when its command runs.
   */
  public SourceFile createSourceFile(URL url) throws IOException
  {
    throw new UnsupportedOperationException("the Java model is not implemented yet");
  }

  public SourceClass getSourceClass(String qualifiedName)
  {
    return null;
  }

  /**
   * The class with this qualified name, from source or from the JDK, or null.
   */
  public JavaClass getClass(String qualifiedName)
  {
    return null;
  }

  public JavaPackage getPackage(String name)
  {
    return null;
  }

  public JavaType getArrayType(JavaType componentType, int dimension)
  {
    return null;
  }
}
