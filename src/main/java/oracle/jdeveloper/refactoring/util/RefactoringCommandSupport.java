/*
 * Collects the side effects of a refactoring before it is committed: URLs of source files it
 * creates or copies, URLs it marks for deletion, and to-do notes tied to source elements. These
 * are handed to the command built by createCommand. The command copies the search operation and
 * the open-created-files flag when it is constructed, so both setters must be called before the
 * command is made. The lists are read back later through pendingCommand(). Around do and undo the
 * command fires refactoring events through the refactoring manager, but only when a search
 * operation was set.
 */
package oracle.jdeveloper.refactoring.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import oracle.ide.Context;
import oracle.ide.controller.Command;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.todo.AbstractToDoItem;
import oracle.ide.todo.ToDoItem;
import oracle.ide.todo.ToDoManager;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.events.RefactoringEvent;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdevimpl.java.util.JavaCommandSupport;
import oracle.jdevimpl.refactoring.RefManagerImpl;
import oracle.jdevimpl.refactoring.util.AbortedOperationException;

public class RefactoringCommandSupport extends JavaCommandSupport
{
  /**
   * URLs of files this object created or copied. It stays null until the first one, so
   * createdUrls() can return null.
   */
  private ArrayList _createdURLs;
  /**
   * URLs passed to deleteFile, created lazily and not de-duplicated, so a URL passed twice appears
   * twice.
   */
  private ArrayList _deletedURLs;
  /**
   * Copied into MyCommand at construction, so later changes do not reach a command that already
   * exists.
   */
  private boolean _openCreatedFiles;
  private SearchOperation _searchOperation;
  /**
   * Each entry is an Object[2] of {SourceElement, message}, and createTodos depends on that order.
   */
  private ArrayList _todos = new ArrayList();

  public void setOpenCreatedFiles(boolean openCreatedFiles)
  {
    _openCreatedFiles = openCreatedFiles;
  }

  public void setSearchOperation(SearchOperation searchOperation)
  {
    _searchOperation = searchOperation;
  }

  public SourceFile createSourceFile(Context context, String packageName,
                                     String className)
  {
    // patch up any '.' in the package name
    String patchedPackageName = packageName.replace('.', '/');
    // When no URL is found for the package, the whole operation is aborted rather than returning
    // null.
    URL packageUrl =
      PathsConfiguration.getURLForPackage(patchedPackageName, context);
    if (packageUrl == null)
      throw new AbortedOperationException();
    // The class name gets ".java" appended inside the package URL, e.g. class Foo becomes Foo.java
    // there.
    URL classUrl = URLFactory.newURL(packageUrl, className + ".java");
    Project project = context.getProject();
    return createSourceFile(project, classUrl);
  }

  public SourceFile createSourceFile(Project project, URL url)
  {
    // A null source URL makes the helper create a new file instead of copying one.
    return createSourceFileHelper(project, null, url);
  }

  public SourceFile copySourceFile(Project project, URL sourceUrl,
                                   URL targetUrl)
  {
    return createSourceFileHelper(project, sourceUrl, targetUrl);
  }

  private SourceFile createSourceFileHelper(Project project, URL sourceUrl,
                                            URL targetUrl)
  {
    JavaManager javaManager = JavaManager.getJavaManager(project);
    // If the project already has a source file at the target, it is returned as is: it is not
    // recorded as created and no transaction is begun.
    SourceFile ret = javaManager.getSourceFile(targetUrl);
    if (ret == null)
      try
      {
        if (sourceUrl == null)
          ret = javaManager.createSourceFile(targetUrl);
        else
        {
          // Copies on disk first, then asks the manager for the copy at the target URL.
          URLFileSystem.copy(sourceUrl, targetUrl);
          ret = javaManager.getSourceFile(targetUrl);
        }
        // Only newly made targets reach this point, so the list holds exactly the files this
        // object produced.
        if (_createdURLs == null)
          _createdURLs = new ArrayList(1);
        _createdURLs.add(targetUrl);
        beginTransaction(ret);
      }
      catch(IOException e)
      {
        // On IOException ret is still null, so callers must be ready for a null result.
        e.printStackTrace();
      }
    return ret;
  }

  private boolean isCreatedFile(URL url)
  {
    // Returns false when nothing was ever created; otherwise does a linear search of the list.
    if (_createdURLs == null)
      return false;
    if (_createdURLs.contains(url))
      return true;
    return false;
  }

  public void deleteFile(URL url)
  {
    if (_deletedURLs == null)
      _deletedURLs = new ArrayList(1);
    _deletedURLs.add(url);
  }

  private boolean isDeletedFile(URL url)
  {
    if (_deletedURLs == null)
      return false;
    if (_deletedURLs.contains(url))
      return true;
    return false;
  }

  public void addToDo(SourceElement sourceElement, String message)
  {
    // Only queued here; the to-do items are built later by createTodos from this list.
    Object[] todo = { sourceElement, message};
    _todos.add(todo);
  }

  protected Command createCommand(Context context, String transactionName)
  {
    // Passes this support object so the command can read the search operation, the flag and the
    // lists from it.
    return new MyCommand(context, transactionName, this);
  }

  private static class MyCommand extends BaseCommand
  {
    private SearchOperation _searchOperation;
    private boolean _openCreatedFiles;

    public MyCommand(Context context, String name,
                     RefactoringCommandSupport refactoringCommandSupport)
    {
      super(context, name, refactoringCommandSupport);
      _searchOperation = refactoringCommandSupport._searchOperation;
      _openCreatedFiles = refactoringCommandSupport._openCreatedFiles;
    }

    private void fireEvent(int eventType)
    {
      // Without a search operation no refactoring event is fired for any of the four do and undo
      // hooks.
      if (_searchOperation != null)
      {
        RefManagerImpl refManager = RefManagerImpl.getImplInstance();
        refManager.fireRefEvent(new RefactoringEvent(eventType,
                                                     _searchOperation));
      }
    }

    protected void fireBeforeCommandEvent()
    {
      fireEvent(RefactoringEvent.REF_BEFORE_DO);
    }

    protected void fireAfterCommandEvent()
    {
      fireEvent(RefactoringEvent.REF_AFTER_DO);
    }

    protected void fireBeforeUndoEvent()
    {
      fireEvent(RefactoringEvent.REF_BEFORE_UNDO);
    }

    protected void fireAfterUndoEvent()
    {
      fireEvent(RefactoringEvent.REF_AFTER_UNDO);
    }

    protected Collection<URL> createdUrls()
    {
      // May return null when no file was created.
      return ((RefactoringCommandSupport)pendingCommand())._createdURLs;
    }

    protected Collection<URL> deletedUrls()
    {
      // May return null when deleteFile was never called.
      return ((RefactoringCommandSupport)pendingCommand())._deletedURLs;
    }

    protected boolean isDeletedFile(URL url)
    {
      return ((RefactoringCommandSupport)pendingCommand()).isDeletedFile(url);
    }

    protected boolean isCreatedFile(URL url)
    {
      return ((RefactoringCommandSupport)pendingCommand()).isCreatedFile(url);
    }

    /**
     * Opens the created files in editors.
     */
    protected void openFiles(Collection<URL> files)
    {
      // Acts only when the flag was set at command construction, opening an editor for each key of
      // createdFiles().
      if (_openCreatedFiles)
        for (URL url : createdFiles().keySet())
          Util.openEditor(getContext(), url);
    }

    protected void createTodos()
    {
      ArrayList todos = ((RefactoringCommandSupport)pendingCommand())._todos;
      ArrayList createdToDos = new ArrayList(todos.size());
      ToDoManager toDoManager = ToDoManager.getToDoManager();
      for (int i = 0; i < todos.size(); i++)
      {
        // Indexes 0 and 1 match the array built by addToDo.
        Object[] objects = (Object[])todos.get(i);
        SourceElement sourceElement = (SourceElement)objects[0];
        String message = (String)objects[1];
        AbstractToDoItem toDoItem =
            (AbstractToDoItem)toDoManager.createToDoItem(message, 1,
                                                         null);
        SourceFile owningFile = sourceElement.getOwningSourceFile();
        URL url = owningFile.getURL();
        toDoItem.setURL(url);
        TextBuffer textBuffer = owningFile.getTextBuffer();
        LineMap lineMap = textBuffer.getLineMap();
        int offset = sourceElement.getStartOffset();
        int line = lineMap.getLineFromOffset(offset) + 1;
        toDoItem.setLine(line);
        createdToDos.add(toDoItem);
      }
      // An empty queue adds nothing; otherwise all items go to the manager in a single add call.
      if (createdToDos.size() > 0)
      {
        ToDoItem[] addItems =
            (ToDoItem[])createdToDos.toArray(new ToDoItem[createdToDos.size()]);
        toDoManager.add(addItems);
      }
    }
  }
}
