/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.editor.plugins;

import java.beans.PropertyChangeListener;

import oracle.javatools.editor.BasicEditorPane;

/**
 * An add-on installed on an editor pane when the pane is created and removed when it goes away.
 * It also hears the pane's property changes.
 */
public interface EditorPlugin extends PropertyChangeListener {
  void install(BasicEditorPane editorPane);

  void deinstall(BasicEditorPane editorPane);
}
