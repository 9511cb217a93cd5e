/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

import oracle.ide.net.URLPath;

/**
 * A navigator folder: one directory path, relative to the source roots of a project (a package
 * folder when the roots hold Java sources).
 */
public class RelativeDirectoryContextFolder implements Element {
  private final Project _project;
  private final String _relativePath;

  /** relativePath uses '/' separators and no leading or trailing '/'; "" is the root itself. */
  public RelativeDirectoryContextFolder(Project project, String relativePath) {
    _project = project;
    _relativePath = relativePath;
  }

  public String getRelativePath() {
    return _relativePath;
  }

  public URLPath getRootDirectories() {
    return ProjectContent.getInstance(_project).getJavaRootDirs();
  }

  public List<String> getContentSetKeys() {
    return Collections.singletonList(ProjectContent.JAVA_CONTENT_KEY);
  }

  public Attributes getAttributes() {
    return new Attributes(ElementAttributes.RENAMEABLE);
  }

  public Object getData() {
    return this;
  }

  public String getShortLabel() {
    return _relativePath.replace('/', '.');
  }

  public String getLongLabel() {
    return _relativePath;
  }

  public Icon getIcon() {
    return UIManager.getIcon("FileView.directoryIcon");
  }

  public String toString() {
    return getShortLabel();
  }
}
