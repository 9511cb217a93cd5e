package oracle.jdeveloper.refactoring.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.ceditor.LineNavigationPoint;
import oracle.ide.editor.EditorManager;
import oracle.ide.editor.OpenEditorOptions;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.navigation.NavigationManager;
import oracle.ide.navigation.NavigationPoint;
import oracle.ide.net.URLFileSystem;

/**
 * Represents a common abstraction of a found usage. A usage will have a
 * location where it occured and a type e.g. definition or usage.
 *
 * @see #TYPE_USAGE
 * @see #TYPE_DEFINITION
 */

public abstract class
        BaseUsageEntry {

    /**
     * Property name for changes to the valid state, for use with fireProperyChange.
     */
    public static final String PROPERTY_VALID = "VALID";
    /**
     * Denotes a definition found.
     */
    public static final int TYPE_DEFINITION = 0;
    /**
     * Denotes a usage found.
     */
    public static final int TYPE_USAGE = 1;
    /**
     * Flag value marking usage types that can be displayed within the usages
     * tree.
     */
    public static final int TYPE_DISPLAYABLE = 0x14A0;
    /**
     * A raw list of PropertyChangeListener. Duplicates are allowed, so a listener added twice is
     * notified twice and each remove takes out one occurrence.
     */
    private ArrayList _propertyChangeListeners =
        new ArrayList(2);
    /**
     * New entries start out included.
     */
    private boolean _included = true;
    private Project _project;
    private Object _userObject;
    private int _usageType;
    /**
     * Stays 0 until setUsageTypeCode is called.
     */
    private int _usageTypeCode;

    protected BaseUsageEntry(Project project,
                             int usageType) {
        _project = project;
        _usageType = usageType;
    }

    /**
     * Provides the project that contains the entry.
     */
    public Project getProject() {
        return _project;
    }

    /**
     * Provides the usage type for the usage.
     *
     * @see #getUsageTypeCode for a more detailed categorization than the
     * usage type.
     */
    public int getUsageType() {
        return _usageType;
    }

    /**
     * Opens the file of this usage and goes to its offset. If focusEditor is
     * true the IDE navigates to the offset; otherwise the code editor is
     * opened and positioned at the offset.
     */
    public void goToChange(boolean focusEditor,
                           boolean selectWord) {
        Project findProject = getProject();

        // A fresh context is built so navigation targets this usage's project inside the active
        // workspace, not the current selection.
        Context newIdeContext = Context.newIdeContext();

        newIdeContext.setWorkspace(Ide.getActiveWorkspace());
        newIdeContext.setProject(findProject);


        URL url = getURL();

        try {
            // A usage whose file no longer exists is ignored without any message.
            if (!URLFileSystem.exists(url)) {
                return;
            }
            Node node = NodeFactory.findOrCreate(url);

            newIdeContext.setNode(node);

            int offset = getOffset();

            // When true, the IDE navigates to the offset. Otherwise the code editor is opened
            // directly and positioned at it.
            if (focusEditor) {
                NavigationPoint navPoint =
                    new LineNavigationPoint(newIdeContext, offset, false);

                NavigationManager navigationManager =
                    NavigationManager.getNavigationManager();

                navigationManager.navigateTo(navPoint);

            } else {
                EditorManager editorManager = EditorManager.getEditorManager();

                OpenEditorOptions options =
                    new OpenEditorOptions(newIdeContext, CodeEditor.class);
                options.setFlags(1);

                CodeEditor codeEditor =
                    (CodeEditor)editorManager.openEditor(options);
                codeEditor.gotoOffset(offset, 0);
            }
        } catch (Exception namex) {
            // Any exception from lookup, navigation or opening is printed and not rethrown, so
            // callers never see a failure.
            namex.printStackTrace();
        }

    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeListeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _propertyChangeListeners.remove(listener);
    }

    protected void fireProperyChange(String property,
                                     Object oldValue,
                                     Object newValue) {
        // One event object is shared by every listener.
        PropertyChangeEvent event =
            new PropertyChangeEvent(this, property, oldValue, newValue);

        // Listeners are called in the order they were added, on the caller's thread.
        for (int i = 0; i < _propertyChangeListeners.size(); i++) {
            PropertyChangeListener listener =
                (PropertyChangeListener)_propertyChangeListeners.get(i);

            listener.propertyChange(event);
        }
    }

    /**
     * Helper method to release the usage. This ensures that any
     * resources the usage holds are released.
     */
    public abstract void release();


    /**
     * Provides the URL for the usage.
     */
    public abstract URL getURL();

    /**
     * Provides the offset for the usage.
     *
     * @return the offset into the file where the usage occured.
     */
    public abstract int getOffset();

    /**
     * Provides the length for the usage.
     *
     * @return The length for the usage in the file or 0 if the usage does not
     * have a length that can be highlighted (such as a line number usage).
     */
    public abstract int getLength();

    /**
     * Gets the included state for the usage.
     *
     * @return true if the usage is included.
     */
    public boolean isIncluded() {
        return _included;
    }

    /**
     * Sets the included state for the usage.
     *
     * @param included the included state
     */
    public void setIncluded(boolean included) {
        _included = included;
    }


    /**
     * Gets true if the usage is still valid.
     *
     * @return true if the usage is valid.
     */
    public abstract boolean isValid();


    /**
     * Sets the user object associated with the usage. This can be used to save
     * state or useful informtion with the Usage object. The default just
     * contains null.
     *
     * @param userObject the user object
     * @see #getUserObject
     */
    public void setUserObject(Object userObject) {
        _userObject = userObject;
    }


    /**
     * Provides the user object associated with the usage. This can be used to
     * save state or useful informtion with the Usage object. The default just
     * contains null.
     *
     * @see #setUserObject
     */
    public Object getUserObject() {
        return _userObject;
    }

    /**
     * Sets the usage type code for the usage.
     *
     * @param usageTypeCode the usage type code
     * @see #getUsageTypeCode
     */
    public void setUsageTypeCode(int usageTypeCode) {
        this._usageTypeCode = usageTypeCode;
    }


    /**
     * Provides the usage type code, a categorization value for use when
     * displaying the usage for users to see. The default is 0.
     *
     * @return the usage type code
     * @see #setUsageTypeCode
     */
    public int getUsageTypeCode() {
        return _usageTypeCode;
    }
}
