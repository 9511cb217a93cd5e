/*
 * A Swing tree node that carries a Type along with its user object; the Type decides how the label
 * is made and how nodes are ordered. Nodes compare first by the order of the Type constants. Text
 * lines of the same type then compare by first offset, and other nodes by label ignoring case.
 * getInsertionPosition binary-searches the children by that ordering or by label, and tree
 * builders use it to keep siblings sorted. Change notifications and hit counts are both passed
 * down the subtree recursively.
 */
package oracle.jdevimpl.refactoring.preview.model;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import oracle.ide.model.Displayable;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.StringComparator;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;

public class UsageNode
  extends DefaultMutableTreeNode
  implements Comparable
{

  private Type _nodeType;

  /**
   * Declaration order matters: compareTo ranks nodes of different types by it, e.g. PACKAGE before
   * FILE before TEXT_LINE.
   */
  public enum Type {
    OTHER,
    PACKAGE,
    DIRECTORY,
    FILE,
    TEXT_LINE,
    METHOD,
    DISPLAYABLE  // The user object is a displayable.
  }

  //-------------------------------------------------------------------------
  public UsageNode()
  {
    this(null, Type.OTHER);
  }

  //-------------------------------------------------------------------------
  public UsageNode(Object userObject, Type nodeType)
  {
    super(userObject);
    _nodeType = nodeType;
  }


  //-------------------------------------------------------------------------
  public Type
    getNodeType()
  {
    return _nodeType;
  }


  //-------------------------------------------------------------------------
  public UsageNode
    getUsageNodeAt(int index)
  {
    return (UsageNode)super.getChildAt(index);
  }

  //-------------------------------------------------------------------------
  public void
    whenUsageEntryChanged(BaseUsageEntry usageEntry, PropertyChangeEvent event)
  {

    // Only text-line leaves react themselves; every node still forwards the event to all its
    // children.
    if (this.getNodeType() == UsageNode.Type.TEXT_LINE)
    {
      UsagesLeaf usagesLeaf = (UsagesLeaf)this.getUserObject();
      usagesLeaf.whenUsageEntryChanged(usageEntry, event);
    }

    int childCount = getChildCount();
    for (int i = 0; i < childCount; ++i)
    {
      UsageNode usageNode = this.getUsageNodeAt(i);
      usageNode.whenUsageEntryChanged(usageEntry, event);
    }
  }

  //-------------------------------------------------------------------------
  public String
    toString()
  {
    Type   nodeType   = getNodeType();
    Object userObject = getUserObject();

    return toString(nodeType, userObject);
  }

  //-------------------------------------------------------------------------
  public static String
    toString(
            Type   nodeType,
            Object userObject
           )
  {
    String ret;
    switch (nodeType)
    {
      case TEXT_LINE:
        UsagesLeaf usagesLeaf = (UsagesLeaf)userObject;
        TextNode   textNode   = usagesLeaf.getTextNode();
        String     longLabel  = textNode.getLongLabel();

        if (usagesLeaf.areAllValid())
        {
          try
          {
            int     offset     = usagesLeaf.getFirstOffset();
            TextBuffer textBuffer = textNode.acquireTextBuffer();
            LineMap    lineMap    = textBuffer.getLineMap();
            int     line       = lineMap.getLineFromOffset(offset);
            ret = longLabel + ":" + (line+1);
          }
          finally
          {
            // Pairs with the acquire above so the buffer is released even if the line lookup
            // throws.
            textNode.releaseTextBuffer();
          }
        }
        else
          ret = null;
        break;
      case FILE:
        TreeBuilder.FileEntry fileEntry = (TreeBuilder.FileEntry)userObject;
        URL       url       = fileEntry.getUrl();
        ret = URLFileSystem.getPlatformPathName(url);
        break;
      case PACKAGE:
        ret = (String)userObject;
        break;
      case DIRECTORY:
        fileEntry = (TreeBuilder.FileEntry)userObject;
        url = fileEntry.getUrl();
        ret = URLFileSystem.getPlatformPathName(url);
        break;
      case METHOD:
        ret = (String)userObject;
        break;
      case DISPLAYABLE:
        ret = ((Displayable)userObject).getShortLabel();
        break;
      default:
        ret = "_";
    }

    return ret;
  }

  //-------------------------------------------------------------------------
  public void
    insert(MutableTreeNode newChild, int childIndex)
  {
    super.insert(newChild, childIndex);
  }

  //-------------------------------------------------------------------------
  public int
    getInsertionPosition(UsageNode child)
  {
    // A null comparator makes the search use UsageNode.compareTo, i.e. type order, then offset or
    // label.
    return getInsertionPosition(child, null);
  }

  //-------------------------------------------------------------------------
  public int
    getInsertionPosition(
                        String label
                       )
  {
    return getInsertionPosition(label, new StringComparator());
  }

  //-------------------------------------------------------------------------
  public int
    getInsertionPosition(
                        Comparable comparable,
                        Comparator comparator
                       )
  {
    // Binary search over the range [top, bottom) of the children. An empty range returns top as
    // the insertion point, and an exact match returns that child's index.
    int top    = 0;
    int bottom = getChildCount();
    while (true)
    {
      int spread = top - bottom;
      switch (spread)
      {
        case 0:
          return top;
        case 1:
        {
          UsageNode topNode = (UsageNode)children.get(top);
          int compare = comparator == null ? comparable.compareTo(topNode)
                  : comparator.compare(comparable, topNode);
          return compare <= 0 ? top : bottom;
        }
        default:
        {
          // E.g. with 4 children the first probe is index 2; a smaller key narrows to [0, 2), a
          // larger one to [3, 4).
          int middle = (top + bottom) >> 1;
          UsageNode middleNode = (UsageNode)children.get(middle);
          int compare =
                  comparator == null ? comparable.compareTo(middleNode)
                          : comparator.compare(comparable, middleNode);
          if (compare == 0)
            return middle;
          if (compare < 0)
            bottom = middle;
          else
            top = middle + 1;
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  public int
    compareTo(
             Object o
            )
  {
    UsageNode that = (UsageNode)o;

    Type thisNodeType = this.getNodeType();
    Type thatNodeType = that.getNodeType();

    int ret;
    if (thisNodeType == thatNodeType)
    {
      switch (thisNodeType)
      {
        case TEXT_LINE:
          UsagesLeaf thisLeaf   = (UsagesLeaf)getUserObject();
          UsagesLeaf thatLeaf   = (UsagesLeaf)that.getUserObject();
          int        thisOffset = thisLeaf.getFirstOffset();
          int        thatOffset = thatLeaf.getFirstOffset();
          // Text lines sort by where their first entry starts in the file, not by their labels.
          ret = thisOffset - thatOffset;
          break;
        default:
          String thisString = this.toString();
          String thatString = that.toString();
          ret = thisString.compareToIgnoreCase(thatString);
          break;
      }
    }
    else
      ret = thisNodeType.compareTo(thatNodeType);

    return ret;
  }


  //-------------------------------------------------------------------------
  /**
   * Counts the usage entries in this subtree.
   */
  public int getHitCount()
  {
    int ret = 0;

    // A text line counts every entry merged into it; a displayable counts one; other nodes sum
    // their children, and a childless one counts zero.
    if (_nodeType == Type.TEXT_LINE)
    {
      UsagesLeaf usagesLeaf = (UsagesLeaf)getUserObject();
      ret = usagesLeaf.getEntryCount();
    }
    else if (_nodeType == Type.DISPLAYABLE)
      ret = 1;  // Displayables only have one entry.
    else if (children != null)
      for (int i = 0; i < children.size(); ++i)
      {
        UsageNode childNode = (UsageNode)children.elementAt(i);
        ret += childNode.getHitCount();
      }

    return ret;
  }
}
