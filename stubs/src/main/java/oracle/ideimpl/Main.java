/* Stand-in for the host IDE's launcher: starts a plain IDE on a folder of Java sources and loads the addins. */
package oracle.ideimpl;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import oracle.ide.Addin;
import oracle.ide.Ide;
import oracle.ide.IdeArgs;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;

/**
 * The IDE's start. Arguments beginning with '-' are IDE arguments (read through Ide.getIdeArgs());
 * the other one is the folder whose Java files make the one project of the workspace. The main
 * window opens, then every addin named in a META-INF/extension.xml on the class path is created
 * by name and initialized, as the IDE does.
 */
public final class Main {
  private Main() {
  }

  public static void main(String[] args) throws Exception {
    start(args);
  }

  /** Starts the IDE; returns the main window, or null when there is no display. */
  public static MainWindow start(String[] args) throws Exception {
    List<String> ideArgs = new ArrayList<String>();
    String folder = ".";
    for (String arg : args) {
      if (arg.startsWith("-")) {
        ideArgs.add(arg);
      } else {
        folder = arg;
      }
    }
    boolean createUI = !GraphicsEnvironment.isHeadless();
    Ide.setIdeArgs(new IdeArgs(ideArgs.toArray(new String[0]), createUI));
    final Workspace workspace = openWorkspace(new File(folder));
    final MainWindow[] window = new MainWindow[1];
    runOnEventThread(new Runnable() {
      public void run() {
        if (Ide.getIdeArgs().getCreateUI()) {
          window[0] = new MainWindow(workspace);
        }
        loadAddins();
        if (window[0] != null) {
          window[0].setVisible(true);
        }
      }
    });
    return window[0];
  }

  /** A workspace with one project holding the folder's files; it becomes the active one. */
  public static Workspace openWorkspace(File folder) throws Exception {
    File root = folder.getAbsoluteFile();
    Workspace workspace = new Workspace(URLFactory.newFileURL(new File(root, root.getName() + ".jws")));
    Project project = new Project(URLFactory.newDirURL(root.getPath()));
    List<File> files = new ArrayList<File>();
    collectFiles(root, files);
    for (File file : files) {
      project.add(NodeFactory.findOrCreate(URLFactory.newFileURL(file)));
    }
    workspace.add(project);
    Ide.setActiveWorkspace(workspace);
    Ide.setActiveProject(project);
    return workspace;
  }

  /** The files below the folder (Java sources, resource bundles, ...), hidden ones left out. */
  private static void collectFiles(File dir, List<File> files) {
    File[] children = dir.listFiles();
    if (children == null) {
      return;
    }
    Arrays.sort(children);
    for (File child : children) {
      if (child.getName().startsWith(".")) {
        continue;
      }
      if (child.isDirectory()) {
        collectFiles(child, files);
      } else {
        files.add(child);
      }
    }
  }

  /** Creates and initializes the addins of every extension manifest on the class path. */
  static void loadAddins() {
    try {
      Enumeration<URL> manifests = Main.class.getClassLoader().getResources("META-INF/extension.xml");
      while (manifests.hasMoreElements()) {
        URL manifest = manifests.nextElement();
        InputStream in = manifest.openStream();
        NodeList addins;
        try {
          addins = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
              .getElementsByTagName("addin");
        } finally {
          in.close();
        }
        for (int i = 0; i < addins.getLength(); i++) {
          String className = addins.item(i).getTextContent().trim();
          Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
          constructor.setAccessible(true);
          ((Addin)constructor.newInstance()).initialize();
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot load the addins", e);
    }
  }

  private static void runOnEventThread(Runnable runnable) throws Exception {
    if (SwingUtilities.isEventDispatchThread() || GraphicsEnvironment.isHeadless()) {
      runnable.run();
    } else {
      SwingUtilities.invokeAndWait(runnable);
    }
  }
}
