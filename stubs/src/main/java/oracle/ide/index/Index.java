/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.index;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oracle.ide.index.task.BackgroundTask;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.TextNode;
import oracle.javatools.buffer.TextBuffer;

/**
 * The files under a set of roots (hidden ones left out), searched by reading them. Nothing is
 * cached, so a query always sees the files as they are now: on disk, or in the editor when edited
 * and not saved.
 */
public class Index
{
  private static final ExecutorService QUERIES = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Index query");
    thread.setDaemon(true);
    return thread;
  });

  private final List<URL> _roots;
  private final Predicate<URL> _filter;
  private final ReentrantLock _lock = new ReentrantLock();

  Index(List<URL> roots, Predicate<URL> filter)
  {
    _roots = roots;
    _filter = filter;
  }

  public void lock() throws InterruptedException, LockFailedException
  {
    _lock.lockInterruptibly();
  }

  public void unlock()
  {
    _lock.unlock();
  }

  /**
   * Each getIndex call gives a new Index, so there is nothing to give back.
   */
  public void release()
  {
  }

  /**
   * Starts the query; the task's result is the matching files' URLs.
   */
  public BackgroundTask<URL[]> query(final QueryCriteria criteria)
  {
    final BackgroundTask<URL[]>[] self = new BackgroundTask[1];
    BackgroundTask<URL[]> task = new BackgroundTask<URL[]>(() -> {
      List<URL> hits = new ArrayList<URL>();
      for (URL url : listFiles())
      {
        if (Thread.currentThread().isInterrupted())
          break;
        self[0].setProgressText(url.getPath());
        if (criteria.matches(read(url)))
          hits.add(url);
      }
      return hits.toArray(new URL[hits.size()]);
    });
    self[0] = task;
    QUERIES.execute(task);
    return task;
  }

  private List<URL> listFiles() throws IOException
  {
    Set<URL> files = new LinkedHashSet<URL>();
    for (URL root : _roots)
    {
      Path path = toPath(root);
      if (path == null || !Files.exists(path))
        continue;
      try (Stream<Path> walk = Files.walk(path))
      {
        for (Path file : (Iterable<Path>)walk::iterator)
        {
          if (Files.isRegularFile(file) && !isHidden(path.relativize(file)))
          {
            URL url = file.toUri().toURL();
            if (_filter.test(url))
              files.add(url);
          }
        }
      }
    }
    return new ArrayList<URL>(files);
  }

  /** Whether a folder or file of the path is hidden (.git, .idea, ...). */
  private static boolean isHidden(Path relativePath)
  {
    for (Path name : relativePath)
    {
      if (name.toString().startsWith("."))
        return true;
    }
    return false;
  }

  private static Path toPath(URL url)
  {
    if (!"file".equals(url.getProtocol()))
      return null;
    try
    {
      return Paths.get(url.toURI());
    }
    catch (URISyntaxException | IllegalArgumentException e)
    {
      return null;
    }
  }

  private static String read(URL url) throws IOException
  {
    // A file edited and not saved yet is searched as the user sees it.
    Node node = NodeFactory.find(url);
    if (node instanceof TextNode && node.isDirty())
    {
      TextNode textNode = (TextNode) node;
      TextBuffer textBuffer = textNode.acquireTextBuffer();
      try
      {
        textBuffer.readLock();
        try
        {
          return textBuffer.getString(0, textBuffer.getLength());
        }
        finally
        {
          textBuffer.readUnlock();
        }
      }
      finally
      {
        textNode.releaseTextBuffer();
      }
    }
    try (InputStream in = url.openStream())
    {
      byte[] bytes = in.readAllBytes();
      for (byte b : bytes)
      {
        // A binary file holds no words.
        if (b == 0)
          return "";
      }
      return new String(bytes, StandardCharsets.UTF_8);
    }
  }
}
