/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.java;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.internal.model.Resolver;
import oracle.javatools.parser.java.v2.internal.model.SourceFileImpl;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;

/**
 * The Java model of one project: its source files, parsed, and the classes and packages they and
 * the JDK declare. Each TextBuffer has one SourceFile, shared by every project.
 */
public class JavaManager implements JavaProvider
{
  private static final Map<Project, JavaManager> MANAGERS = new HashMap<Project, JavaManager>();

  /** One file per buffer, for every project. */
  private static final Map<TextBuffer, SourceFileImpl> FILES = new HashMap<TextBuffer, SourceFileImpl>();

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
   * The parsed file at the URL, or null when the URL is no Java file that exists or has a node.
   */
  public SourceFile getSourceFile(URL url)
  {
    if (url == null || !url.getPath().endsWith(".java"))
      return null;
    Node node = NodeFactory.find(url);
    if (node == null && !URLFileSystem.exists(url))
      return null;
    return sourceFileOf(url);
  }

  /**
   * The parsed file whose text the buffer holds; a buffer of no known file gets a file without URL.
   */
  public SourceFile getSourceFile(TextBuffer textBuffer)
  {
    if (textBuffer == null)
      return null;
    synchronized (FILES)
    {
      SourceFileImpl file = FILES.get(textBuffer);
      if (file == null)
      {
        file = new SourceFileImpl(textBuffer, null, null, this);
        FILES.put(textBuffer, file);
      }
      return file;
    }
  }

  /**
   * A new, empty source file at the URL; it reaches the disk when its command runs.
   */
  public SourceFile createSourceFile(URL url) throws IOException
  {
    SourceFile file = sourceFileOf(url);
    if (file == null)
      throw new IOException("cannot create " + url);
    return file;
  }

  /**
   * The files of the project: those under its source roots and those it holds as nodes.
   */
  public Collection<SourceFileImpl> getSourceFiles()
  {
    Set<URL> urls = new LinkedHashSet<URL>();
    if (_project != null)
    {
      for (URL root : ProjectContent.getInstance(_project).getJavaRootDirs())
        collectJavaFiles(root, urls);
      for (Iterator<Node> children = _project.getChildren(); children.hasNext(); )
      {
        URL url = children.next().getURL();
        if (url != null && url.getPath().endsWith(".java"))
          urls.add(url);
      }
    }
    List<SourceFileImpl> files = new ArrayList<SourceFileImpl>();
    for (URL url : urls)
    {
      SourceFileImpl file = (SourceFileImpl)getSourceFile(url);
      if (file != null && !files.contains(file))
        files.add(file);
    }
    return files;
  }

  private static void collectJavaFiles(URL folder, Set<URL> urls)
  {
    URL[] entries = URLFileSystem.list(folder);
    if (entries == null)
      return;
    for (URL entry : entries)
    {
      if (URLFileSystem.isDirectory(entry))
        collectJavaFiles(entry, urls);
      else if (entry.getPath().endsWith(".java"))
        urls.add(entry);
    }
  }

  /** The file over the buffer of the URL's node, made on first use; null without a text node. */
  private SourceFileImpl sourceFileOf(URL url)
  {
    Node node;
    try
    {
      node = NodeFactory.findOrCreate(url);
    }
    catch (IllegalAccessException | InstantiationException e)
    {
      return null;
    }
    if (!(node instanceof TextNode))
      return null;
    TextBuffer textBuffer = ((TextNode)node).acquireTextBuffer();
    if (textBuffer == null)
      return null;
    synchronized (FILES)
    {
      SourceFileImpl file = FILES.get(textBuffer);
      if (file == null)
      {
        file = new SourceFileImpl(textBuffer, node, url, this);
        FILES.put(textBuffer, file);
      }
      else if (file.getURL() == null)
        file.setLocation(node, url);
      return file;
    }
  }

  public SourceClass getSourceClass(String qualifiedName)
  {
    return Resolver.getSourceClass(this, qualifiedName);
  }

  /**
   * The class with this qualified name, from source or from the JDK, or null.
   */
  public JavaClass getClass(String qualifiedName)
  {
    return Resolver.getClass(this, qualifiedName);
  }

  public JavaPackage getPackage(String name)
  {
    return Resolver.getPackage(this, name);
  }

  public JavaType getArrayType(JavaType componentType, int dimension)
  {
    return Resolver.getArrayType(this, componentType, dimension);
  }
}
