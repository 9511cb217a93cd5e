/*
 * Renders the cells of a usage tree, choosing the label text and icon from each UsageNode's type.
 * Text lines show the leaf's attributed string with no icon. Files and directories show a name or
 * path built from their URL. Packages, methods and displayables get a fixed or supplied icon
 * through a shared helper, which sets the icon only after the superclass has prepared the
 * component. The last value rendered is kept so that getToolTipText can describe that node.
 */
package oracle.jdevimpl.refactoring.preview;

import java.awt.Component;
import java.net.URL;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;

import oracle.ide.model.Displayable;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.icons.OracleIcons;
import oracle.jdeveloper.sourcecolors.CodeTreeCellRenderer;
import oracle.jdevimpl.refactoring.preview.model.TreeBuilder;
import oracle.jdevimpl.refactoring.preview.model.UsageNode;
import oracle.jdevimpl.refactoring.preview.model.UsagesLeaf;

/**
 * The UsageCellRenderer class is used to manage the appearance of the
 * cells that are used to display individual UsageNodes.  Most of the
 * work is done in the superclass.  We need to add the support for the
 * icons that are dynamically determined for file items.
 */
public class UsageCellRenderer extends CodeTreeCellRenderer
{
  // Nesting level counter; decremented on each exit of the render methods.
  private static int _level = 0;
  // Retain the value form the last call.
  private Object _value;
  
  public UsageCellRenderer()
  {
    super();
  }

  /**
   * The UsageNode type picks how the cell is filled, and the superclass always does the base
   * rendering. A value that is not a UsageNode, or a type with no case below, falls through to
   * plain superclass rendering of the value as given.
   */
  public Component getTreeCellRendererComponent(JTree tree,
                                                Object value,
                                                boolean sel,
                                                boolean expanded,
                                                boolean leaf,
                                                int row,
                                                boolean hasFocus)
  {
    // If this is a UsageNode, render it according to its node type.
    try
    {
      // The original node is kept before value is replaced by a string below. This lets the
      // tooltip describe the node rather than the substituted label text.
      _value = value;
      if (value instanceof UsageNode)
      {
        UsageNode usageNode = (UsageNode)value;
        final UsageNode.Type nodeType = usageNode.getNodeType();
        switch(nodeType)
        {
          // For a text line the user object is cast to UsagesLeaf, so a text-line node must carry
          // one.
          case TEXT_LINE:
          {
            UsagesLeaf usagesLeaf = (UsagesLeaf)usageNode.getUserObject();
            value = usagesLeaf.getAttributedString();
            setIcon(null);
            return super.getTreeCellRendererComponent(tree,
                                                      value,
                                                      sel,
                                                      expanded,
                                                      leaf,
                                                      row,
                                                      hasFocus);
          }
          // Only the last path segment is shown, so a URL ending in Foo.java is labelled Foo.java.
          case FILE:
          {
            TreeBuilder.FileEntry fileEntry =
              (TreeBuilder.FileEntry)usageNode.getUserObject();
            URL url = fileEntry.getUrl();
            String fileString = URLFileSystem.getFileName(url);
            value = fileString;
            // Render the file name.
            Component treeCellRendererComponent =
              super.getTreeCellRendererComponent(tree, value, sel,
                                                 expanded, leaf, row,
                                                 hasFocus);
            try
            {
              // The IDE node for the URL supplies the file-type icon and is set after the
              // superclass call so it takes effect. If lookup throws, the trace is printed and the
              // component is still returned without this icon.
              Node node = NodeFactory.findOrCreate(url);

              if (node != null)
              {
                Icon icon = node.getIcon();
                setIcon(icon);
                AccessibleContext ac = this.getAccessibleContext();
                if (ac != null)
                  ac.setAccessibleName(fileString);
              }
            }
            catch (IllegalAccessException e)
            {
              e.printStackTrace();
            }
            catch (InstantiationException e)
            {
              e.printStackTrace();
            }
            return treeCellRendererComponent;
          }
          case PACKAGE:
          {
            return getMyCellRenderer(tree, value, sel, expanded, leaf, row, hasFocus,
                                     OracleIcons.getIcon("package.png"));
          }
          case METHOD:
          {
            return getMyCellRenderer(tree, value, sel, expanded, leaf, row, hasFocus,
                                     OracleIcons.getIcon("method.png"));
          }
          // Unlike files, directories show the full platform-specific path rather than only the
          // last name.
          case DIRECTORY:
          {
            TreeBuilder.FileEntry fileEntry =
              (TreeBuilder.FileEntry)usageNode.getUserObject();
            URL url = fileEntry.getUrl();
            String fileString = URLFileSystem.getPlatformPathName(url);
            return getMyCellRenderer(tree, fileString, sel, expanded, leaf, row, hasFocus,
                                     OracleIcons.getIcon("folder.png"));
          }
          // The icon comes from the Displayable user object, while the label is still rendered
          // from the node value itself.
          case DISPLAYABLE:
          {
            Displayable displayable = (Displayable)usageNode.getUserObject();
            return getMyCellRenderer(tree, value, sel, expanded, leaf, row, hasFocus,
                                     displayable.getIcon());
          }
        }
      }

      return super.getTreeCellRendererComponent(tree, value, sel,
                                                expanded, leaf, row,
                                                hasFocus);
    } finally
            {
              _level--;
            }
  }

  /**
   * The superclass is called first, and the icon and accessible name are set afterwards so they
   * apply to the returned component. The accessible name is copied from the label text only when
   * the component is a JLabel.
   */
  private Component getMyCellRenderer(JTree tree,
                                        Object value,
                                        boolean sel,
                                        boolean expanded,
                                        boolean leaf,
                                        int row,
                                        boolean hasFocus,
                                        Icon icon)
  {
    try
    {
      Component treeCellRendererComponent =
        super.getTreeCellRendererComponent(tree, value, sel,
                                           expanded, leaf, row,
                                           hasFocus);
      setIcon(icon);
      AccessibleContext ac = this.getAccessibleContext();
      if (ac != null && treeCellRendererComponent instanceof JLabel)
        ac.setAccessibleName(((JLabel)treeCellRendererComponent).getText());
      return treeCellRendererComponent;
    } finally
            {
              _level--;
            }
  }
  /**
   * Return the toolTip for the tree node
   */
  public String getToolTipText()
  {
    // JTree asks the renderer for a tooltip after rendering the cell under the mouse, so _value is
    // normally that cell's node. A null result, for a value that is not a UsageNode, means no
    // tooltip is shown.
    String ret = null;
    if( _value instanceof UsageNode)
    {
      UsageNode usageNode = (UsageNode)_value;
      ret = usageNode.toString();
    }
    return ret;
  }
}
