package oracle.jdevimpl.refactoring.oprs.resbundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.undo.UndoableEdit;

import oracle.ide.Context;
import oracle.ide.controller.Command;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.OrderedProperties;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceLiteralExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceTypeExpression;
import oracle.javatools.parser.java.v2.write.SourceTransaction;

/**
 * Undoable edits for introducing resource strings to replace hard-coded strings.
 * 1. Replace the hard-coded string with resource string reference to <name> in
 * the Java source file.
 * 2. Add the <name>=<string> resource mapping to the property file <url>.
 */
public class ResourceCommand extends Command
{
    /**
     * Inputs for the first run only; doit clears them afterwards, so only the recorded edits
     * remain for redo and undo.
     */
    private SourceLiteralExpression _sourceLiteralExpression;
    private URL _resUrl;
    private String _resName;
    private String _resString;
    private OrderedProperties _properties;

    /**
     * Stays null until the first doit, which is how doit tells a first run from a redo. Slot 0 is
     * the Java source transaction, slot 1 the removal of the old property text and slot 2 the
     * insertion of the new text.
     */
    private UndoableEdit[] _undoableEdits;
    /**
     * Index 0 is the property file node and index 1 the Java source node. Both are found here
     * because doit later nulls the URL and the literal they come from.
     */
    private final Node[] _affectedNodes = new Node[2];

    public ResourceCommand(Context context,
                           SourceLiteralExpression old,
                           URL resUrl,
                           String resName,
                           String resString,
                           OrderedProperties properties)
            throws IllegalAccessException, InstantiationException {
        super(-1, 3, "Resource Bundle Change");
        setContext(context);
        
        _sourceLiteralExpression = old;
        _resUrl = resUrl;
        _resName = resName;
        _resString = resString;
        _properties = properties;
        
        // This must stay in the constructor, since _resUrl is nulled after the first doit.
        _affectedNodes[0] = NodeFactory.findOrCreate(_resUrl);
        _affectedNodes[1] = NodeFactory.findOrCreate
                (old.getOwningSourceFile().getURL());
    }

    /**
     * Either runs the command (perform the map update and Java source code 
     * modification) or redo it if it has already been run before.
     */
    public int doit() throws Exception {
        if (_undoableEdits == null) {
            // First time.
            _undoableEdits = new UndoableEdit[3];
            // Both updates read the fields, so they must run before the fields are cleared. This
            // order also fixes the slot order that undo walks backwards.
            updateJavaFile();
            updateProperties();
            // Free the references for garbage collector
            _sourceLiteralExpression = null;
            _resUrl = null;
            _resName = null;
            _resString = null;
            _properties = null;
        }
        else {
            // Second or later time
            // Redo the edits
            for (int i = 0; i < _undoableEdits.length; ++i) {
                UndoableEdit edit = _undoableEdits[i];
                edit.redo();
            }
        }
        
        return 0;
    }
    
    /**
     * Undo this command.
     */
    public int undo() throws Exception {
        // Undo runs in reverse, so the insertion is undone before the removal puts the old text
        // back, and the Java change is undone last.
        for (int i = _undoableEdits.length - 1; i >= 0; --i) {
            UndoableEdit edit = _undoableEdits[i];
            edit.undo();
        }
        
        return 0;
    }
    
    /**
     * Generate the getString(Foo.XYZZY) expession and replace
     * the "hard-coded string" expression in the java file.
     */
    private void updateJavaFile() {
        Project project = getContext().getProject();
        ProjectContent pc = ProjectContent.getInstance(project);
        ContentSet allPc = pc.getAllContents();
        URL resDirectory = URLFileSystem.getParent(_resUrl);
        // A parent directory with relative path "com/acme/res/" gives "com.acme.res.". No
        // separator is added below, so the package text must already end in '.'.
        String resPkg = allPc.toRelativePath(resDirectory).replace('/', '.');
        String resFileName = URLFileSystem.getFileName(_resUrl);
        // The class name is the file name up to its first '.', so "Messages_fr.properties" gives
        // "Messages_fr". A name with no '.' makes substring throw.
        String className = resFileName.substring(0, resFileName.indexOf('.'));
        // "com.acme.res." plus "Messages" gives "com.acme.res.Messages".
        String fqClassName = resPkg + className;
        
        SourceFile sf = _sourceLiteralExpression.getOwningSourceFile();
        // The transaction has to be open before replaceSelf, so that commit records the
        // replacement as a single undoable edit.
        SourceTransaction transaction = sf.beginTransaction();
        SourceFactory factory = sf.getFactory();
        
        SourceTypeExpression rightTypeExpression;
        rightTypeExpression = factory.createTypeExpression(fqClassName);
        
        SourceTypeExpression left = factory.createTypeExpression(fqClassName);
        SourceDotExpression fieldSearch = factory.createDotReference(left, _resName);
        SourceMethodCallExpression methodCall;
        methodCall = factory.createMethodCall(rightTypeExpression,
                                              "getString",
                                              factory.createArgumentList(fieldSearch));
        _sourceLiteralExpression.replaceSelf(methodCall);
        
        _undoableEdits[0] = transaction.commit();
    }

    /**
     * Update the property file with OrderedProperties saved/loaded from
     * an underlying TextBuffer.
     */
    private void updateProperties() throws IOException, IllegalAccessException, InstantiationException {
        // This changes the same object the controller loaded and checked for duplicates.
        _properties.setProperty(_resName, _resString);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole file is rebuilt from the properties object, so text it does not hold is not
        // kept.
        _properties.store(baos, null);
        baos.close();
        // store writes ASCII, escaping other characters as unicode escapes, so the platform default
        // charset decodes it as written.
        String newText = baos.toString();
        TextNode tn = (TextNode)NodeFactory.findOrCreate(_resUrl);
        TextBuffer tb = tn.acquireTextBuffer();
        try {
            // The buffer is replaced as a removal plus an insertion at 0. Both are kept so that undo
            // restores the exact previous text.
            _undoableEdits[1] = tb.removeToEnd(0);
            _undoableEdits[2] = tb.insert(0, newText.toCharArray());
        }
        finally {
            tn.releaseTextBuffer();
        }
    }
    
    public Node[] getAffectedNodes() {
        return _affectedNodes;
    }
}
