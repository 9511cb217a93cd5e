/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.net;

import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Chooses a file or directory URL with a JFileChooser. show*Dialog return the JFileChooser
 * answer (APPROVE_OPTION, CANCEL_OPTION, ...).
 */
public class URLChooser {
  /**
   * Keeps a filter list that starts with an accept-all filter. Each dialog builds a new
   * JFileChooser from those filters, the chosen filter, the scope and the last selected URL. Only
   * an approved choice replaces the selected URL, and that URL is first canonicalized.
   */
  private final List<URLFilter> _filters = new ArrayList<URLFilter>();
  private URLFilter _filter;
  private int _selectionScope;
  private URL _selectedURL;

  public URLChooser() {
    _filter = new URLFilter() {
      public boolean accept(URL url) {
        return true;
      }

      public String toString() {
        return "All Files";
      }
    };
    _filters.add(_filter);
  }

  /** 0 chooses files, 1 directories. */
  public void setSelectionScope(int selectionScope) {
    _selectionScope = selectionScope;
  }

  public URL getSelectedURL() {
    return _selectedURL;
  }

  public void setSelectedURL(URL url) {
    _selectedURL = url;
  }

  public URLFilter[] getChooseableURLFilters() {
    return _filters.toArray(new URLFilter[_filters.size()]);
  }

  public void setURLFilter(URLFilter filter) {
    if (!_filters.contains(filter)) {
      _filters.add(filter);
    }
    _filter = filter;
  }

  /** Turns the URL the user approved into the one getSelectedURL returns. */
  protected URL canonicalizeApprovalURL(URL url) {
    return URLFileSystem.canonicalize(url);
  }

  public int showOpenDialog(Component parent, String title) {
    return showDialog(parent, title, false);
  }

  public int showSaveDialog(Component parent, String title) {
    return showDialog(parent, title, true);
  }

  private int showDialog(Component parent, String title, boolean save) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(title);
    chooser.setFileSelectionMode(_selectionScope == 1 ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
    chooser.setAcceptAllFileFilterUsed(false);
    FileFilter selected = null;
    for (final URLFilter filter : _filters) {
      FileFilter fileFilter = new FileFilter() {
        public boolean accept(File file) {
          return file.isDirectory() || filter.accept(URLFactory.newFileURL(file));
        }

        public String getDescription() {
          return filter.toString();
        }
      };
      chooser.addChoosableFileFilter(fileFilter);
      if (filter == _filter) {
        selected = fileFilter;
      }
    }
    if (selected != null) {
      chooser.setFileFilter(selected);
    }
    if (_selectedURL != null) {
      chooser.setSelectedFile(new File(URLFileSystem.getPlatformPathName(_selectedURL)));
    }
    int answer = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
    if (answer == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
      File file = chooser.getSelectedFile();
      URL url = file.isDirectory() ? URLFactory.newDirURL(file.getPath()) : URLFactory.newFileURL(file);
      _selectedURL = canonicalizeApprovalURL(url);
    }
    return answer;
  }
}
