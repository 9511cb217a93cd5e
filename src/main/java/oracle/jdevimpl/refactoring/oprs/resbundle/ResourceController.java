package oracle.jdevimpl.refactoring.oprs.resbundle;

import java.io.StringReader;
import java.net.URL;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.MessageDialog;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.OrderedProperties;
import oracle.ide.view.View;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.expression.SourceLiteralExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;

/**
 * Main controller/coordinator for the "Introduce Resource" extension plugin which
 * execute the process of turning a hard-coded string into a i18n resource reference.
 * 1. Verify the caret is at a string literal.
 * 2. Show a dialog asking simple questions such as where
 *    the method argument string should be stored: (URL) or name of the resource key.
 * 3. Remember the URL among user typed values so the default can be different.
 * 4. Verify the mapping does not already exist. If so, inform the user.
 * 5. Update the resource bundle (the mapping)
 * 6. Update the source code of the java class with the appropriate expression.
 * 
 * @see ResourceDialog
 * @see ResourceCommand
 */
public class ResourceController implements Controller
{
    private static final String TITLE = "Introduce Resource";

    /**
     * The action is enabled only when the caret is on a double-quoted literal. True is returned
     * whatever the result, so that other controllers still update.
     */
    public boolean update(IdeAction action, Context context) {
        boolean handled = handle(context, false);
        action.setEnabled(handled);
        return true; // let others update too
    }

    public boolean handleEvent(IdeAction action, Context context) {
        handle(context, true);
        return true;
    }

    /**
     * update and handleEvent share this check, so enabling and running the action test the same
     * conditions. doit decides whether the dialog is opened.
     */
    private boolean handle(Context context, boolean doit) {
        boolean ret = false;
        View view = context.getView();
        if (view instanceof CodeEditor) {
            CodeEditor ce = (CodeEditor)view;
            Node n = context.getNode();
            if (n instanceof JavaSourceNode) {
                URL url = n.getURL();
                int offset = ce.getCaretPosition();
                Project p = context.getProject();
                JavaManager jm = JavaManager.getJavaManager(p);
                SourceFile sf = jm.getSourceFile(url);
                SourceElement se = sf.getElementAt(offset);
                if (se instanceof SourceLiteralExpression) {
                    SourceLiteralExpression sle = (SourceLiteralExpression)se;
                    String text = sle.getText();
                    // This excludes char and numeric literals. The dialog strips the first and
                    // last characters on the assumption that they are the quotes.
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        ret = true;
                        if (doit) {
                            whenResource(context, sle);
                        }
                    }
                }
            }
        }
        return ret;
    }

    private void whenResource(Context context, 
                              SourceLiteralExpression sle) {
        // The dialog is built once, so the user's input is kept each time the loop shows it again.
        ResourceDialog rd = new ResourceDialog(context, sle);
        boolean again = true;
        // The loop runs again after a duplicate key, a file outside the project or no file.
        // Cancelling ends it without changes.
        while (again) {
            again = false;
            if (rd.runDialog(context, sle)) {
                URL resUrl = rd.getResUrl();
                if (resUrl == null) {
                    // No file was chosen or typed, so the dialog shows again.
                    again = true;
                    continue;
                }
                String resName = rd.getResName();
                String resString = rd.getResString();
                try {
                    // The field holds the literal's text with its escapes as written, such as \t
                    // and \\; the bundle gets the characters they stand for.
                    resString = resString.translateEscapes();
                }
                catch (IllegalArgumentException e) {
                    // A backslash that starts no escape is kept as typed.
                }
                Project p = context.getProject();
                ProjectContent pc = ProjectContent.getInstance(p);
                ContentSet allPc = pc.getAllContents();
                String path = allPc.toRelativePath(resUrl);
                // toRelativePath returns null for a URL outside the project's contents.
                boolean contained = path != null;
                if (contained) {
                    // The properties come from the editor buffer, so unsaved edits count in the
                    // duplicate check.
                    OrderedProperties properties = getProperties(resUrl);
                    if (properties == null) {
                        MessageDialog.information(Ide.getMainWindow(),
                                                  URLFileSystem.getPlatformPathName(resUrl) +
                                                  " could not be read.", TITLE, null);
                        again = true;
                    }
                    else if (properties.getProperty(resName) != null) {
                        MessageDialog.information(Ide.getMainWindow(),
                                                  resName + " already exists.", 
                                                  TITLE, null);
                        again = true;
                    }
                    else {
                        CommandProcessor cp = CommandProcessor.getInstance();
                        try {
                            // The loaded properties are passed along, so the command writes back
                            // this same set plus the new key.
                            ResourceCommand rc = new ResourceCommand(context, sle, resUrl, resName, resString, properties);
                            cp.invoke(rc);
                        }
                        catch (Exception e) {
                            // TODO handle this
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // inform
                    MessageDialog.information(Ide.getMainWindow(),
                                              URLFileSystem.getPlatformPathName(resUrl) +
                                              " must part of the project.", TITLE, null);
                    again = true;
                }
            }
        }
    }
    
    /**
     * Returns null when anything fails. The buffer text is loaded as characters, so nothing is
     * re-encoded.
     */
    private OrderedProperties getProperties(URL resUrl) {
        OrderedProperties ret = null;
        try {
            TextNode tn = (TextNode)NodeFactory.findOrCreate(resUrl);
            TextBuffer tb = tn.acquireTextBuffer();
            String content;
            try {
                content = tb.getString(0, tb.getLength());
            }
            finally {
                tn.releaseTextBuffer();
            }
            OrderedProperties p = new OrderedProperties();
            p.load(new StringReader(content));
            ret = p;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
