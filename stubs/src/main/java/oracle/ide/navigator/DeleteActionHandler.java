/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.navigator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.help.HelpSystem;
import oracle.ide.model.Element;
import oracle.ide.model.Node;

/**
 * Deletes the selected nodes after the user confirms in a dialog. Subclasses can add a details
 * component and a status line, and change how each node is deleted through a DeleteStrategy.
 */
public class DeleteActionHandler<T extends Node> {
  private final Context _context;
  private final DeleteStrategy<T> _defaultDeleteStrategy = new DeleteStrategy<T>() {
    public boolean delete(T node) {
      try {
        node.delete();
        return true;
      } catch (IOException e) {
        addToNondeleted(node.getURL());
        return false;
      }
    }
  };
  private DeleteStrategy<T> _deleteStrategy = _defaultDeleteStrategy;
  private final JLabel _status = new JLabel();
  private final JButton _detailsButton = new JButton();

  public DeleteActionHandler(Context context) {
    _context = context;
  }

  public Context getContext() {
    return _context;
  }

  /** The selected nodes, or the context's node when no node is selected. */
  public Collection<T> getNodes() {
    List<T> nodes = new ArrayList<T>();
    Element[] selection = _context.getSelection();
    if (selection != null) {
      for (Element element : selection) {
        if (element instanceof Node) {
          nodes.add((T)element);
        }
      }
    }
    if (nodes.isEmpty() && _context.getNode() != null) {
      nodes.add((T)_context.getNode());
    }
    return nodes;
  }

  public DeleteStrategy<T> getDeleteStrategy() {
    return _deleteStrategy;
  }

  public void setDeleteStrategy(DeleteStrategy<T> deleteStrategy) {
    _deleteStrategy = deleteStrategy;
  }

  /** Deletes the node's file and takes the node out of the projects. */
  public DeleteStrategy<T> getDefaultDeleteStrategy() {
    return _defaultDeleteStrategy;
  }

  /** Shown under the header when the user asks for details; null for none. */
  protected Component createDeleteDetailsComponent() {
    return null;
  }

  protected DetailsTextConfig getDetailsTextConfig() {
    int count = getNodes().size();
    return new DetailsTextConfigBuilder().title("Confirm Delete")
      .header(count == 1 ? "Delete " + getNodes().iterator().next().getShortLabel() + "?"
                         : "Delete " + count + " items?")
      .showDetails("Show Usages").hideDetails("Hide Usages").build();
  }

  /** Called just before the dialog shows. */
  protected void preLaunchDialog() {
  }

  /** Whether the details button can be used. */
  protected void deleteDetailsAvailable(boolean available) {
    _detailsButton.setEnabled(available);
  }

  /** The status line of the dialog. */
  protected void setStatus(String text, Icon icon) {
    _status.setText(text);
    _status.setIcon(icon);
  }

  /**
   * Asks the user, then deletes every node through the delete strategy. Returns false when the
   * user cancels or a node could not be deleted.
   */
  public boolean handleDelete() {
    final DetailsTextConfig config = getDetailsTextConfig();
    JPanel text = new JPanel(new GridLayout(0, 1));
    text.add(new JLabel(config.getHeader()));
    if (config.getDescription() != null) {
      text.add(new JLabel(config.getDescription()));
    }
    text.add(_status);
    final JPanel panel = new JPanel(new BorderLayout(4, 4));
    panel.add(text, BorderLayout.NORTH);
    final Component details = createDeleteDetailsComponent();
    if (details != null) {
      _detailsButton.setText(config.getShowDetails());
      _detailsButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          boolean show = details.getParent() == null;
          if (show) {
            panel.add(details, BorderLayout.CENTER);
          } else {
            panel.remove(details);
          }
          _detailsButton.setText(show ? config.getHideDetails() : config.getShowDetails());
          Window window = SwingUtilities.getWindowAncestor(panel);
          if (window != null) {
            window.pack();
          }
        }
      });
      JPanel buttons = new JPanel(new BorderLayout());
      buttons.add(_detailsButton, BorderLayout.WEST);
      panel.add(buttons, BorderLayout.SOUTH);
    }
    JEWTDialog dialog = new JEWTDialog(Ide.getMainWindow(), config.getTitle(), 3);
    dialog.setContent(panel);
    HelpSystem.getHelpSystem().registerTopic(panel, config.getHelpTopicId());
    preLaunchDialog();
    if (!dialog.runDialog()) {
      return false;
    }
    boolean deleted = true;
    for (T node : getNodes()) {
      if (!getDeleteStrategy().delete(node)) {
        deleted = false;
      }
    }
    return deleted;
  }

  /** How one node is deleted. */
  public abstract static class DeleteStrategy<N extends Node> {
    private final List<URL> _nondeleted = new ArrayList<URL>();

    public abstract boolean delete(N node);

    /** Records a file that could not be deleted. */
    public void addToNondeleted(URL url) {
      _nondeleted.add(url);
    }
  }

  /** The texts of the delete dialog. */
  public static final class DetailsTextConfig {
    private final String _title;
    private final String _header;
    private final String _description;
    private final String _showDetails;
    private final String _hideDetails;
    private final String _helpTopicId;

    DetailsTextConfig(String title, String header, String description, String showDetails,
                      String hideDetails, String helpTopicId) {
      _title = title;
      _header = header;
      _description = description;
      _showDetails = showDetails;
      _hideDetails = hideDetails;
      _helpTopicId = helpTopicId;
    }

    public String getTitle() {
      return _title;
    }

    public String getHeader() {
      return _header;
    }

    public String getDescription() {
      return _description;
    }

    public String getShowDetails() {
      return _showDetails;
    }

    public String getHideDetails() {
      return _hideDetails;
    }

    public String getHelpTopicId() {
      return _helpTopicId;
    }
  }

  public static final class DetailsTextConfigBuilder {
    private String _title;
    private String _header;
    private String _description;
    private String _showDetails;
    private String _hideDetails;
    private String _helpTopicId;

    public DetailsTextConfigBuilder title(String title) {
      _title = title;
      return this;
    }

    public DetailsTextConfigBuilder header(String header) {
      _header = header;
      return this;
    }

    public DetailsTextConfigBuilder description(String description) {
      _description = description;
      return this;
    }

    public DetailsTextConfigBuilder showDetails(String showDetails) {
      _showDetails = showDetails;
      return this;
    }

    public DetailsTextConfigBuilder hideDetails(String hideDetails) {
      _hideDetails = hideDetails;
      return this;
    }

    public DetailsTextConfigBuilder helpTopicId(String helpTopicId) {
      _helpTopicId = helpTopicId;
      return this;
    }

    public DetailsTextConfig build() {
      return new DetailsTextConfig(_title, _header, _description, _showDetails, _hideDetails,
                                   _helpTopicId);
    }
  }
}
