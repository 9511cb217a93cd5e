/*
 * Creates a new text file as an undoable refactoring step. doit finds or creates the node for a
 * URL, adds it to the project, fills its buffer with the given text and announces the new child;
 * undo removes the node again. Both steps run inside the project's cache-use bracket from
 * JavaManager, and the end call sits in finally so it is paired with the begin call even when a
 * step throws.
 */
package oracle.jdeveloper.refactoring.changes;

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

public class CreateNode extends RefactoringChange
{
    public CreateNode( Project project, URL url, String text)
    {
        super( (Node)null);      // node is set once created
        _project = project;
        _url = url;
        _text = text;
    }

    @Override
    public boolean doit() throws Exception
    {
        JavaManager javaManager =
                                  JavaManager.getJavaManager( _project);
        CacheSupport cacheSupport =
                                  javaManager.getCacheSupport();
        try
        {
            cacheSupport.beginCacheUse();
            // The cast requires that the URL resolve to a text node.
            TextNode node = (TextNode)NodeFactory.findOrCreate( _url);
            _project.add( node);
            TextBuffer textBuffer = node.acquireTextBuffer();
            try
            {
                // The text is appended after any content the buffer already holds. The buffer is
                // released in finally, so it is given back even if append throws.
                textBuffer.append( _text.toCharArray());
            }
            finally
            {
                node.releaseTextBuffer();
            }
            // From here on getNode returns the created node; before doit it is null.
            setNode( node);

            // Listeners hear of the new child only after its text is in place.
            UpdateMessage.fireChildAdded( _project, node);
            UpdateMessage.fireStructureChanged( _project);
        }
        finally
        {
            cacheSupport.endCacheUse();
        }
        return true;
    }

    @Override
    public boolean undo() throws Exception
    {
        JavaManager javaManager =
                                  JavaManager.getJavaManager( _project);
        CacheSupport cacheSupport =
                                  javaManager.getCacheSupport();
        boolean ret = false;

        try
        {
            cacheSupport.beginCacheUse();
            // A registered node is deleted through the model; otherwise the file is removed
            // straight from disk. Either branch sets true, so a failure shows only as a thrown
            // exception.
            Node node = NodeFactory.find( _url);
            if (node != null)
            {
                node.delete();
                ret = true;
            }
            else
            {                       // file really might not exist
                URLFileSystem.delete( _url);
                ret = true;
            }
        }
        finally
        {
            cacheSupport.endCacheUse();
        }
        return ret;
    }

    /**
     * Project the file joins; its JavaManager also supplies the cache support.
     */
    private Project _project;
    private URL _url;
    /**
     * Full initial content of the new file.
     */
    private String _text;
}
