/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.ceditor.find;

import oracle.javatools.editor.BasicEditorPane;

/**
 * Highlights in an editor pane that the find navigator can step through and clear.
 */
public interface NavigableHighlighter {
  boolean hasHighlights(BasicEditorPane editorPane);

  void clearHighlights(BasicEditorPane editorPane);

  /** Puts the start and end of the first highlight after searchStart in resultRegion. */
  boolean getHighlightAfter(BasicEditorPane editorPane, int searchStart, int[] resultRegion);

  /** Puts the start and end of the last highlight before searchStart in resultRegion. */
  boolean getHighlightBefore(BasicEditorPane editorPane, int searchStart, int[] resultRegion);
}
