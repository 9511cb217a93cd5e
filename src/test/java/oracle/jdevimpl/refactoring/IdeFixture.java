package oracle.jdevimpl.refactoring;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.Menubar;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.net.URLFactory;
import oracle.ideimpl.Main;
import oracle.ideimpl.MainWindow;

/**
 * Starts the IDE in-process on a small project written to a temporary folder, and drives it as a
 * user does: open a file, put the caret, choose a menu item, answer the dialog.
 */
public final class IdeFixture {
  public final File root;
  public final MainWindow window;

  private IdeFixture(File root, MainWindow window) {
    this.root = root;
    this.window = window;
  }

  /** files: path, text, path, text, ... */
  public static IdeFixture start(String[] ideArgs, String... files) throws Exception {
    File root = Files.createTempDirectory("ide").toFile();
    for (int i = 0; i < files.length; i += 2) {
      File file = new File(root, files[i]);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
    }
    String[] args = new String[ideArgs.length + 1];
    System.arraycopy(ideArgs, 0, args, 0, ideArgs.length);
    args[ideArgs.length] = root.getPath();
    return new IdeFixture(root, Main.start(args));
  }

  public static <T> T edt(Callable<T> callable) throws Exception {
    Object[] result = new Object[1];
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        result[0] = callable.call();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
    @SuppressWarnings("unchecked") T t = (T)result[0];
    return t;
  }

  public Node node(String path) throws Exception {
    return NodeFactory.findOrCreate(URLFactory.newFileURL(new File(root, path)));
  }

  /** The file's text on disk. */
  public String disk(String path) throws Exception {
    return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
  }

  /** Opens the file in a code editor. */
  public CodeEditor open(String path) throws Exception {
    Node node = node(path);
    return edt(() -> window.openEditor(node));
  }

  /** The editor's text. */
  public static String text(CodeEditor editor) throws Exception {
    return edt(() -> editor.getFocusedEditorPane().getText());
  }

  /** Puts the caret inside the n-th (from 0) occurrence of word, after its first character. */
  public static void caret(CodeEditor editor, String word, int n) throws Exception {
    edt(() -> {
      String text = editor.getFocusedEditorPane().getText();
      int at = -1;
      for (int i = 0; i <= n; i++) {
        at = text.indexOf(word, at + 1);
      }
      editor.getFocusedEditorPane().setCaretPosition(at + 1);
      return null;
    });
  }

  /** Selects the first occurrence of text in the editor. */
  public static void select(CodeEditor editor, String text) throws Exception {
    edt(() -> {
      int at = editor.getFocusedEditorPane().getText().indexOf(text);
      editor.getFocusedEditorPane().select(at, at + text.length());
      return null;
    });
  }

  /** The items of a main menu, as the user sees it open: actions updated, separators as "-". */
  public List<String> menu(String menuLabel) throws Exception {
    return edt(() -> {
      List<String> labels = new ArrayList<String>();
      JMenu menu = mainMenu(menuLabel);
      Menubar.updateActions(menu);
      for (Component c : menu.getMenuComponents()) {
        labels.add(c instanceof JMenuItem ? ((JMenuItem)c).getText() : "-");
      }
      return labels;
    });
  }

  private JMenu mainMenu(String menuLabel) {
    Menubar menubar = Ide.getMenubar();
    for (int i = 0; i < menubar.getMenuCount(); i++) {
      if (menuLabel.equals(menubar.getMenu(i).getText())) {
        return menubar.getMenu(i);
      }
    }
    throw new AssertionError("No menu " + menuLabel);
  }

  /** Chooses a main menu item as the user does; it runs later on the event thread. */
  public void choose(String menuLabel, String itemLabel) throws Exception {
    JMenuItem item = edt(() -> {
      JMenu menu = mainMenu(menuLabel);
      Menubar.updateActions(menu);
      for (Component c : menu.getMenuComponents()) {
        if (c instanceof JMenuItem && itemLabel.equals(((JMenuItem)c).getText())) {
          return (JMenuItem)c;
        }
      }
      throw new AssertionError("No item " + itemLabel + " in " + menuLabel);
    });
    if (!item.isEnabled()) {
      throw new AssertionError(itemLabel + " is disabled");
    }
    SwingUtilities.invokeLater(item::doClick);
  }

  /** Waits for a dialog to show and returns it. */
  public static JDialog dialog() throws Exception {
    for (int i = 0; i < 200; i++) {
      JDialog dialog = edt(IdeFixture::showingDialog);
      if (dialog != null) {
        return dialog;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No dialog showed");
  }

  /** Types text into the n-th (from 0) text field of the container. */
  public static void type(Container container, int n, String text) throws Exception {
    edt(() -> {
      List<JTextComponent> fields = new ArrayList<JTextComponent>();
      collect(container, JTextComponent.class, fields);
      fields.get(n).setText(text);
      return null;
    });
  }

  /** Presses the button whose label is text. */
  public static void press(Container container, String text) throws Exception {
    List<AbstractButton> buttons = new ArrayList<AbstractButton>();
    edt(() -> {
      collect(container, AbstractButton.class, buttons);
      return null;
    });
    for (AbstractButton button : buttons) {
      if (text.equals(button.getText())) {
        SwingUtilities.invokeLater(button::doClick);
        idle();
        return;
      }
    }
    throw new AssertionError("No button " + text);
  }

  static <T> void collect(Component component, Class<T> type, List<T> found) {
    if (type.isInstance(component) && component.isShowing()) {
      found.add(type.cast(component));
    }
    if (component instanceof Container) {
      for (Component child : ((Container)component).getComponents()) {
        collect(child, type, found);
      }
    }
  }

  /** Lets the event thread finish what is queued. */
  public static void idle() throws Exception {
    for (int i = 0; i < 3; i++) {
      Thread.sleep(50);
      edt(() -> null);
    }
    // A refactoring's search runs under a modal progress dialog: wait until it has gone.
    for (int i = 0; i < 400 && edt(IdeFixture::progressShowing); i++) {
      Thread.sleep(50);
    }
    edt(() -> null);
  }

  private static boolean progressShowing() {
    for (Window w : Window.getWindows()) {
      List<javax.swing.JProgressBar> bars = new ArrayList<javax.swing.JProgressBar>();
      if (w instanceof JDialog && w.isShowing()) {
        collect(w, javax.swing.JProgressBar.class, bars);
      }
      if (!bars.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /** Sets the cell of the showing table's row whose text (at textColumn) starts with rowText. */
  public static void cell(Container container, int textColumn, String rowText, int column, Object value)
      throws Exception {
    edt(() -> {
      List<javax.swing.JTable> tables = new ArrayList<javax.swing.JTable>();
      collect(container, javax.swing.JTable.class, tables);
      for (javax.swing.JTable table : tables) {
        for (int row = 0; row < table.getModel().getRowCount(); row++) {
          if (String.valueOf(table.getModel().getValueAt(row, textColumn)).startsWith(rowText)) {
            table.getModel().setValueAt(value, row, column);
            return null;
          }
        }
      }
      throw new AssertionError("No row " + rowText);
    });
  }

  /** Sets the check box or radio button whose label is text selected. */
  public static void check(Container container, String text) throws Exception {
    edt(() -> {
      List<javax.swing.JToggleButton> buttons = new ArrayList<javax.swing.JToggleButton>();
      collect(container, javax.swing.JToggleButton.class, buttons);
      for (javax.swing.JToggleButton button : buttons) {
        if (text.equals(button.getText())) {
          if (!button.isSelected()) {
            button.doClick();
          }
          return null;
        }
      }
      throw new AssertionError("No check box " + text);
    });
  }

  /** Whether the main menu item shows enabled when its menu opens. */
  public boolean enabled(String menuLabel, String itemLabel) throws Exception {
    return edt(() -> {
      JMenu menu = mainMenu(menuLabel);
      Menubar.updateActions(menu);
      for (Component c : menu.getMenuComponents()) {
        if (c instanceof JMenuItem && itemLabel.equals(((JMenuItem)c).getText())) {
          return c.isEnabled();
        }
      }
      throw new AssertionError("No item " + itemLabel + " in " + menuLabel);
    });
  }

  /** The showing button whose label is text. */
  public static AbstractButton button(Container container, String text) throws Exception {
    return edt(() -> {
      List<AbstractButton> buttons = new ArrayList<AbstractButton>();
      collect(container, AbstractButton.class, buttons);
      for (AbstractButton button : buttons) {
        if (text.equals(button.getText())) {
          return button;
        }
      }
      throw new AssertionError("No button " + text);
    });
  }

  /** The texts of the container's showing labels, one a line (a message box's message). */
  public static String labels(Container container) throws Exception {
    return edt(() -> {
      List<javax.swing.JLabel> labels = new ArrayList<javax.swing.JLabel>();
      collect(container, javax.swing.JLabel.class, labels);
      StringBuilder text = new StringBuilder();
      for (javax.swing.JLabel label : labels) {
        text.append(label.getText()).append('\n');
      }
      return text.toString();
    });
  }

  /** Waits until no dialog shows (a search's progress dialog has closed), then lets the event thread finish. */
  public static void settle() throws Exception {
    for (int i = 0; i < 400 && edt(IdeFixture::showingDialog) != null; i++) {
      Thread.sleep(50);
    }
    idle();
  }

  /** A dialog that is showing, or null. */
  private static JDialog showingDialog() {
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isShowing()) {
        return (JDialog)w;
      }
    }
    return null;
  }

  /** Checks the row of the showing check box tree whose text starts with rowText (space on it). */
  public static void treeCheck(Container container, String rowText) throws Exception {
    edt(() -> {
      List<javax.swing.JTree> trees = new ArrayList<javax.swing.JTree>();
      collect(container, javax.swing.JTree.class, trees);
      for (javax.swing.JTree tree : trees) {
        for (int row = 0; row < tree.getRowCount(); row++) {
          javax.swing.tree.TreePath path = tree.getPathForRow(row);
          if (String.valueOf(path.getLastPathComponent()).startsWith(rowText)) {
            tree.setSelectionPath(path);
            tree.dispatchEvent(new java.awt.event.KeyEvent(tree, java.awt.event.KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_SPACE, ' '));
            return null;
          }
        }
      }
      throw new AssertionError("No tree row " + rowText);
    });
  }

  /** Presses the key stroke (e.g. "ctrl shift E") in the editor as the user does. */
  public static void key(CodeEditor editor, String keyStroke) throws Exception {
    javax.swing.KeyStroke ks = javax.swing.KeyStroke.getKeyStroke(keyStroke);
    edt(() -> {
      Component pane = editor.getFocusedEditorPane();
      // Through the key bindings of the pane and its window, whichever window has the focus.
      SwingUtilities.processKeyBindings(new java.awt.event.KeyEvent(pane, java.awt.event.KeyEvent.KEY_PRESSED,
          System.currentTimeMillis(), ks.getModifiers(), ks.getKeyCode(), java.awt.event.KeyEvent.CHAR_UNDEFINED));
      return null;
    });
    idle();
  }

  /** Selects the row of the showing table, as a click on it does. */
  public static void selectRow(Container container, int row) throws Exception {
    edt(() -> {
      List<javax.swing.JTable> tables = new ArrayList<javax.swing.JTable>();
      collect(container, javax.swing.JTable.class, tables);
      tables.get(0).changeSelection(row, 0, false, false);
      return null;
    });
  }

  /** Sets a cell of the showing table by row and column, ending any edit in progress first. */
  public static void cellAt(Container container, int row, int column, Object value) throws Exception {
    edt(() -> {
      List<javax.swing.JTable> tables = new ArrayList<javax.swing.JTable>();
      collect(container, javax.swing.JTable.class, tables);
      javax.swing.JTable table = tables.get(0);
      if (table.getCellEditor() != null) {
        table.getCellEditor().cancelCellEditing();
      }
      table.setValueAt(value, row, column);
      return null;
    });
  }

  /** Puts the text into the n-th (from 0) showing combo box, as typing into an editable one and leaving it does. */
  public static void combo(Container container, int n, String text) throws Exception {
    edt(() -> {
      List<javax.swing.JComboBox> combos = new ArrayList<javax.swing.JComboBox>();
      collect(container, javax.swing.JComboBox.class, combos);
      combos.get(n).setSelectedItem(text);
      return null;
    });
  }
}
