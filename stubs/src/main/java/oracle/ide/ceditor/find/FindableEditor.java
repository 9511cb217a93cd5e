/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.ceditor.find;

import oracle.javatools.editor.BasicEditorPane;

/**
 * An editor whose text can be searched and highlighted.
 */
public interface FindableEditor {
  /** The pane that has, or last had, the focus; null when there is none. */
  BasicEditorPane getFocusedEditorPane();
}
