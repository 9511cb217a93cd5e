/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.ceditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import oracle.ide.Context;
import oracle.ide.ceditor.find.FindableEditor;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Node;
import oracle.ide.model.TextNode;
import oracle.ide.view.View;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditorProperties;
import oracle.javatools.editor.FileOverviewMargin;
import oracle.javatools.editor.highlight.HighlightStyle;
import oracle.javatools.editor.plugins.EditorPlugin;

/**
 * The editor of a text node: an editor pane over the node's TextBuffer. The pane carries the
 * editor's context in its "editor-ide-context" property, which is how getCodeEditor finds the
 * editor of a pane. Its component is the scrolled pane with the file overview margin beside it.
 * When it opens, the plugins of every registered factory are installed on the
 * pane; they are removed when it closes. A right click shows the editors' context menu.
 */
public class CodeEditor extends Editor implements FindableEditor {
  private static final String CONTEXT_PROPERTY = "editor-ide-context";
  private static final List<EditorPluginsFactory> _factories =
    new CopyOnWriteArrayList<EditorPluginsFactory>();

  private TextNode _textNode;
  private BasicEditorPane _editorPane;
  private JPanel _gui;
  private FileOverviewMargin _fileOverviewMargin;
  private final List<EditorPlugin> _plugins = new ArrayList<EditorPlugin>();

  public static void registerFactory(EditorPluginsFactory factory) {
    _factories.add(factory);
  }

  /** The code editor whose pane this is, or null. */
  public static CodeEditor getCodeEditor(BasicEditorPane editorPane) {
    if (editorPane != null) {
      Object context = editorPane.getProperty(CONTEXT_PROPERTY);
      if (context instanceof Context && ((Context)context).getView() instanceof CodeEditor) {
        return (CodeEditor)((Context)context).getView();
      }
    }
    return null;
  }

  /** Makes a highlight style and registers it with the editors' highlight registry. */
  public static HighlightStyle createHighlightStyle(String name, String displayName, int priority,
                                                    Color foreground, Color background) {
    HighlightStyle style =
      new HighlightStyle(name, displayName, priority, foreground, background);
    EditorProperties.getProperties().getHighlightRegistry().registerStyle(style);
    return style;
  }

  public void open() {
    _editorPane = new BasicEditorPane();
    Node node = getContext() != null ? getContext().getNode() : null;
    if (node instanceof TextNode) {
      _textNode = (TextNode)node;
      TextBuffer textBuffer = _textNode.acquireTextBuffer();
      if (textBuffer != null) {
        _editorPane.setDocument(new BasicDocument(textBuffer));
      }
    }
    _editorPane.putProperty(CONTEXT_PROPERTY, getContext());
    _editorPane.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        View.setActiveView(CodeEditor.this);
        showContextMenu(e);
      }

      public void mouseReleased(MouseEvent e) {
        showContextMenu(e);
      }
    });
    _fileOverviewMargin = new FileOverviewMargin();
    _gui = new JPanel(new BorderLayout());
    _gui.add(new JScrollPane(_editorPane), BorderLayout.CENTER);
    _gui.add(_fileOverviewMargin, BorderLayout.EAST);
    for (EditorPluginsFactory factory : _factories) {
      List plugins = factory.createPlugins(getContext());
      if (plugins != null) {
        for (Object plugin : plugins) {
          ((EditorPlugin)plugin).install(_editorPane);
          _plugins.add((EditorPlugin)plugin);
        }
      }
    }
  }

  private void showContextMenu(MouseEvent e) {
    if (e.isPopupTrigger()) {
      EditorManager.getEditorManager().getContextMenu().show(getContext(), _editorPane, e.getX(),
                                                             e.getY());
    }
  }

  public void close() {
    for (EditorPlugin plugin : _plugins) {
      plugin.deinstall(_editorPane);
    }
    _plugins.clear();
    if (_textNode != null) {
      _textNode.releaseTextBuffer();
    }
  }

  public Component getGUI() {
    return _gui;
  }

  public BasicEditorPane getFocusedEditorPane() {
    return _editorPane;
  }

  public FileOverviewMargin getFileOverviewMargin() {
    return _fileOverviewMargin;
  }

  public int getCaretPosition() {
    return _editorPane.getCaretPosition();
  }

  public int getSelectionStart() {
    return _editorPane.getSelectionStart();
  }

  public int getSelectionEnd() {
    return _editorPane.getSelectionEnd();
  }

  public void setSelectionStart(int offset) {
    _editorPane.setSelectionStart(offset);
  }

  public void setSelectionEnd(int offset) {
    _editorPane.setSelectionEnd(offset);
  }

  public boolean hasSelectedText() {
    return _editorPane.getSelectionStart() != _editorPane.getSelectionEnd();
  }

  /** The text of length characters from offset. */
  public String getText(int offset, int length) {
    try {
      return _editorPane.getDocument().getText(offset, length);
    } catch (BadLocationException e) {
      throw new IndexOutOfBoundsException(e.getMessage());
    }
  }

  /** Puts the caret at offset and selects length characters from there. */
  public void gotoOffset(int offset, int length) {
    _editorPane.setCaretPosition(offset);
    if (length > 0) {
      _editorPane.moveCaretPosition(offset + length);
    }
  }

  /** The 0-based line that holds the offset. */
  public int getLineFromOffset(int offset) {
    Document document = _editorPane.getDocument();
    return document.getDefaultRootElement().getElementIndex(offset);
  }
}
