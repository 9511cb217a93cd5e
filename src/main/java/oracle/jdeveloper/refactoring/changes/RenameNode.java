/*
 * Moves a node's file from one URL to another as an undoable refactoring step; undo runs the same
 * routine as doit with the URLs swapped. The nested helper finds each project, in any workspace,
 * that contains the node and lets each one veto the rename. It then saves or moves the file while
 * cache use is held for all of those projects, sends rename notices and marks the projects dirty.
 * It also deletes a leftover file at the old URL and reports file-system failures in error
 * dialogs.
 */
package oracle.jdeveloper.refactoring.changes;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.cmd.RenameMessage;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.UpdateMessage;
import oracle.ide.model.Workspace;
import oracle.ide.model.Workspaces;
import oracle.ide.net.URLFileSystem;
import oracle.ide.resource.IdeArb;
import oracle.jdeveloper.java.CacheSupport;
import oracle.jdeveloper.java.JavaManager;

public class RenameNode extends RefactoringChange
{
    /**
     * The same node instance is moved both ways: doit leaves it at urlAfter and undo moves it back
     * to urlBefore.
     */
    public RenameNode( Node node, URL urlBefore, URL urlAfter)
    {
        super(node);
        _urlBefore = urlBefore;
        _urlAfter = urlAfter;
    }

    // renames node but does NOT remove package name
    @Override
    public boolean doit() throws Exception
    {
        Node node = getNode();
        return CopyOfRenameCommand.rename( node, _urlBefore, _urlAfter);
    }

    @Override
    public boolean undo() throws Exception
    {
        Node node = getNode();
        return CopyOfRenameCommand.rename( node, _urlAfter, _urlBefore);
    }

    /**
     * Against a TextChange, it negates that class's result so both sides agree on the order.
     * Against any other kind, it orders as RefactoringChange does: by change priority, then hash.
     */
    public int compareTo( Object o)
    {
        // Example: against a TextChange, TextChange.compareTo returns (2 - 3) << 28 = 0xF0000000.
        // Negating that gives 0x10000000, which is positive, so the rename sorts after the text
        // change whichever side starts the comparison.
        int ret;
        if (o instanceof TextChange)
        {
            TextChange otherRefChange = (TextChange)o;
            ret = -otherRefChange.compareTo( this);
        }
        else
        {
            ret = super.compareTo( o);
        }
        return ret;
    }

    /**
     * Holds the whole rename sequence and uses no instance state, so doit and undo differ only in
     * the order of the URL arguments.
     */
    static class CopyOfRenameCommand
    {
        public static boolean rename( Node node, URL urlBefore,
                                      URL urlAfter)
        {
            boolean ret = false;
    
            // When no project holds the node the array is empty; canRename then passes and every
            // notification loop is skipped, leaving only the file move.
            Context[] contexts = getOwners( node);
            
            if (canRename( contexts, node))
            {
                if (doSaveAs( contexts, node, urlBefore, urlAfter))
                {
                    // Runs only after a successful save. If a plain file still sits at the old URL
                    // and the two URLs differ, that file is deleted. A failed delete only shows an
                    // error dialog; the rename still counts as done.
                    if (URLFileSystem.exists( urlBefore) &&
                        !URLFileSystem.isDirectory( urlBefore))
                    {
                        if (!URLFileSystem.equals( urlBefore, urlAfter))
                        {
                            if (!URLFileSystem.delete( urlBefore))
                            {
                                String msg =
                                        IdeArb.format( 246,
                                                       URLFileSystem.getPlatformPathName( urlBefore),
                                                       URLFileSystem.getPlatformPathName( urlAfter));
                                      JOptionPane.showMessageDialog( Ide.getMainWindow(), msg,
                                                                     IdeArb.getString( 241), JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                    // Here true means the save or move itself succeeded.
                    ret = true;
                }
            }
            return ret;
        }
    
        private static boolean canRename( Context[] contexts, Node node)
        {
            boolean ret = true;
            // Any exception from the per-project notice counts as a veto. The loop stops at the
            // first one, so the remaining projects are not asked.
            for (int i = 0; i < contexts.length; i++)
            {
                Context context = contexts[i];
                Project project = context.getProject();
                try
                {
                    UpdateMessage.fireCanRenameChild( project, node);
                }
                catch (Exception ex)
                {
                    ret = false;
                    break;
                }
            }
            return ret;
        }
        
        private static boolean saveNode( Node node, URL urlBefore,
                                         URL urlAfter)
        {
            boolean result;
            // With no file at the old URL there is nothing to move, so the node is written out
            // under the new URL instead.
            if (!URLFileSystem.exists( urlBefore))
            {
                result = saveNodeUnderNewUrl( node, urlBefore, urlAfter);
                return result;
            }
    
            // An existing file at the target is deleted first so the move does not collide with
            // it; this step is skipped when both URLs name the same file. A failed delete aborts
            // with a dialog and returns false.
            if (URLFileSystem.exists( urlAfter))
            {
                if (!URLFileSystem.equals (urlBefore, urlAfter))
                {
                    if (!URLFileSystem.delete( urlAfter))
                    {
                        String msg =
                                IdeArb.format( 253,
                                               URLFileSystem.getPlatformPathName( urlAfter));
                              JOptionPane.showMessageDialog( Ide.getMainWindow(), msg,
                                                             IdeArb.getString( 241), JOptionPane.ERROR_MESSAGE);
                        result = false;
                        return result;
                    }
                }
            }
        
            // The node's URL is changed only after the file move succeeds, so on failure the node
            // keeps its old URL.
            if (!URLFileSystem.renameTo( urlBefore, urlAfter))
            {
                String msg =
                        IdeArb.format( 254,
                                       URLFileSystem.getPlatformPathName( urlBefore),
                                       URLFileSystem.getPlatformPathName( urlAfter));
                      JOptionPane.showMessageDialog( Ide.getMainWindow(), msg,
                                                     IdeArb.getString( 241), JOptionPane.ERROR_MESSAGE);
    
                result = false;
                return result;
            }
    
            node.setURL(urlAfter);
            result = true;
            return result;
        }
    
        private static boolean saveAsNewNode( Context[] contexts,
                                              Node node, URL urlBefore,
                                              URL urlAfter)
        {
            boolean result;
            
            // One cache support per owning project, indexed like contexts, so each begin call here
            // is matched by the end call at the same index in the second loop.
            CacheSupport[] cacheSupports = new CacheSupport[contexts.length];
            for (int i = 0; i < contexts.length; i++)
            {
                Context context = contexts[i];
                Project project = context.getProject();
                JavaManager javaManager =
                                          JavaManager.getJavaManager( project);
                cacheSupports[i] = javaManager.getCacheSupport();
                cacheSupports[i].beginCacheUse();
            
                try
                {
                    // Exceptions from the pre-rename notice are printed and ignored, so a failing
                    // listener does not stop the rename.
                    RenameMessage.firePreChildRenamed( project, context);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
                
            // The save happens while cache use is held for every owning project at once.
            result = saveNode( node, urlBefore, urlAfter);
            
            for (int i = 0; i < contexts.length; i++)
            {
                Context context = contexts[i];         
                cacheSupports[i].endCacheUse();
                
                // Rename notices go out only after a successful save. Each project gets them after
                // its own cache use has ended.
                if (result)
                {
                    try
                    {
                        Project project = context.getProject();
                        RenameMessage.fireObjectRenamed( node, urlBefore, context);
                        RenameMessage.fireChildRenamed(
                                project, urlBefore, node, context);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
    
        private static boolean doSaveAs( Context[] contexts, Node node,
                                        URL urlBefore, URL urlAfter)
        {
            // Projects are marked dirty only when the save succeeded.
            boolean result = saveAsNewNode( contexts, node, urlBefore, urlAfter);
            if (result)
            {
                for (int i = 0; i < contexts.length; i++)
                {
                    Context context = contexts[i];
                    Project project = context.getProject();
                    project.markDirty(true);
                }
            }
            return result;
        }
    
        // saves the node under its new URL when the original file does not exist
        private static boolean saveNodeUnderNewUrl( Node node, URL urlBefore,
                                                    URL urlAfter)
        {
            boolean ret = false;
            // The URL is switched before the save, and every failure path sets urlBefore back.
            node.setURL( urlAfter);
            // The save proceeds only if the target is writable or can be made writable. Otherwise
            // the URL is put back and the method returns false.
            if (!URLFileSystem.isReadOnly( urlAfter) ||
                URLFileSystem.setReadOnly( urlAfter, false))
            {
                node.markDirty(true);
                node.isReadOnly();
                try
                {
                    node.save();
                    ret = true;
                }
                catch (IOException e)
                {
                    node.setURL( urlBefore);
                    // The failure is only logged to standard error; the caller sees false.
                    System.err.println( "**** ERROR: IOException trying to save " + node.getURL());
                    System.err.println( "****        Reason: " + e.getLocalizedMessage());
                }
            }
            else
            {
                node.setURL( urlBefore);
            }
            return ret;
        }
    
        private static Context[] getOwners( Node node)
        {
            // Each project, in each workspace, that contains the node adds one Context carrying
            // the workspace, the project, and the node as both node and element. Example: a node
            // shared by two projects of one workspace yields two contexts.
            ArrayList ret = new ArrayList(1);
            Workspaces workspacesRoot = Ide.getWorkspaces();
            Iterator workspaces = workspacesRoot.getChildren();
            while (workspaces.hasNext())
            {
                Workspace workspace = (Workspace)workspaces.next();
                Iterator projects = workspace.getChildren();
                while (projects.hasNext())
                {
                    Project project = (Project)projects.next();
                    if (project.containsChild( node))
                    {
                        Context context = new Context( workspace, project);
                        context.setNode( node);
                        context.setElement( node);
                        ret.add( context);
                    }
                }
            }
            return (Context[])ret.toArray( new Context[ret.size()]);
        }
    }

    /**
     * Location before the rename; undo moves the node back here.
     */
    private URL _urlBefore;
    /**
     * Location after the rename; doit moves the node here.
     */
    private URL _urlAfter;
}
