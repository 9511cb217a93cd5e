package oracle.jdeveloper.refactoring.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Dependable;
import oracle.ide.model.DependencyConfiguration;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.TextNode;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.ide.vcs.VCSManager;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.dialogs.MessageDialog;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.JavaVariable;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassInitializer;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdeveloper.style.CodingStyleManager;
import oracle.jdeveloper.style.CodingStyleOptions;
import oracle.jdeveloper.usage.UsageQueryTask;
import oracle.jdeveloper.usage.util.BackgroundTask;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;

/**
 * Various static utility methods
 *
 */
public class Util {
  /**
   * Switches the polling pause in sleep on or off.
   */
  private final static boolean WAIT_WITH_SLEEP = true;
  /**
   * Pause in milliseconds between polls of a task's state.
   */
  private final static int SLEEP_TIME = 25;
  /**
   * Minimum time in milliseconds between progress text updates, counted in steps of SLEEP_TIME.
   */
  private final static int REFRESH_RATE = 500;

  /**
   * Returns whether the given source element is located
   * in a file or zip/jar file that can only be previewed
   * but not written, either because it's read-only or
   * because its parent is read-only.
   *
   * @param sourceElement source element
   * @return <code>true</code> if the file can be previewed only
   */
  public static boolean isPreviewOnly(SourceElement sourceElement) {
    if (sourceElement != null) {
      SourceFile owningFile = sourceElement.getOwningSourceFile();

      if (owningFile != null) {
        URL url = owningFile.getURL();

        if (url != null)
          return isPreviewOnly(url);
      }
    }

    return false;
  }

  /**
   * Returns whether the given file/folder/archive can only be previewed.
   *
   * @param url source file URL
   * @return <code>true</code> if the file can be previewed only
   */
  public static boolean isPreviewOnly(URL url) {
    // some reason that refactoring is disabled for, e.g. file doesn't exist
    if (!canRefactor(url))
      return true;

    // if VCS is enabled, it can decide whether the file is writeable
    if (VCSManager.getVCSManager().isVersioned(url)) {
      // A versioned file counts as preview only just when it can't be checked out and is also
      // read-only. If either one allows writing, refactoring may go ahead.
      return !VCSManager.getVCSManager().canCheckOut(url) &&
             URLFileSystem.isReadOnly(url);
    }

    // not versioned, so the file is not treated as preview only
    return false;
  }

  /**
   * Waits for the given query to complete
   *
   * @param task usage query task to wait for
   * @param progressIndicator progress indicator to update during query execution
   */
  public static void waitUntilFinished(UsageQueryTask task,
                                       ProgressIndicator progressIndicator) {
    // Starting at REFRESH_RATE makes the first pass show the progress text at once instead of
    // after the first interval.
    int lastRefresh = REFRESH_RATE;

    while (!task.isFinished()) {
      // After a refresh the counter climbs by SLEEP_TIME per poll: 0, 25, ... 500. That is 20 more
      // polls, so the text is refreshed on every 21st poll, roughly every 525 ms. With no
      // indicator the counter stays at 500 and nothing is shown.
      if (lastRefresh >= REFRESH_RATE) {
        if (progressIndicator != null) {
          String progressText = task.getProgressText();
          progressIndicator.setProgressStepText(progressText);
          lastRefresh = 0;
        }
      }
      else {
        lastRefresh += SLEEP_TIME;
      }

      sleep();
    }
  }

  /**
   * Waits for the given task to finish
   *
   * @param task background task
   */
  public static void waitUntilFinished(BackgroundTask task) {
    while (!task.isFinished())
      sleep();
  }

  /**
   * Waits for the given task to finish
   *
   * @param task background task
   * @param progressIndicator progress indicator to update during query execution
   */
  public static void waitUntilFinished(BackgroundTask task,
                                       ProgressIndicator progressIndicator) {
    int lastRefresh = REFRESH_RATE;

    // This loop can also end because the user cancelled, so the task may still be running on
    // return. Callers have to check isFinished themselves.
    while (!task.isFinished() &&
           (progressIndicator == null || !progressIndicator.isUserCancelled())) {
      if (lastRefresh >= REFRESH_RATE) {
        if (progressIndicator != null) {
          String progressText = task.getProgressText();
          progressIndicator.setProgressStepText(progressText);
          lastRefresh = 0;
        }
      }
      else {
        lastRefresh += SLEEP_TIME;
      }

      sleep();
    }
  }

  /**
   * Extracts the text node for the given URL
   *
   * @return text node or <code>null</code>
   */
  public static TextNode getTextNode(URL url) {
    TextNode ret = null;

    try {
      // A node that isn't a TextNode also ends up here through the failed cast, and the method
      // returns null.
      ret = (TextNode) NodeFactory.findOrCreate(url);
    }
    catch (Exception e) {
      // shouldn't happen
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * Extracts the text buffer for the given URL
   *
   * @return text buffer or <code>null</code>
   */
  public static TextBuffer getTextBuffer(URL url) {
    TextBuffer ret = null;
    TextNode textNode = getTextNode(url);

    if (textNode != null)
      ret = textNode.acquireTextBuffer();

    return ret;
  }

  /**
   * Sets the mnemonic for the given button
   *
   * @param abstractButton button
   * @param label internationalized label containing an '&' 
   */
  public static void setMnemonic(AbstractButton abstractButton,
                                 String label) {
    int mnemonicKeyCode = StringUtils.getMnemonicKeyCode(label);
    abstractButton.setMnemonic(mnemonicKeyCode);

    int mnemonicIndex = StringUtils.getMnemonicIndex(label);

    // The key code is always set, but the underline position is set only when the label marks a
    // mnemonic.
    if (mnemonicIndex != -1)
      abstractButton.setDisplayedMnemonicIndex(mnemonicIndex);
  }

  /**
   * Returns whether the given url is a java or sqlj file
   *
   * @param url URL to check
   * @return <code>true</code> if the file extension is .java or .sqlj
   */
   public static boolean isJavaSource(URL url) {
    if (url != null) {
      String fileName = url.getFile();

      if (fileName != null) {
        // The extension check ignores case, so "Foo.JAVA" counts.
        String lcFileName = fileName.toLowerCase();

        return lcFileName.endsWith(".java") ||
               lcFileName.endsWith(".sqlj");
      }
    }

    return false;
  }

  /**
   * Returns a partially truncated file name
   *
   * @param url file URL
   * @param maxLength maximum length
   * @return platform dependent path name
   */
  public static String cutLongFileName(URL url,
                                       int maxLength) {
    String fileName = URLFileSystem.getPlatformPathName(url);
    int length = fileName.length();

    // Keeps a head and a tail of the path joined by "...", preferring to cut at a separator. With
    // no separator in either window, the result is the first 5 and last 5 characters, 13
    // characters in total, even when maxLength is smaller.
    if (length > maxLength) {
      int d = 5;
      int halfLength = maxLength / 2;
      int leftEnd = d;

      // Scans the head window downward from halfLength to d + 1, so the last match is the lowest
      // separator in that window. The cut falls just after it. For example, with maxLength 20 the
      // window is indexes 6 to 10.
      for (int i = halfLength; i > d; i--) {
        char c = fileName.charAt(i);

        if (c == '/' || c == '\\')
          leftEnd = i + 1;
      }

      int rightStart = length - d;

      // Scans the tail window upward, so the last match is the highest separator before the final
      // d characters. The tail then starts at that separator.
      for (int i = length - halfLength; i < length - d; i++) {
        char c = fileName.charAt(i);

        if (c == '/' || c == '\\')
          rightStart = i;
      }

      // The separator stays on both sides of the "...", e.g. "C:\dir\...\Foo.java".
      fileName = fileName.substring(0, leftEnd) +
                 "..." +
                 fileName.substring(rightStart);
    }

    return fileName;
  }

  /**
   * Sleeps for {@link #SLEEP_TIME} milliseconds
   */
  private static void sleep() {
    try {
      // When false, sleep returns at once and the polling loops turn into busy waits.
      if (WAIT_WITH_SLEEP)
        Thread.sleep(SLEEP_TIME);
    }
    catch (InterruptedException e) {
      // shouldn't happen
      e.printStackTrace();
    }
  }

  /**
   * Returns the package in front of the last '.'
   * @param fqClassName fq class name
   * @return package name
   */
  public static String getPackageName(String fqClassName) {
    int lastDot = fqClassName.lastIndexOf('.');

    // Using > 0 rather than != -1 means a name with no dot, or with only a leading dot, has the
    // empty package.
    if (lastDot > 0)
      return fqClassName.substring(0, lastDot);

    return "";
  }

  /**
   * Returns the part behind the last '.'
   * @param fqClassName fq class name
   * @return class name
   */
  public static String getClassName(String fqClassName) {
    int lastDot = fqClassName.lastIndexOf('.');

    if (lastDot != -1)
      fqClassName = fqClassName.substring(lastDot + 1);

    // Nested class separators become dots, e.g. "java.util.Map$Entry" gives "Map.Entry".
    fqClassName = fqClassName.replace('$', '.');

    return fqClassName;
  }

  /**
   * Concatenates package name and class name
   * @param pkg package name
   * @param className class name
   * @return fq class name
   */
  public static String getFqClassName(String pkg,
                                      String className) {
    // A null or empty package gives the bare class name with no leading dot.
    if (ModelUtil.hasLength(pkg))
      return pkg + "." + className;

    return className;
  }

  /**
   * Constructs a fully qualified class name from the package name,
   * inner class name, and class name.
   *
   * @param pkg package name
   * @param owningClass owning class
   * @param className class name
   * @return fully qualified class name
   */
  public static String getFqClassName(String pkg,
                                      String owningClass,
                                      String className) {
    // Null or empty parts are skipped along with their dot, e.g. ("p", null, "Inner") gives
    // "p.Inner" and ("p", "Outer", "Inner") gives "p.Outer.Inner".
    String res = "";

    if (pkg != null && pkg.length() != 0)
      res += pkg + '.';

    if (owningClass != null && owningClass.length() != 0)
      res += owningClass + '.';

    res += className;

    return res;
  }

  /**
   * Shows the code editor for the given file
   *
   * @param context current context
   * @param url URL of the file to open in the editor
   */
  public static void openEditor(Context context,
                                URL url) {
    // Works on a copy so the caller's context keeps its own node.
    context = new Context(context);

    try {
      Node node = NodeFactory.findOrCreate(url);
      node.setURL(url);
      context.setNode(node);
      EditorManager editorManager = EditorManager.getEditorManager();
      editorManager.openEditorInFrame(CodeEditor.class, context);
    }
    catch (Exception e) {
      // shouldn't happen
      e.printStackTrace();
    }
  }

  /**
   * Returns the given base project and all projects that depend on it.
   *
   * @param workspace current workspace
   * @param baseProject base project
   * @return dependent projects
   */
  public static HashSet getDependentProjects(Workspace workspace,
                                             Project baseProject) {
    HashSet projectsSet = new HashSet();

    getDependantProjects(workspace, baseProject, projectsSet);

    return projectsSet;
  }

  /**
   * Adds all projects that depend on the given base project to the set.
   *
   * @param workspace current workspace
   * @param baseProject base project
   * @param projectsSet set of projects to add to
   */
  private static void getDependantProjects(Workspace workspace,
                                           Project baseProject,
                                           HashSet projectsSet) {
    Iterator projectIterator = workspace.getChildren();
    // The workspace children are read once into a list because the recursion walks all projects
    // again at every level.
    List projects = iteratorAsList(projectIterator);

    HashSet dependentProjects = new HashSet();
    getDependantProjects(baseProject, projects, dependentProjects);
    projectsSet.addAll(dependentProjects);
  }

  /**
   * Recursive method to discover all projects that depend on the given
   * base project.
   * @param project base project
   * @param projects all projects
   * @param dependentProjects set of dependent projects to add to
   */
  private static void getDependantProjects(Project project,
                                           List projects, 
                                           HashSet dependentProjects) {
    // The set serves both as the result and as the visited marker, which keeps dependency cycles
    // from recursing forever. The base project itself always ends up in the set.
    if (!dependentProjects.contains(project)) {
      dependentProjects.add(project);

      for (int i = 0; i < projects.size(); i++) {
        Project project_i = (Project) projects.get(i);

        // iterator of Dependable objects
        Iterator dependencies = DependencyConfiguration.getInstance(project_i).getDependencies();

        while (dependencies.hasNext()) {
          Dependable dependable = (Dependable) dependencies.next();
          Element dependableSource = dependable.getSource();

          // A project is dependent if any of its dependencies has the current project as source.
          // Recursing on it then collects projects that depend on it in turn.
          if (dependableSource instanceof Project) {
            Project dependentProject = (Project) dependableSource;

            if (project.equals(dependentProject))
              getDependantProjects(project_i, projects, dependentProjects);
          }
        }
      }
    }
  }

  /**
   * Shows a standard error dialog. Same as
   * {@link #showRefactoringErrorMessage(int, int)}, but with title "Refactoring".
   *
   * @param messageKey key for error msg
   */
  public static void showRefactoringErrorMessage(int messageKey) {
    // The null literal cannot bind to int, so this selects the String-title overload. The title
    // then falls back to "Refactoring" further down.
    showRefactoringErrorMessage(null, messageKey);
  }

  /**
   * Shows a standard error dialog with the translation of the given message
   * key {@link RefactoringArb}.
   *
   * @param titleKey key for title
   * @param messageKey key for error msg
   */
  public static void showRefactoringErrorMessage(int titleKey,
                                                 int messageKey) {
    //  use standard refactoring title if -1 passed
    String title = (titleKey == -1)
                   ? "Refactoring" // NOI18N
                   : RefactoringArb.getString(titleKey);
    showRefactoringErrorMessage(title, messageKey);
  }

  /**
   * Shows a standard error dialog with the translation of the given message
   * key {@link RefactoringArb}.
   *
   * @param title title
   * @param messageKey key for error msg
   */
  private static void showRefactoringErrorMessage(String title,
                                                  int messageKey) {
    String message = RefactoringArb.getString(messageKey);

    showRefactoringErrorMessage(title, message);
  }

  /**
   * Shows a standard error dialog
   *
   * @param title title
   * @param message message
   */
  public static void showRefactoringErrorMessage(String title,
                                                 String message) {
    IdeMainWindow mainWindow = Ide.getMainWindow();

    // With no main window nothing is shown, and the message is dropped without notice.
    if (mainWindow != null) {
      MessageDialog.information(mainWindow,
                                message,
                                title == null ? "Refactoring" : title,
                                null);
    }
  }

  /**
   * Checks whether the class of the given URL can be found in the sources
   * of the active project.
   *
   * @param workspace current workspace
   * @param project active project
   * @param url URL of a java file to check
   */
  static boolean isClassInSources(Workspace workspace,
                                  Project project,
                                  URL url) {
    Project definingProject = getDefiningProject(workspace, project, url);
    return (definingProject != null);
  }

  /**
   * Returns whether the file that contains the given source element can be
   * refactored
   *
   * @param sourceElement source element to check
   * @return <code>true</code> if the refactoring can be done
   */
  public static boolean canRefactor(SourceElement sourceElement) {
    if (sourceElement != null) {
      SourceFile owningFile = sourceElement.getOwningSourceFile();

      if (owningFile != null) {
        URL url = owningFile.getURL();

        if (url != null && canRefactor(url))
          return true;
      }
    }

    return false;
  }

  /**
   * Returns whether the source file in the provided context can be refactored
   *
   * @param context context
   * @return <code>true</code> if the refactoring can be done
   */
  public static boolean canRefactor(Context context) {
    Node node = context.getNode();

    if (node != null) {
      URL url = node.getURL();

      if (url != null)
        return canRefactor(context, url);
    }

    return false;
  }

  /**
   * Checks whether the given URL and the project of the context permit
   * refactoring
   *
   * @param context context
   * @return <code>true</code> if the refactoring can be done
   */
  public static boolean canRefactor(Context context,
                                    URL url) {
    // Both checks must hold: the URL itself must allow writing, and it must lie under a source
    // root of the context's project.
    if (canRefactor(url) && projectContains(context.getProject(), url))
      return true;

    return false;
  }

  /**
   * Checks the workspace containing the context to determine whether
   * the provided URL is in a project.
   */
  private static boolean workspaceContains(Context context,
                                           URL url) {
    Workspace workspace;

    if (context != null) {
      workspace = context.getWorkspace();
    }
    else {
      workspace = Ide.getActiveWorkspace();
    }

    // check if the active project contains the url. If it does,
    // we're ok to continue immediately.

    Project activeProject = context.getProject();

    if (projectContains(activeProject, url))
      return true;

    // iterate through all the projects in the active workspace if
    // necessary.

    for (Iterator projects = workspace.getChildren(); projects.hasNext(); ) {
      Project project = (Project) projects.next();

      if (projectContains(project, url))
        return true;
    }

    return false;
  }

  /**
   * Checks whether the project contains the URL
   */
  private static boolean projectContains(Project project,
                                         URL url) {
    boolean ret = false;

    if (project != null) {
      PathsConfiguration pathsConfiguration = PathsConfiguration.getInstance(project);
      URLPath sourcePath = pathsConfiguration.getProjectSourcePath();

      // A matching entry means the URL lies under one of the project's source path roots.
      if ((sourcePath.getLongestMatchingEntry(url)) != null)
        ret = true;
    }

    return ret;
  }

  /**
   * Checks whether the given URL will allow a refactoring.
   *
   * @param url URL to check
   * @return <code>true</code> when a refactoring is possible for that URL
   */
  public static boolean canRefactor(URL url) {
    boolean ret = false;

    try {
      // Any failure to obtain a node, or a null node, makes the URL non-refactorable instead of
      // raising an exception.
      Node node = NodeFactory.findOrCreate(url);

      if (node != null && canMakeReadWrite(url))
        ret = true;
    }
    catch (Exception e) {} // NOPMD ignore

    return ret;
  }

  /**
   * Checks whether the protocol of the given URL supports write access
   *
   * @param url URL to check
   * @return <code>true</code> if the URL can be changed
   */
  private static boolean canMakeReadWrite(URL url) {
    String protocol = url.getProtocol();

    // Entries inside jar or zip archives are never writable, whatever the file system reports.
    // Protocols are compared case-insensitively.
    return !(protocol.equalsIgnoreCase("jar") ||
             protocol.equalsIgnoreCase("zip"));    // NOI18N
  }

  /**
   * Returns whether the given string contains any upper case letter
   */
  public static boolean hasUpperCase(String text) {
    // An empty string has no upper case letter and gives false.
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      if (Character.isUpperCase(c))
        return true;
    }

    return false;
  }

  /**
   * Returns whether the modifiers contain neither public nor protected nor private
   */
  public static boolean isPackagePrivate(int modifiers) {
    // mask of the public, private and protected bits
    return (modifiers & 7) == 0;
  }

  /**
   * Checks whether the class of the given source class can be found in the
   * sources of the active project.
   *
   * @param workspace current workspace
   * @param project active project
   * @param sourceClass source class to check
   */
  public static boolean isClassInSources(Workspace workspace,
                                         Project project,
                                         SourceClass sourceClass) {
    boolean ret = false;

    if (sourceClass != null) {
      SourceFile sourceFile = sourceClass.getOwningSourceFile();
      // The class must have an owning source file, since its URL is read without a null check.
      URL url = sourceFile.getURL();

      ret = isClassInSources(workspace, project, url);
    }

    return ret;
  }

  /**
   * Returns the ancestor of the given source element that matches the
   * specified class.
   *
   * @param cls class
   * @param sourceElement original source element
   * @return matching ancestor or <code>null</code>
   */
  public static SourceElement getAncestorOfClass(Class cls, SourceElement sourceElement) {
    while (sourceElement != null) {
      // The element itself is checked first, so it is returned when it already matches.
      if (cls.isInstance(sourceElement))
        return sourceElement;

      sourceElement = sourceElement.getParent();
    }

    return null;
  }

  /**
   * Returns the ancestor of the given source element that matches the
   * node id.
   *
   * @param symbolKind symbol kind
   * @param sourceElement original source element
   * @return matching ancestor or <code>null</code>
   */

  public static SourceElement getAncestorOfKind(int symbolKind,
                                                SourceElement sourceElement) {
    while (sourceElement != null) {
      // As in getAncestorOfClass, the starting element itself can be the match.
      if (sourceElement.getSymbolKind() == symbolKind)
        return sourceElement;

      sourceElement = sourceElement.getParent();
    }

    return null;
  }

  /**
   * Returns the types of the parameters to the given method
   * as a list of fully qualified class names.
   *
   * @param javaMethod method
   * @return array of fully qualified parameter types
   */
  public static String[] getFqParamTypes(JavaMethod javaMethod) {
    Collection parameters = javaMethod.getParameters();
    String[] parameterTypes = new String[parameters.size()];
    int pos = 0;

    for (Iterator iterator = parameters.iterator(); iterator.hasNext(); ) {
      JavaVariable javaVariable = (JavaVariable) iterator.next();
      String typeName = "";
      JavaType resolvedType = javaVariable.getResolvedType();

      // Falls back to the type as written in source, which may be a simple name, and then to ""
      // when no source is available.
      if (resolvedType != null) {
        typeName = resolvedType.getQualifiedName();
      }
      else {
        SourceVariable sourceVariable = (SourceVariable) javaVariable.getSourceElement();

        if (sourceVariable != null) {
          SourceTypeReference sourceType = sourceVariable.getSourceType();

          if (sourceType != null)
            typeName = sourceType.getName();
        }
      }

      // The array follows the iteration order of getParameters.
      parameterTypes[pos++] = typeName;
    }

    return parameterTypes;
  }

  /**
   * Returns a Java method name that includes the class name and full 
   * parameter list.
   * 
   * @param method JavaMethod to find the full name of
   * @param includeClassName whether to include class name in method name
   * @param fqClassName whether to use fully qualified class name
   * @param fqParamNames whether to use fully qualified parameter names
   * @return String representation of full method name
   */
  public static String getFullMethodName(JavaMethod     method,
                                         boolean        includeClassName,
                                         boolean        fqClassName,
                                         boolean        fqParamNames) {
    String className = null;

    if (includeClassName) {
      JavaClass declaringClass = method.getOwningClass();

      if (fqClassName) {
        className = declaringClass.getQualifiedName();
      }
      else {
        className = declaringClass.getName();
      }
    }

    String methodName;

    // A constructor is shown under its class's simple name, e.g. "p.Foo.Foo(int)" with a qualified
    // class name.
    if (method.isConstructor()) {
      methodName = (method.getOwningClass()).getName();
    }
    else {
      methodName = method.getName();
    }

    Collection parameterTypes = method.getParameters();
    String[] parameterTypeNames = new String[parameterTypes.size()];
    Iterator iterator = parameterTypes.iterator();

    for (int i = 0; i < parameterTypeNames.length; i++) {
      JavaVariable javaVariable = (JavaVariable) iterator.next();
      JavaType parameterType = javaVariable.getResolvedType();

      if (parameterType != null) {
        if (fqParamNames) {
          parameterTypeNames[i] = parameterType.getQualifiedName();
        }
        else {
          parameterTypeNames[i] = parameterType.getName();
        }
      }
      else { 
        // Unresolved parameter types show as "???", so the result remains readable but does not
        // identify the type.
        parameterTypeNames[i] = "???"; // NOI18N
      }
    }

    return getFullMethodName(className, methodName, parameterTypeNames);
  }

  /**
   * Gets a fully-qualified method name -- see
   * {@link #getFullMethodName(oracle.javatools.parser.java.v2.model.JavaMethod, boolean, boolean, boolean)}.
   *
   * @param className class name to include (can be <code>null</code>)
   * @param methodName method name
   * @param parameterTypes parameter list types
   * @return fully class-qualified method name
   */
  public static String getFullMethodName(String   className,
                                         String   methodName,
                                         String[] parameterTypes) {
    StringBuffer sb = new StringBuffer();

    if (className != null) {
      sb.append(className);
      sb.append('.');
    }

    sb.append(methodName);
    sb.append('(');

    for (int i = 0; i < parameterTypes.length; i++) {
      String parameterType = parameterTypes[i];

      // Parameters are joined by ", " with none before the first, e.g. "bar(int, String)"; no
      // parameters give "bar()".
      if (i != 0)
        sb.append(", ");

      sb.append(parameterType);
    }

    sb.append(')');

    return sb.toString();
  }

  /**
   * Finds an ancestor which is an expression within a statement
   * and whose ancestor is the statement itself.
   * 
   * @param sourceElement source element
   * @return the ancestor, or <code>null</code>
   */
  public static SourceElement getStatementLevelElement(SourceElement sourceElement) {
    // Returns the child directly below the first kind-2 ancestor, not that ancestor itself. It
    // returns null if no ancestor has kind 2. The element must not be null.
    SourceElement parent = sourceElement.getParent();

    while (parent != null) {
      int symbolKind = parent.getSymbolKind();

      // symbol kind 2 marks the enclosing statement level
      if (symbolKind == 2)
        return sourceElement;

      sourceElement = parent;
      parent = parent.getParent();
    }

    return null;
  }

  /**
   * Changes the read-only status of the given URL
   *
   * @param url URL to check
   * @param readOnly desired status
   * @return new read-only status
   */
  public static boolean setReadOnly(URL url, boolean readOnly) {
    return MakeWritableHelper.setReadOnly(url, readOnly);
  }

  /**
   * Returns whether a source element is an expression within a call
   * to a constructor.
   *
   * @param sourceElement source element to check
   * @return <code>true</code> if within a constructor call
   */
  public static boolean isInCallToConstructor(SourceElement sourceElement) {
    while (sourceElement != null) {
      int nodeID = sourceElement.getSymbolKind();

      // Walks upward and answers with the first decisive ancestor. Reaching kind 2 ends the search
      // with false, a call resolved to a constructor gives true, and other calls or unresolved
      // calls continue the walk.
      switch (nodeID) {
        case 2:
          return false;

        case 53: // method call expression
          SourceMethodCallExpression sourceMethodCallExpression
          = (SourceMethodCallExpression) sourceElement;
          JavaMethod resolvedMethod = sourceMethodCallExpression.getResolvedMethod();
          if (resolvedMethod != null && resolvedMethod.isConstructor())
            return true;
          break;

        default:
          ;
      }

      sourceElement = sourceElement.getParent();
    }

    return false;
  }

  /**
   * Creates a URL for a class
   *
   * @param context active context
   * @param pkgName fq package name
   * @param typeName non-qualified class name
   * @return URL to the source file of the type
   */
  public static URL createTypeURL(Context context, String pkgName,
                                  String typeName) {
    Project project = context.getProject();
    PathsConfiguration pathsConfiguration =
      PathsConfiguration.getInstance(project);
    URLPath projectSourcePath = pathsConfiguration.getProjectSourcePath();
    URL[] entries = projectSourcePath.getEntries();
    // Always uses the first source root, so the project needs at least one source path entry.
    URL entry = entries[0];

    //  construct URL with full package name, replacing '.' with '/'

    String pathSuffix = pkgName.replace('.', '/');
    entry = URLFactory.newURL(entry, pathSuffix);

    // new outer file name is only front of inner class name

    String fileName;
    // Only the outermost class name becomes the file name. For example, package "a.b" with type
    // "Outer.Inner" gives <root>/a/b/Outer.java.
    int firstDot = typeName.indexOf('.');

    if (firstDot != -1)
      fileName = typeName.substring(0, firstDot); else
      fileName = typeName;

    URL fileURL = URLFactory.newURL(entry, fileName + ".java"); // NOI18N

    return fileURL;
  }

  /**
   * Returns the indent string from the code style manager.
   *
   * @return the indent string
   */
  public static String getIndentString() {
    CodingStyleManager csm = CodingStyleManager.getCodingStyleManager();
    CodingStyleOptions styleOptions = csm.getCodingStyleOptions();

    // One indent level, made of spaces or tabs according to the coding style options.
    return new String(styleOptions.getIndentChars(1));
  }

  /**
   * Returns the affected projects given a file name: the projects containing
   * the file, plus the sources of their dependencies.
   *
   * @param workspace current workspace
   * @param url URL to check for
   * @return affected projects
   */
  public static Project[] getAffectedProjects(Workspace workspace,
                                              URL url) {
    HashSet ret = new HashSet();
    Project[] projectsContainingSource = getProjectsContainingSource(workspace, url);
    ArrayList rootProjects =
      new ArrayList(Arrays.asList(projectsContainingSource));

    // Breadth-first walk over the dependency sources that are projects. A project can be queued
    // more than once, but only its first visit walks its dependencies, so cycles end.
    while (!rootProjects.isEmpty()) {
      Project project = (Project) rootProjects.remove(0);
      if (!ret.add(project))
        continue;

      for (Iterator dependencies =
             DependencyConfiguration.getInstance(project).getDependencies();
           dependencies.hasNext(); ) {
        Dependable dependable = (Dependable) dependencies.next();
        Element dependableSource = dependable.getSource();

        if (dependableSource instanceof Project)
          rootProjects.add(dependableSource);
      }
    }

    return (Project[]) ret.toArray(new Project[ret.size()]);
  }

  /**
   * Returns the projects whose content can contain the given file, in
   * reverse order of the workspace children.
   *
   * @param workspace current workspace
   * @param url file URL
   * @return array of projects
   */
  public static Project[] getProjectsContainingSource(Workspace workspace,
                                                      URL url) {
    ArrayList ret = new ArrayList();

    for (Iterator children = workspace.getChildren(); children.hasNext(); ) {
      Project project = (Project) children.next();

      ContentSet allContents =
        ProjectContent.getInstance(project).getAllContents();

      if (allContents.canHaveMember(url)) {
        // Inserting at index 0 reverses the workspace order, as the method contract states.
        ret.add(0, project);
      }
    }

    return (Project[]) ret.toArray(new Project[ret.size()]);
  }

  /**
   * Returns the project defining a class
   * @param context current context
   * @param url URL referring to a file defining the class
   * @return the defining project or <code>null</code>
   */
  public static Project getDefiningProject(Context context,
                                           URL url) {
    Project activeProject = context.getProject();
    Workspace workspace = context.getWorkspace();

    return getDefiningProject(workspace, activeProject, url);
  }

  /**
   * Returns the active project if its content contains the given file.
   * @param workspace current workspace
   * @param activeProject active project
   * @param url URL referring to a file defining a potential datatype
   * @return the defining project or <code>null</code>
   */
  private static Project getDefiningProject(Workspace workspace,
                                            Project activeProject,
                                            URL url) {
    Project definingProject = null;

    // Only the active project is checked, and other projects in the workspace are not searched.
    if (isDefiningProject(activeProject, url)) {
      definingProject = activeProject;
    }

    return definingProject;
  }

  /**
   * Returns whether the given source file is located within the content of
   * the project.
   */
  private static boolean isDefiningProject(Project project, URL url) {
    ContentSet activeContent =
      ProjectContent.getInstance(project).getAllContents();

    return activeContent.canHaveMember(url);
  }

  /**
   * Returns whether the given expression is used inside a static context,
   * i.e. a static initializer block, a static field or a static method.
   * @param sourceExpression source expression
   * @return <code>true</code> if it's a static context
   */
  public static boolean isStaticContext(SourceExpression sourceExpression) {
    SourceElement parent = sourceExpression;

    // The nearest enclosing field, method or initializer decides. An expression in an instance
    // method of a class nested inside a static method therefore counts as non-static. Reaching a
    // class first, or running out of parents, gives false.
    while (parent != null) {
      switch (parent.getSymbolKind()) {
        case 9: // field declaration
          return ((SourceFieldDeclaration) parent).isStatic();

        case 19: // method
          return ((SourceMethod) parent).isStatic();

        case 6: // class
          return false;

        case 5: // class initializer
          return ((SourceClassInitializer) parent).isStatic();
      }

      parent = parent.getParent();
    }

    return false;
  }

  /* Check if the given path is a version control specific element */
  public static boolean isVersionControlElement(String path)
  {
      if(path == null)
        return false;
      // A path counts when it contains this marker anywhere, not only as its final segment.
      String adePath = ".ade_path"; 
      if(path.contains(adePath))
        return true;
      else 
        return false;
  }
  
  /**
   * Returns a type reference for the target file: a new one created from the
   * qualified name of the resolved type, or a clone of the original source
   * type if it cannot be resolved.
   *
   * @param originalSourceType original source type from e.g. a packaged class
   * @param targetFile target file
   */
  public static SourceTypeReference createSourceType(SourceTypeReference originalSourceType,
                                                     SourceFile targetFile) {
    JavaType resolvedType = originalSourceType.getResolvedType();
    SourceTypeReference ret;

    // A resolved type is rebuilt from its qualified name in the target file's own factory, with
    // its type arguments and dimensions as written: List<String>[] gives
    // java.util.List<String>[]. An unresolved one is cloned as written into the target file.
    if (resolvedType != null) {
      SourceFactory factory = targetFile.getFactory();
      String qualifiedName = resolvedType.getQualifiedName();
      String text = originalSourceType.getText();
      int typeArguments = text.indexOf('<');
      ret = typeArguments < 0 ? factory.createType(qualifiedName)
                              : factory.createTypeFromText(qualifiedName.replace("[]", "") + text.substring(typeArguments));
    }
    else {
      ret = (SourceTypeReference) originalSourceType.cloneSelf(targetFile);
    }

    return ret;
  }

  /**
   * Sets the scope for the provided operation based on
   * the visibility of the given member
   * 
   * @param searchOperation operation to set scope for
   * @param javaMembers members to check for visibility
   */
  public static void setOperationHints(SearchOperationImpl searchOperation,
                                       JavaMember[] javaMembers) {
    if (javaMembers.length > 0) {
      // Restriction levels run from 2 (private) through 1 (package private) to 0 (wider). The
      // search is narrowed only as far as the least restricted member allows, so the level starts
      // at the narrowest and can only drop.
      int maxRestriction = 2;

      // Stops early once any member is at level 0, since no later member can narrow the scope
      // again.
      for (int i = 0; maxRestriction > 0 && i < javaMembers.length; i++) {
        JavaMember javaMember = javaMembers[i];
        int kind = javaMember.getElementKind();
        int classRestriction = 0;

        // element kind 8 is a method
        if (kind == 8) {
          JavaClass owner = javaMember.getOwningClass();

          if (owner != null) {
            JavaMethod method = (JavaMethod) javaMember;

            // Only a method that overrides nothing inherits its owning class's visibility as a
            // limit. An overriding method can be reached through its supertype, so the class gives
            // it no restriction.
            if (method.getOverriddenMethods().isEmpty())
              classRestriction = owner.isPrivate() ? 2 :
                                 owner.isPackagePrivate() ? 1 : 0;
          }
        }

        // A member's effective level is the stricter of its own visibility and its class's. For
        // example, a public method (0) in a private class (2) that overrides nothing counts as 2.
        int thisRestriction = 
          javaMember.isPrivate() ? 2 : 
          javaMember.isPackagePrivate() ? 1 : 0;
        thisRestriction = Math.max(thisRestriction, classRestriction);
        // Worked example: a private field (2) and a package-private method (1) give min(2, 1) = 1,
        // so the search is limited to the package.
        maxRestriction = Math.min(maxRestriction, thisRestriction);
      }

      // The hint is taken from the first member's source only. Members without source, such as
      // ones from compiled classes, give no hint.
      if (maxRestriction > 0) {
        //  get source from only the first member.
        //  even if there are other sources of the member with the same
        //  visibility, assume they're in the same package/file.  it would
        //  be overkill to search all sources for the operation hint

        SourceMember sourceMember =
          (SourceMember) javaMembers[0].getSourceElement();
        if (sourceMember != null) {
          SourceFile owningSourceFile = sourceMember.getOwningSourceFile();

          // Level 1 limits the search to the package and level 2 to the single file. Level 0 never
          // reaches this switch.
          switch (maxRestriction) {
            case 1: // package private
              String packageName = owningSourceFile.getPackageName();
              searchOperation.setSearchHintPackage(packageName);
              break;

            case 2: // private
              URL fileUrl = owningSourceFile.getURL();
              searchOperation.setSearchHintFile(fileUrl);
              break;
          }
        }
      }
    }
  }

  /**
   * Sets the scope for the provided operation based on
   * the visibility of the given method
   * 
   * @param searchOperation operation to set scope for
   * @param javaMember member to check for availability
   * @param overloadedMethods if member is a method, whether to include all overloaded methods
   */
  public static void setOperationHints(SearchOperationImpl searchOperation,
                                       JavaMember javaMember,
                                       boolean overloadedMethods) {
    JavaMember[] javaMembers;

    // Covers every method the owning class declares under this name, so all overloads share one
    // hint.
    if (overloadedMethods) {
      JavaClass owningClass = javaMember.getOwningClass();
      Collection methods = owningClass.getDeclaredMethods(javaMember.getName());
      javaMembers = (JavaMember[]) methods.toArray(new JavaMember[methods.size()]);
    }
    else {
      javaMembers = new JavaMember[]{javaMember};
    }

    setOperationHints(searchOperation, javaMembers);
  }

  /**
   * Sets the scope for the provided operation based on
   * the visibility of the class and all its members
   * 
   * @param searchOperation operation to set scope for
   * @param javaClass class to check for availability
   * @param includeMembers if class is not a top-level class, whether the owning class' members should be checked as well
   */
  public static void setOperationHints(SearchOperationImpl searchOperation,
                                       JavaClass javaClass,
                                       boolean includeMembers) {
    JavaClass owningClass = javaClass.getOwningClass();

    // A top-level class has no owning class, so no hint is set and the search stays unrestricted.
    if (owningClass != null) {
      JavaMember[] javaMembers;

      if (includeMembers) {
        ArrayList allMembers = new ArrayList();
        // The owning class and all its declared members are checked together. The widest of them
        // decides the scope.
        allMembers.add(owningClass);
        allMembers.addAll(owningClass.getDeclaredMethods());
        allMembers.addAll(owningClass.getDeclaredFields());
        allMembers.addAll(owningClass.getDeclaredClasses());

        javaMembers = (JavaMember[]) allMembers.toArray(new JavaMember[allMembers.size()]);
      }
      else {
        javaMembers = new JavaMember[]{javaClass};
      }

      setOperationHints(searchOperation, javaMembers);
    }
  }

  /**
   * Comparator for SourceElement positions
   *
   * @return negative, zero, or positive, based on whether the first element
   *         comes before, at the same offset as, or behind the second element
   */
  public final static Comparator SOURCE_ELEMENT_POSITION_COMPARATOR =
    new Comparator() {
      public int compare(Object o1, Object o2) {
        SourceElement sourceElement1 = (SourceElement) o1;
        SourceElement sourceElement2 = (SourceElement) o2;

        // Orders elements by ascending start offset. Elements starting at the same offset compare
        // as equal.
        return sourceElement1.getStartOffset() - sourceElement2.getStartOffset();
      }

    };

  /**
   * Debug method that prints the project dependencies of the workspace
   * and the dependency hierarchy below each root project.
   * @param workspace current workspace
   */
  public static void dumpProjectDependencies(Workspace workspace) {
    List allProjects = iteratorAsList(workspace.getChildren());
    // Starts with every project as a root and removes each one that depends on another project.
    // What remains are the projects with no project dependencies.
    HashSet roots = new HashSet(allProjects);
    
    System.out.println("---------------------------------------------------");
    
    for (int i = 0; i < allProjects.size(); i++) {
      Project project = (Project) allProjects.get(i);

      // iterator of Dependable objects
      Iterator dependencies = DependencyConfiguration.getInstance(project).getDependencies();

      while (dependencies.hasNext()) {
        Dependable dependable = (Dependable) dependencies.next();
        Element dependableSource = dependable.getSource();
        
        if (dependableSource instanceof Project) {
          System.out.println(project.getShortLabel() + " depends on " + dependableSource.getShortLabel());
          // A project stays a root only if none of its dependencies comes from another project.
          roots.remove(project);
        }
      }
    }
    
    System.out.println("---------------------------------------------------");
    
    for (Iterator iterator = roots.iterator(); iterator.hasNext(); ) {
      Project project = (Project) iterator.next();
      System.out.println(project.getShortLabel());
      dumpDependencies(workspace, project, "  ", new HashSet());
    }
  }
  
  /**
   * Recursive method to dump a project hierarchy.
   * Only top level projects are called from here, and then recursive entry is used
   * @param workspace current workspace
   * @param project top level project
   * @param indent current indent level
   * @param visited projects dumped before; these are skipped
   */
  private static void dumpDependencies(Workspace workspace, Project project, 
                                       String indent, HashSet visited) {
    for (Iterator allProjects = workspace.getChildren(); allProjects.hasNext(); ) {
      Project project_i = (Project) allProjects.next();
      
      if (!visited.contains(project_i)) {
        // iterator of Dependable objects
        Iterator dependencies = DependencyConfiguration.getInstance(project_i).getDependencies();

        while (dependencies.hasNext()) {
          Dependable dependable = (Dependable) dependencies.next();
          Element dependableSource = dependable.getSource();

          // Prints each project that lists the given project as a dependency source, then descends
          // into its own dependents.
          if (dependableSource.equals(project)) {
            String label = project_i.getShortLabel();
            System.out.println(indent + label);
            visited.add(project_i);
            
            dumpDependencies(workspace, project_i, indent + "  ", visited);
            // Removing the project after recursion makes the visited set hold only the current
            // path. A project reachable from two branches is therefore printed under each, while a
            // cycle along one path is still cut off.
            visited.remove(project_i);
          }
        }
      }
    }
  }
  
  /**
   * Returns an ArrayList of the objects returned by an iterator
   *
   * @param i iterator
   * @return a list
   */
  private static List iteratorAsList(Iterator i) {
    // Consumes the iterator, which is exhausted afterwards.
    ArrayList list = new ArrayList(10);

    while (i.hasNext())
      list.add (i.next());
    
    return list;
  }
}
