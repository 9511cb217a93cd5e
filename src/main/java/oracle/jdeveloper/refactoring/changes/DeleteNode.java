/*
 * Deletes a file as an undoable refactoring step. The constructor takes a snapshot of the text in
 * the node's buffer. doit removes the node, or the bare file when no node is registered, through
 * the static deleteNode helper. undo recreates the node at the same URL, adds it back to the
 * project and writes the snapshot into it. Model work runs inside the project's cache-use bracket.
 */
package oracle.jdeveloper.refactoring.changes;

import java.io.IOException;
import java.net.URL;

import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.buffer.TextBuffer;
import oracle.jdeveloper.java.CacheSupport;
import oracle.jdeveloper.java.JavaManager;

public class DeleteNode extends RefactoringChange
{
    public DeleteNode( Project project, URL url)
    {
        super(null);      // deleted node
        _project = project;
        _url = url;

        // The snapshot is taken only for a text node whose buffer can be acquired; otherwise _text
        // stays null and undo has nothing to restore.
        Node node = NodeFactory.find( url);
        if (node instanceof TextNode)
        {
            TextNode textNode = (TextNode)node;
            TextBuffer textBuffer = textNode.acquireTextBuffer();
            if (textBuffer != null)
            {
                try
                {
                    _text = textBuffer.getString( 0,
                                                  textBuffer.getLength());
                }
                finally
                {
                    textNode.releaseTextBuffer();
                }
            }
        }
        setNode( node);     // set after the buffer text has been captured
    }

    @Override
    public boolean doit() throws Exception
    {
        boolean ret = deleteNode(_project, _url);
        // Once the file is deleted, the change no longer refers to a node.
        setNode( (Node)null);

        return ret;
    }

    /**
     * Shared delete routine. It removes the node if NodeFactory knows the URL, and otherwise
     * deletes the file on disk. Both branches set true, so failures surface as IOException or
     * another exception rather than as false.
     */
    public static boolean deleteNode(Project project, URL url) 
        throws IOException
    { 
        boolean ret = false;
        JavaManager javaManager =
                                  JavaManager.getJavaManager( project);
        CacheSupport cacheSupport =
                                  javaManager.getCacheSupport();
        try
        {
            cacheSupport.beginCacheUse();
            Node node = NodeFactory.find( url);
            if (node != null)
            {
                node.delete();
                ret = true;
            }
            else
            {                       // file really might not exist
                URLFileSystem.delete( url);
                ret = true;
            }
        }
        finally
        {
            cacheSupport.endCacheUse();
        }
        return ret;
    }
    
    @Override
    public boolean undo() throws Exception
    {
        JavaManager javaManager =
                                  JavaManager.getJavaManager( _project);
        CacheSupport cacheSupport =
                                  javaManager.getCacheSupport();
        try
        {
            cacheSupport.beginCacheUse();
            // recreate the node and restore its saved text
            Node node = NodeFactory.findOrCreate( _url);
            // Without a snapshot or a text node, nothing is added to the project and no events
            // fire, yet undo still returns true.
            if (node instanceof TextNode && _text != null)
            {
                _project.add( node);

                TextNode textNode = (TextNode)node;
                TextBuffer textBuffer = textNode.acquireTextBuffer();
                if (textBuffer != null)
                {
                    try
                    {
                        // The saved text goes in by append, so a fresh empty buffer ends up
                        // holding exactly the captured content.
                        textBuffer.append( _text.toCharArray());
                    }
                    finally
                    {
                        textNode.releaseTextBuffer();
                    }

                    UpdateMessage.fireChildAdded( _project, node);
                    UpdateMessage.fireStructureChanged( _project);
                }
            }
        }
        finally
        {
            cacheSupport.endCacheUse();
        }
        return true;
    }

    private Project _project;
    private URL _url;
    /**
     * Text of the file at construction time; null when no text buffer was available.
     */
    private String _text;
}
