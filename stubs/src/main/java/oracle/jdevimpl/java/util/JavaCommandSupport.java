/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdevimpl.java.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.UndoableEdit;

import oracle.ide.Context;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.Command;
import oracle.ide.controller.CommandProcessor;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.write.SourceTransaction;

/**
 * Gathers the source transactions of one refactoring, one per file, and commits them together as
 * one undoable command.
 */
public class JavaCommandSupport
{
  private final Map<SourceFile, SourceTransaction> _transactions =
    new LinkedHashMap<SourceFile, SourceTransaction>();
  private CodeEditor _caretEditor;
  private SourceElement _caretElement;
  private boolean _caretAtStart;

  /**
   * The transaction of the element's file, begun on first use.
   */
  public SourceTransaction beginTransaction(SourceElement element)
  {
    SourceFile sourceFile = element instanceof SourceFile ? (SourceFile)element
                                                          : element.getOwningSourceFile();
    SourceTransaction transaction = _transactions.get(sourceFile);
    if (transaction == null)
    {
      transaction = sourceFile.beginTransaction();
      _transactions.put(sourceFile, transaction);
    }
    return transaction;
  }

  /**
   * After the command runs, the editor's caret goes to the element's start (atStart) or end.
   */
  public void repositionCaret(CodeEditor codeEditor, SourceElement element, boolean atStart)
  {
    _caretEditor = codeEditor;
    _caretElement = element;
    _caretAtStart = atStart;
  }

  /**
   * Runs the command that writes the changes, through the CommandProcessor so that it can be
   * undone. On failure the changes are dropped and false is returned.
   */
  public boolean commit(Context context, String name)
  {
    Command command = createCommand(context, name);
    try
    {
      if (CommandProcessor.getInstance().invoke(command) == 0)
      {
        _transactions.clear();
        return true;
      }
    }
    catch (Exception e)
    {
      Logger.getLogger(JavaCommandSupport.class.getName()).log(Level.SEVERE,
          "Could not run " + name, e);
    }
    abort();
    return false;
  }

  /**
   * Drops the changes not yet committed.
   */
  public void abort()
  {
    for (SourceTransaction transaction : _transactions.values())
      transaction.abort();
    _transactions.clear();
  }

  protected Command createCommand(Context context, String name)
  {
    return new BaseCommand(context, name, this);
  }

  private List<UndoableEdit> commitTransactions()
  {
    List<UndoableEdit> edits = new ArrayList<UndoableEdit>();
    for (SourceTransaction transaction : _transactions.values())
      edits.add(transaction.commit());
    return edits;
  }

  /**
   * The command made by commit. The first doit writes the transactions into the files' buffers,
   * writes the files the refactoring created to disk and deletes the ones it deleted; undo and
   * redo replay that. Subclasses hear of each step through the fire methods.
   */
  public static class BaseCommand extends Command
  {
    private final JavaCommandSupport _support;
    private final Map<URL, SourceFile> _createdFiles = new LinkedHashMap<URL, SourceFile>();
    private final Map<URL, byte[]> _deletedFiles = new LinkedHashMap<URL, byte[]>();
    private List<UndoableEdit> _edits;

    public BaseCommand(Context context, String name, JavaCommandSupport support)
    {
      super(-1, 3, name);
      setContext(context);
      _support = support;
    }

    public int doit() throws Exception
    {
      fireBeforeCommandEvent();
      boolean firstRun = _edits == null;
      if (firstRun)
      {
        _edits = _support.commitTransactions();
        Collection<URL> created = createdUrls();
        if (created != null)
        {
          for (URL url : created)
            _createdFiles.put(url, findSourceFile(url));
        }
        Collection<URL> deleted = deletedUrls();
        if (deleted != null)
        {
          for (URL url : deleted)
            _deletedFiles.put(url, null);
        }
      }
      else
      {
        for (UndoableEdit edit : _edits)
          edit.redo();
      }
      for (Map.Entry<URL, SourceFile> entry : _createdFiles.entrySet())
      {
        if (entry.getValue() != null)
          write(entry.getKey(), text(entry.getValue().getTextBuffer()));
        // The new file joins the project, so the navigator shows it.
        if (getContext() != null && getContext().getProject() != null)
          getContext().getProject().add(oracle.ide.model.NodeFactory.findOrCreate(entry.getKey()));
      }
      for (Map.Entry<URL, byte[]> entry : _deletedFiles.entrySet())
      {
        Path path = toPath(entry.getKey());
        if (Files.exists(path))
        {
          entry.setValue(Files.readAllBytes(path));
          Files.delete(path);
        }
      }
      if (firstRun)
      {
        openFiles(_createdFiles.keySet());
        createTodos();
        moveCaret();
      }
      fireAfterCommandEvent();
      return 0;
    }

    public int undo() throws Exception
    {
      fireBeforeUndoEvent();
      for (Map.Entry<URL, byte[]> entry : _deletedFiles.entrySet())
      {
        if (entry.getValue() != null)
          write(entry.getKey(), entry.getValue());
      }
      for (URL url : _createdFiles.keySet())
        Files.deleteIfExists(toPath(url));
      for (int i = _edits.size() - 1; i >= 0; i--)
        _edits.get(i).undo();
      fireAfterUndoEvent();
      return 0;
    }

    /**
     * The support this command was made from.
     */
    protected JavaCommandSupport pendingCommand()
    {
      return _support;
    }

    /**
     * The files the refactoring created, with their source files.
     */
    protected Map<URL, SourceFile> createdFiles()
    {
      return Collections.unmodifiableMap(_createdFiles);
    }

    /**
     * The URLs of the files the refactoring created; null or empty for none.
     */
    protected Collection<URL> createdUrls()
    {
      return null;
    }

    /**
     * The URLs of the files the refactoring deleted; null or empty for none.
     */
    protected Collection<URL> deletedUrls()
    {
      return null;
    }

    protected boolean isCreatedFile(URL url)
    {
      Collection<URL> created = createdUrls();
      return created != null && created.contains(url);
    }

    protected boolean isDeletedFile(URL url)
    {
      Collection<URL> deleted = deletedUrls();
      return deleted != null && deleted.contains(url);
    }

    /**
     * Called once, after the first doit, with the created files.
     */
    protected void openFiles(Collection<URL> files)
    {
    }

    /**
     * Called once, after the first doit.
     */
    protected void createTodos()
    {
    }

    protected void fireBeforeCommandEvent()
    {
    }

    protected void fireAfterCommandEvent()
    {
    }

    protected void fireBeforeUndoEvent()
    {
    }

    protected void fireAfterUndoEvent()
    {
    }

    private SourceFile findSourceFile(URL url)
    {
      for (SourceFile sourceFile : _support._transactions.keySet())
      {
        if (url.equals(sourceFile.getURL()))
          return sourceFile;
      }
      return null;
    }

    private void moveCaret()
    {
      CodeEditor editor = _support._caretEditor;
      SourceElement element = _support._caretElement;
      if (editor != null && element != null)
      {
        int offset = _support._caretAtStart ? element.getStartOffset() : element.getEndOffset();
        editor.gotoOffset(offset, 0);
      }
    }

    private static String text(TextBuffer textBuffer)
    {
      return textBuffer.getString(0, textBuffer.getLength());
    }

    private static void write(URL url, String text) throws IOException
    {
      write(url, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(URL url, byte[] bytes) throws IOException
    {
      Path path = toPath(url);
      Files.createDirectories(path.getParent());
      Files.write(path, bytes);
    }

    private static Path toPath(URL url) throws IOException
    {
      try
      {
        return Paths.get(url.toURI());
      }
      catch (URISyntaxException | IllegalArgumentException e)
      {
        throw new IOException("Not a file URL: " + url, e);
      }
    }
  }
}
