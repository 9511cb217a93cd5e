/* Stand-in for the host IDE's Java source model: a parsed source file. */
package oracle.javatools.parser.java.v2.internal.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.github.javaparser.ast.CompilationUnit;

import oracle.ide.model.Node;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferListener;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.write.SourceTransaction;
import oracle.jdeveloper.java.JavaManager;

/**
 * The text of a TextBuffer parsed with JavaParser (kind 11). The tree is rebuilt lazily, the next
 * time it is asked for, after the buffer changed.
 */
public class SourceFileImpl extends ElementImpl implements SourceFile
{
  private static final Set<SourceFileImpl> OPEN_FILES = new CopyOnWriteArraySet<SourceFileImpl>();

  private final TextBuffer _textBuffer;
  private volatile Node _ideNode;
  private volatile URL _url;
  private final JavaManager _manager;
  private volatile boolean _stale = true;
  private String _parsedText = "";
  private CompilationUnit _compilationUnit;
  private boolean _building;

  /**
   * A file over the buffer. The URL is taken from the IDE node when there is one (it follows a
   * rename), else the given URL is kept.
   */
  public SourceFileImpl(TextBuffer textBuffer, Node ideNode, URL url, JavaManager manager)
  {
    super(Kinds.FILE, null);
    _textBuffer = textBuffer;
    _ideNode = ideNode;
    _url = url;
    _manager = manager;
    textBuffer.addTextBufferListener(new TextBufferListener()
    {
      public void insertUpdate(TextBuffer buffer, int offset, int count, char[] insertedData)
      {
        _stale = true;
      }

      public void removeUpdate(TextBuffer buffer, int offset, int count, char[] removedData)
      {
        _stale = true;
      }

      public void attributeUpdate(TextBuffer buffer, int attribute)
      {
      }
    });
    OPEN_FILES.add(this);
  }

  /** Every file made so far, of every project. */
  public static Collection<SourceFileImpl> openFiles()
  {
    return Collections.unmodifiableSet(OPEN_FILES);
  }

  /** Gives a file made from a bare buffer the node and URL it turned out to have. */
  public void setLocation(Node ideNode, URL url)
  {
    _ideNode = ideNode;
    _url = url;
  }

  /** The manager of the project this file was opened for, or null. */
  public JavaManager getJavaManager()
  {
    return _manager;
  }

  public TextBuffer getTextBuffer()
  {
    return _textBuffer;
  }

  public URL getURL()
  {
    URL url = _ideNode == null ? null : _ideNode.getURL();
    return url != null ? url : _url;
  }

  /** The JavaParser tree of the text last parsed (after reparsing if the buffer changed). */
  public CompilationUnit getCompilationUnit()
  {
    ensureParsed();
    return _compilationUnit;
  }

  /** The text the current tree was parsed from; all offsets point into it. */
  public String getParsedText()
  {
    return _parsedText;
  }

  /** Whether the buffer changed since the tree was built. */
  public boolean isStale()
  {
    return _stale;
  }

  /** Rebuilds the tree from the buffer's text when the buffer changed since the last parse. */
  public void ensureParsed()
  {
    if (_stale && !_building)
      reparse();
  }

  /**
   * Takes the buffer's text as the parsed text without reparsing, for a writer that changed the
   * buffer and shifted the tree to match.
   */
  public synchronized void syncParsedText()
  {
    _textBuffer.readLock();
    try
    {
      _parsedText = _textBuffer.getString(0, _textBuffer.getLength());
      _stale = false;
    }
    finally
    {
      _textBuffer.readUnlock();
    }
  }

  /** Rebuilds the tree from the buffer's text now. */
  public synchronized void reparse()
  {
    _building = true;
    try
    {
      String oldText = _parsedText;
      _textBuffer.readLock();
      try
      {
        _stale = false;
        _parsedText = _textBuffer.getString(0, _textBuffer.getLength());
      }
      finally
      {
        _textBuffer.readUnlock();
      }
      for (ElementImpl child : new ArrayList<ElementImpl>(super.getChildImpls()))
      {
        removeChildImpl(child);
        // An element kept from before (a class the caller still holds) goes on answering
        // from the text it was parsed from, as part of this file.
        if (oldText != null)
        {
          child.setOwnText(oldText);
          child.setOwnerFile(this);
        }
      }
      _compilationUnit = TreeBuilder.buildFile(this, _parsedText);
    }
    finally
    {
      _building = false;
    }
  }

  // The tree, brought up to date first.

  public List<ElementImpl> getChildImpls()
  {
    ensureParsed();
    return super.getChildImpls();
  }

  public List<SourceElement> getChildren()
  {
    ensureParsed();
    return super.getChildren();
  }

  public SourceElement[] getContainedElements()
  {
    ensureParsed();
    return super.getContainedElements();
  }

  public int getEndOffset()
  {
    ensureParsed();
    return _parsedText.length();
  }

  public int getStartOffset()
  {
    return 0;
  }

  public String getText()
  {
    ensureParsed();
    return _parsedText;
  }

  public SourceFile getOwningSourceFile()
  {
    return this;
  }

  public SourceFileImpl getFileImpl()
  {
    return this;
  }

  public void compile()
  {
    ensureParsed();
  }

  /**
   * The innermost element at the offset: at each level the child whose text holds it, else a
   * child ending right at it (a caret just after a name is on the name); this file at least.
   */
  public SourceElement getElementAt(int offset)
  {
    ensureParsed();
    ElementImpl element = this;
    while (true)
    {
      ElementImpl next = null;
      for (ElementImpl child : element.getChildImpls())
      {
        if (child.getStartOffset() <= offset && offset < child.getEndOffset())
        {
          next = child;
          break;
        }
        if (next == null && child.getEndOffset() == offset && child.getStartOffset() < offset)
          next = child;
      }
      if (next == null)
        return element;
      element = next;
    }
  }

  public String getPackageName()
  {
    CompilationUnit unit = getCompilationUnit();
    return unit == null || !unit.getPackageDeclaration().isPresent() ? "" :
           unit.getPackageDeclaration().get().getNameAsString();
  }

  public Collection<JavaClass> getClasses()
  {
    return new ArrayList<JavaClass>(getSourceClasses());
  }

  /** The top-level class of that simple name, or null. */
  public JavaClass getClass(String name)
  {
    for (SourceClass sourceClass : getSourceClasses())
    {
      if (sourceClass.getName().equals(name))
        return sourceClass;
    }
    return null;
  }

  public JavaClass getPrimaryClass()
  {
    return getSourcePrimaryClass();
  }

  /** The top-level classes, in order. */
  public List<SourceClass> getSourceClasses()
  {
    ensureParsed();
    return children(SourceClass.class);
  }

  /** The class named after the file, else the public top-level class, else the first one. */
  public SourceClass getSourcePrimaryClass()
  {
    List<SourceClass> classes = getSourceClasses();
    URL url = getURL();
    if (url != null)
    {
      String path = url.getPath();
      String fileName = path.substring(path.lastIndexOf('/') + 1);
      if (fileName.endsWith(".java"))
        fileName = fileName.substring(0, fileName.length() - 5);
      for (SourceClass sourceClass : classes)
      {
        if (sourceClass.getName().equals(fileName))
          return sourceClass;
      }
    }
    for (SourceClass sourceClass : classes)
    {
      if (sourceClass.isPublic())
        return sourceClass;
    }
    return classes.isEmpty() ? null : classes.get(0);
  }

  public List<SourceImport> getSourceImports()
  {
    ensureParsed();
    return children(SourceImport.class);
  }

  public JavaProvider getProvider()
  {
    return _manager;
  }

  public SourceFactory getFactory()
  {
    return Writer.getFactory(this);
  }

  public SourceTransaction beginTransaction()
  {
    return Writer.beginTransaction(this);
  }

  public void setPackageName(String packageName)
  {
    Writer.setPackageName(this, packageName);
  }

  public String toString()
  {
    return "SourceFile[" + getURL() + "]";
  }
}
