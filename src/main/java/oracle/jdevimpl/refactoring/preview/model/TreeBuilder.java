/*
 * Builds a Swing tree of usage entries: root, then a package or directory node, then a file node,
 * then an optional method node, then a text-line leaf or a displayable node. Most children go in
 * at the position chosen by UsageNode.getInsertionPosition, so siblings stay ordered and lookups
 * can binary-search. A method-grouped leaf placed in a brand-new method node goes at index 0, and
 * a leaf with no source element is appended at the end. Every text-line leaf created is remembered
 * in _usageLeaves. After build_by_packages places all entries, the first line of each leaf is
 * colored in one batch through ParseOptimizer and the model is told each leaf changed. The
 * show-methods preference, read at the start of each build, decides whether leaves are grouped
 * under method nodes.
 */
package oracle.jdevimpl.refactoring.preview.model;

import java.net.URL;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

import oracle.ide.Context;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.javatools.parser.java.v2.model.JavaVariable;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.library.JLibrary;
import oracle.jdeveloper.library.Library;
import oracle.jdeveloper.model.JProjectLibraries;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.RefactorAddin;

public final class
  TreeBuilder
{
  private static final boolean DEBUG = false;

  //-------------------------------------------------------------------------
  public class
    FileEntry
  {
    /**
     * Identifies a file or directory as the user object of FILE and DIRECTORY nodes; UsageNode
     * labels it by its URL.
     */
    public
      FileEntry(
                Workspace workspace,
                Project   project,
                URL       url
               )
    {
      _workspace = workspace;
      _project = project;
      _url = url;
    }

    public Workspace
      getWorkspace(
                  )
    {
      return _workspace;
    }

    public Project
      getProject(
                )
    {
      return _project;
    }

    public URL
      getUrl(
            )
    {
      return _url;
    }

    /**
     * Equality depends only on the URL, so two entries for the same file from different projects
     * count as equal.
     */
    public boolean
      equals(
              Object obj
            )
    {
      boolean result;
      if (obj instanceof FileEntry)
      {
        FileEntry that = (FileEntry)obj;
        if (ModelUtil.areEqual(_url, that._url))
          result = true;
        else
          result = false;
      }
      else
        result = false;
      return result;
    }

    private Workspace _workspace;
    private Project   _project;
    private URL       _url;
  }

  //-------------------------------------------------------------------------
  public
    TreeBuilder()
  {
  }


  //-------------------------------------------------------------------------
   /**
    * Builds a tree by package and source file name.
    */
   public UsageNode
   build_by_packages(
             Context           context,
             UsageModel        model,
             DefaultTreeModel  treeModel,
             boolean           mergeJavaAndNonJava,
             boolean           mergeEntriesPerLine)
   {

    // Read before any leaf is placed, because _attemptToAddToNode consults it for every new leaf.
    _showMethods = RefactorAddin.getInstance().getPreferenceFlag(RefactorAddin.PREF_SHOW_METHODS);
     ArrayList     usageEntries = model.getUsageEntries();
     UsageNode     packagesRoot = (UsageNode)treeModel.getRoot();
     Workspace     workspace    = context.getWorkspace();

     // lastProject, lastContents and libUrlPaths cache the lookup paths of the project seen most
     // recently, so they are rebuilt only when consecutive entries switch projects.
     Project       lastProject  = null;
     ContentSet    lastContents = null;
     URLPath       libUrlPaths  = new URLPath();


     for (int i = 0;  i < usageEntries.size();  ++i)
     {
       BaseUsageEntry usageEntry = (BaseUsageEntry)usageEntries.get(i);
       Project       project    = usageEntry.getProject();
       URL           url        = usageEntry.getURL();

       // Create the package (or directory) and leaf nodes.

       FileEntry     fileEntry = new FileEntry(workspace, project, url);
       URL           directory = URLFileSystem.getParent(url);
       UsageNode     directoryNode = null;

       // Java sources are grouped by package unless merging is requested; everything else falls to
       // the directory branch below.
       if (!mergeJavaAndNonJava && Util.isJavaSource(url))
       {
         // Identity comparison: the caches are refreshed whenever this entry's project object
         // differs from the previous entry's.
         if (project != lastProject)
         {
           // The project changed.  We'll cache the new library source path
           // for the new project.

           libUrlPaths = new URLPath();
           lastContents = ProjectContent.getInstance(project).getAllContents();
           JProjectLibraries jProjectLibraries
             = JProjectLibraries.getInstance(project);

           // Cache the JDK library source path.

           Library jdk = jProjectLibraries.getJDK();
           URLPath jdkSourcePath = jdk.getSourcePath();
           libUrlPaths.add(jdkSourcePath);


           // And the source paths for the other libraries used.

           JLibrary[] libraries = jProjectLibraries.getLibraries();
           for (int j = 0;  j < libraries.length;  j++)
           {
             Library library = (Library)libraries[j];
             URLPath libSourcePath = library.getSourcePath();
             libUrlPaths.add(libSourcePath);
           }

           lastProject = project;
         }

         // Convert the source (directory) url to a relative path in order
         // to derive the package name.

         String relativePath = lastContents.toRelativePath(directory);
         // Project contents are tried first, then the JDK and library source paths; if neither
         // holds the directory, directoryNode stays null and the entry is left out of the tree.
         if (relativePath == null)
           relativePath = libUrlPaths.toRelativePath(directory);
         if (relativePath != null)
         {
           // Turns the relative path into a package name, e.g. "a/b/c/" becomes "a.b.c." and then
           // "a.b.c" once the trailing dot is removed.
           String packageName = relativePath.replace('/','.');
           if (packageName.endsWith("."))
             packageName = packageName.substring(0, packageName.length()-1);

           directoryNode
             = getOrCreateNode(treeModel,
                               packagesRoot,
                               packageName,
                               UsageNode.Type.PACKAGE);
         }
       }

       // Merged or non-Java sources are grouped by directory.

       else
       {
         FileEntry directoryEntry
           = new FileEntry(workspace, project, directory);
         directoryNode
           = getOrCreateNode(treeModel,
                             packagesRoot,
                             directoryEntry,
                             UsageNode.Type.DIRECTORY);
       }
       // Only reached with a null directoryNode when a Java source's package could not be
       // resolved.
       if (directoryNode != null)
       {
         UsageNode fileNode
           = getOrCreateNode(treeModel,directoryNode,fileEntry,UsageNode.Type.FILE);


         // Entries of this usage type are shown as displayable nodes
         // rather than as text line leaves.

         if (usageEntry.getUsageType() == BaseUsageEntry.TYPE_DISPLAYABLE)
           getOrCreateNode(treeModel,
                                  fileNode,
                                  usageEntry,
                                  UsageNode.Type.DISPLAYABLE);
         else
           getOrCreateLeafNode(treeModel,
                                      fileNode,
                                      usageEntry,
                                      mergeEntriesPerLine);
       }
     }

    // Delay parsing of lines until the tree is built since it avoid having
    // to reparse the same file over and over again.
    ParseOptimizer parseOptimizer = new ParseOptimizer();

    // Registers each leaf's first-entry range; entries merged into a leaf later are not registered
    // separately.
    for (UsageNode node: _usageLeaves) {
      UsagesLeaf usagesLeaf = (UsagesLeaf) node.getUserObject();
      URL url = usagesLeaf.getURL();
      parseOptimizer.addOffset (url, usagesLeaf.getFirstOffset(), usagesLeaf.getFirstLength());
    }

    // One parse per distinct file, instead of one per leaf.
    parseOptimizer.run();

    for (UsageNode node: _usageLeaves) {
      UsagesLeaf usagesLeaf = (UsagesLeaf) node.getUserObject();
      URL url = usagesLeaf.getURL();
      AttributedString attributedString = parseOptimizer.getAttributedString (url, usagesLeaf.getFirstOffset());
      usagesLeaf.setAttributedString (attributedString);
      // Tells the model the label data changed so views repaint the newly colored line.
      treeModel.nodeChanged(node);
    }

     return packagesRoot;
   }



  //-------------------------------------------------------------------------
  private UsageNode
    getOrCreateNode(
                    DefaultTreeModel treeModel,
                    UsageNode         rootNode,
                    Object            userObject,
                    UsageNode.Type    nodeType
                   )
  {
    // Finds an existing child by label. The binary search relies on siblings staying sorted, so a
    // child with this label, if present, sits exactly at the returned index; otherwise a new node
    // is inserted there, which keeps the order intact.
    String label = UsageNode.toString(nodeType, userObject);
    int index = rootNode.getInsertionPosition(label);
    if (index < rootNode.getChildCount())
    {
      UsageNode node = (UsageNode)rootNode.getChildAt(index);
      if (label.equals(node.toString()))
        return node;
    }
    UsageNode node = new UsageNode(userObject, nodeType);
    treeModel.insertNodeInto(node, rootNode, index);
    return node;
  }

  /**
   * Every TEXT_LINE node created by this builder, in creation order; build_by_packages uses it to
   * batch the coloring.
   */
  private ArrayList<UsageNode> _usageLeaves = new ArrayList<UsageNode>();

  /**
   * Looks for an existing leaf to take the entry, searching direct children of the file node and
   * one level down inside METHOD nodes. The search stops at the first non-null result. If none is
   * found, a new leaf is made and placed through _attemptToAddToNode.
   */
  private void
    getOrCreateLeafNode(
      DefaultTreeModel treeModel,
      UsageNode     fileNode,
      BaseUsageEntry    usageEntry,
      boolean       mergeEntriesPerLine
    )
  {
    UsageNode node = null;

    int childCount = fileNode.getChildCount();
    for (int i = 0;  node == null && i < childCount;  i++)
    {
      UsageNode nodeAt_i = (UsageNode)fileNode.getChildAt(i);

      if (nodeAt_i.getNodeType() == UsageNode.Type.METHOD)
      {
        int methodChildCount = nodeAt_i.getChildCount();
        for (int j = 0;  node == null && j < methodChildCount;  j++)
        {
          UsageNode nodeAt_j = (UsageNode)nodeAt_i.getChildAt(j);

          node = _mergeOrCreateLeafNode(treeModel, fileNode, nodeAt_j, usageEntry, mergeEntriesPerLine);
        }
      }
      else
        node = _mergeOrCreateLeafNode(treeModel, fileNode, nodeAt_i, usageEntry, mergeEntriesPerLine);

    }

    // If no node was found, then we need to create a new one.
    if (node == null)
    {
      UsagesLeaf usagesLeaf = new UsagesLeaf();
      usagesLeaf.addChange(usageEntry);

      node = new UsageNode(usagesLeaf, UsageNode.Type.TEXT_LINE);
      _attemptToAddToNode (treeModel, node, fileNode, usageEntry);
      _usageLeaves.add(node);
    }
  }


  /**
   * Returns null to let the caller keep searching, or a node to stop it. When merging per line,
   * the entry joins this leaf if it is on the same line. Otherwise, an entry whose offset is past
   * this leaf's first offset gets its own new leaf, placed from the file node rather than beside
   * this leaf. That new leaf is returned so the search ends.
   */
  private UsageNode
    _mergeOrCreateLeafNode(DefaultTreeModel treeModel,  UsageNode fileNode,
                           UsageNode leafNode, BaseUsageEntry usageEntry,
                           boolean mergeEntriesPerLine)
  {
    // Displayable nodes never coalesce with other entries.

    if (leafNode.getNodeType() == UsageNode.Type.DISPLAYABLE)
      return null;

    UsageNode node = null;

    UsagesLeaf usagesLeaf_i = (UsagesLeaf)leafNode.getUserObject();

    if( mergeEntriesPerLine )
    {
      if( usagesLeaf_i.isSameLine(usageEntry) )
      {
        usagesLeaf_i.addChange(usageEntry);
        node = leafNode;
      }
    }
    else
    {

      int firstOffset = usagesLeaf_i.getFirstOffset();
      // An offset at or before this leaf's first offset yields null and the caller tries the next
      // child; if every child yields null, the caller creates the leaf itself.
      if (usageEntry.getOffset() > firstOffset)
      {
        UsagesLeaf usagesLeaf = new UsagesLeaf();
        usagesLeaf.addChange(usageEntry);

        node = new UsageNode(usagesLeaf, UsageNode.Type.TEXT_LINE);
        _attemptToAddToNode (treeModel, node, fileNode, usageEntry);
        _usageLeaves.add(node);
      }
    }

    return node;
  }

  private void
   _addToTree
     (DefaultTreeModel aTreeModel, UsageNode aChildNode, UsageNode aParentNode)
  {
    aTreeModel.insertNodeInto
      (aChildNode, aParentNode, aParentNode.getInsertionPosition(aChildNode));
  }

  /**
   * With method grouping off, leaves go directly under the file node at their sorted position.
   */
  private void
   _attemptToAddToNode
     (DefaultTreeModel aTreeModel, UsageNode aChildNode,
      UsageNode aParentNode, BaseUsageEntry aUsageEntry)
  {
    if (_showMethods)
      _attemptToAddToMethodNode (aTreeModel, aChildNode, aParentNode, aUsageEntry);
    else
      _addToTree (aTreeModel, aChildNode, aParentNode);
  }


  private void
    _attemptToAddToMethodNode
      (DefaultTreeModel aTreeModel, UsageNode aChildNode,
       UsageNode aParentNode, BaseUsageEntry aUsageEntry)
  {
    SourceElement leafElement = null;

    if (aUsageEntry.getUserObject() instanceof SourceElement)
      leafElement = (SourceElement)aUsageEntry.getUserObject();

    // A SourceElementEntry's own source element takes priority over an element found as the user
    // object.
    if (aUsageEntry instanceof SourceElementEntry)
      leafElement = ((SourceElementEntry)aUsageEntry).getSourceElement();

    if (leafElement != null)
    {
      // Retrieve the SourceMethod object in which the sourceElement is located.
      SourceMethod sourceMethod = _findParentMethod(leafElement);

      if (sourceMethod != null)
      {
        // Create the method name representation.
        String methodName = _createMethodName(sourceMethod);

        // Attempt to find an already existing node with the calculated
        // method name as it's label.
        // If found exit the loop and add our current node as a child of that method node
        // otherwise create a new method node with the calculated method name as label
        // and add our current node as a child of that method node.
        boolean bAdded = false;
        UsageNode possibleMethodNode = null;
        for (int i = 0; i < aParentNode.getChildCount(); i++)
        {
          possibleMethodNode = (UsageNode)aParentNode.getChildAt(i);

          if (possibleMethodNode.getNodeType() == UsageNode.Type.METHOD &&
              possibleMethodNode.toString().equals (methodName))
          {
            _addToTree (aTreeModel, aChildNode, possibleMethodNode);
            bAdded = true;
            break;
          }
        }

        // A new method node goes in at its sorted spot; the leaf is its only child, so index 0 is
        // correct.
        if (!bAdded)
        {
          UsageNode newMethodNode = new UsageNode (methodName, UsageNode.Type.METHOD);
          _addToTree (aTreeModel, newMethodNode, aParentNode);
          aTreeModel.insertNodeInto (aChildNode, newMethodNode, 0);
        }
      }
      else
        _addToTree (aTreeModel, aChildNode, aParentNode);
    }
    else
      aTreeModel.insertNodeInto
              (aChildNode, aParentNode, aParentNode.getChildCount());
  }

  /**
   * Builds the label used to match method nodes, e.g. a constructor of class C taking an int and a
   * String gives "C(int, String)". Two overloads with the same simplified parameter type names get
   * the same label and share one node.
   */
  private String
    _createMethodName
      (SourceMethod aSourceMethod)
  {
    StringBuffer returnedString = new StringBuffer (128);

    returnedString.append (aSourceMethod.isConstructor() ?
                           aSourceMethod.getOwningClass().getName() :
                           aSourceMethod.getName());
    returnedString.append ("(");
    Collection parameters = aSourceMethod.getParameters();
    Iterator   iterator   = parameters.iterator();
    while (iterator.hasNext())
    {
      JavaVariable param = (JavaVariable)iterator.next();
      returnedString.append (param.getUnresolvedType().getSimplifiedName());
      if (iterator.hasNext())
        returnedString.append (", ");
    }
    returnedString.append (")");

    return returnedString.toString();
  }

  private SourceMethod
    _findParentMethod
      (SourceElement aSourceElement)
  {
    // Returns the first SourceMethod parent or null if there is none.
    SourceElement element = aSourceElement.getParent();

    while (element != null && !(element instanceof SourceMethod))
      element = element.getParent();

    return (SourceMethod)element;
  }

  private boolean _showMethods;
}
