package oracle.jdevimpl.refactoring.preview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.help.HelpInfo;
import oracle.ide.util.ResourceUtils;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.preview.model.UsageNode;
import oracle.jdevimpl.refactoring.preview.model.UsagesLeaf;

/**
 * The PreviewLogPage displays the contents of a preview usages model
 * in a log page with selections that allow items to
 * be included or excluded.
 */
public class PreviewLogPage extends UsagesLogPage implements Controller, 
                                                             ActionListener
{

  public Icon getTabIcon()
  {
    return RefactoringArb.getIcon(27);
  }
  
  /**
   * Override the getHelpInfo to return a customized help Id
   */
  public HelpInfo getHelpInfo()
  {
    return new HelpInfo("f1_jrf_preview_log_html");
  }


  /**
   * Always opens a new page and never reuses one. Returns the result of showPage.
   */
  public static boolean showUsages(UsageSource usageSource)
  {
    PreviewLogPage previewDockable = new PreviewLogPage();
    previewDockable.setUsageSource(usageSource);
    return previewDockable.showPage();
  }

  /** 
   * Called when the user runs the refactoring.  The page is closed
   * if the refactoring succeeds.
   */
  protected void whenDoit()
  {
    UsageSource usageSource = getUsageSource();
    // The page closes only when doRefactoring reports success. Otherwise it stays open with its
    // current selections.
    if (usageSource.doRefactoring())
      closePage();
  }

  /**
   * Handles the refactoring command; other commands are passed
   * to the superclass.
   */
  public boolean handleEvent( IdeAction action, Context context )
  {
    int commandId = action.getCommandId();
    if (commandId == DO_REFACTORING_CMD_ID)
      whenDoit();
    else
      return super.handleEvent(action, context);
    return true;
  }

  /**
   * Update the actions to enable/disable them.
   */
  public boolean update(IdeAction action, Context context)
  {
    int commandId = action.getCommandId();
    // The refactoring action is claimed here without changing its enabled state.
    if (commandId == DO_REFACTORING_CMD_ID)
      return true;
    else
      return super.update(action, context);
  }

  /**
   * Called when the user selects a state to apply to selected tree items
   */
  public void actionPerformed(ActionEvent e)
  {
    // Items are matched by their displayed text against the resource strings with mnemonics
    // stripped. Any other source or text is ignored.
    Object source = e.getSource();
    if (source instanceof JMenuItem)
    {
      JMenuItem menuItem = (JMenuItem )source;
      String menuText = menuItem.getText();
      String includeWhenNoStatusText =
        StringUtils.stripMnemonic(RefactoringArb.getString(35));
      String excludeText =
        StringUtils.stripMnemonic(RefactoringArb.getString(37));
      if (includeWhenNoStatusText.equals(menuText))
        setIncludedState(true);
      else if (excludeText.equals(menuText))
        setIncludedState(false);
    }
  }

  /**
    * Process the request to set the include/exclude state.
    * 
    * @param state - to set the check box to
    */
  protected final void setIncludedState(boolean state)
  {
    // Get the UsageNode instances for each of the selected leaf nodes.
    ArrayList selectedLeafNodes = getSelectedLeafNodes();

    // Set the included state on the UsagesLeaf of each node.
    for (int i = 0; i < selectedLeafNodes.size(); i++)
    {
      // This covers every leaf under the selection, not only the selected rows themselves.
      UsageNode usageNode = (UsageNode)selectedLeafNodes.get(i);
      Object userObject = usageNode.getUserObject();
      if (userObject instanceof UsagesLeaf)
      {
        UsagesLeaf usagesLeaf = (UsagesLeaf)userObject;
        usagesLeaf.setIncludedStates(state);
      }
    }

    // Repaint the tree now that the list of excluded nodes has changed.
    JTree tree = getTree();
    // The tree is repainted because the check state is drawn from each UsagesLeaf, and no tree
    // model event is fired.
    tree.repaint();
  }

  /**
   * Create the toolbar for the specialized preview panel.
   */
  protected Toolbar createToolbar()
  {
    Toolbar toolbar = new Toolbar();
    addRefreshButton(toolbar);
    addRunButton(toolbar);
    addShowMatchButton(toolbar);
    return toolbar;
  }

  /**
   * The menuWillShow gets the menu that is going to be shown before 
   * it is shown.  We use this to add include and exclude
   * menu items for the selected items.
   */
  public void menuWillShow( ContextMenu contextMenu  )
  {
    // Get a list of the currently selected leaf items.
    ArrayList affectedLeafNodes = getSelectedLeafNodes();
    boolean areAllValid = true;
    boolean hasPreviewNodes = false;
    boolean hasIncludedNodes = false;
    boolean hasExcludedNodes = false;
    // The loop stops at the first invalid leaf. Flags already set by leaves seen earlier still
    // decide which items are added.
    for (int i = 0; i < affectedLeafNodes.size() && areAllValid; i++)
    {
      UsageNode usageNode = (UsageNode)affectedLeafNodes.get(i);
      Object userObject = usageNode.getUserObject();
      if (userObject instanceof UsagesLeaf)
      {
        UsagesLeaf usagesLeaf = (UsagesLeaf)userObject;
        hasPreviewNodes = true;
        boolean isNodeValid = usagesLeaf.areAllValid();
        if (isNodeValid)
        {
          boolean hasIncludedChanges = usagesLeaf.hasIncludedChanges();
          if (hasIncludedChanges)
            hasIncludedNodes = true;
          boolean hasExcludedChanges = usagesLeaf.hasExcludedChanges();
          if (hasExcludedChanges)
            hasExcludedNodes = true;
        }
        else
        {
          areAllValid = false;
        }
      }
    }

    // If preview items were selected, add options to include or exclude
    if (hasPreviewNodes)
    {
      // Both items can appear when the selection mixes excluded and included changes.
      if (hasExcludedNodes)
      {
        // Add an item to change the state form excluded to included.
        JMenuItem includeMenuItem = new JMenuItem(RefactoringArb.getIcon(36));
        ResourceUtils.resButton(includeMenuItem, RefactoringArb.getString(35));
        includeMenuItem.addActionListener(this);
        contextMenu.add(includeMenuItem);
      }

      if (hasIncludedNodes)
      {
        // Add an item to change the state form included to excluded.
        JMenuItem excludeMenuItem = new JMenuItem(RefactoringArb.getIcon(38));
        ResourceUtils.resButton(excludeMenuItem, RefactoringArb.getString(37));
        excludeMenuItem.addActionListener(this);
        contextMenu.add(excludeMenuItem);
      }
    }

    // If the menu has some items on it, add the separator to break it
    // up a bit better.
    if (contextMenu.getMenuCount() != 0)
      contextMenu.add(new JSeparator());
    // The separator is added only when the menu already has items, and it goes before the
    // superclass's own items.
    super.menuWillShow(contextMenu);
  }

  /**
   * This method walks the selected subtrees and returns a list of their
   * leaf nodes.
   */
  private ArrayList getSelectedLeafNodes()
  {
    // Never null, and empty when nothing is selected. The walk is breadth-first, so a leaf
    // selected both directly and through an ancestor is listed twice.
    ArrayList affectedLeafNodes = new ArrayList();
    JTree tree = getTree();
    TreePath[] selectionPaths = tree.getSelectionPaths();
    if (selectionPaths != null)
    {
      // Build up a list of all selected objects.  We then go through
      // and add each leaf encountered to the list of nodes that are
      // leaves.
      LinkedList selectedNodes = new LinkedList();
      for (int i = 0; i < selectionPaths.length; i++)
      {
        TreePath selectionPath = selectionPaths[i];
        UsageNode usageNode = (UsageNode)selectionPath.getLastPathComponent();
        selectedNodes.add(usageNode);
      }

      while (!selectedNodes.isEmpty())
      {
        UsageNode usageNode = (UsageNode)selectedNodes.removeFirst();
        int childCount = usageNode.getChildCount();
        // A selected node with no children counts as a leaf itself, even if it is a file or
        // package node.
        if (childCount == 0)
        {
          affectedLeafNodes.add(usageNode);
        }
        else
        {
          for (int i = 0; i < childCount; i++)
          {
            TreeNode childAt = usageNode.getChildAt(i);
            selectedNodes.add(childAt);
          }
        }
      }
    }

    return affectedLeafNodes;
  }
}
