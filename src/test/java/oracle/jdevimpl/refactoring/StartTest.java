/*
 * Starts the IDE on two sources, where B extends A, and checks the Search menu, the exact order of
 * the Refactor menu with "-" for separators, and the navigator's context menu for A.java. The
 * context menu is flattened on the event thread: top-level items by text, and each submenu as its
 * text plus ":" followed by its items, each marked "+" if enabled or "-" if disabled.
 */
package oracle.jdevimpl.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.ide.navigator.NavigatorManager;

import org.junit.Test;

/** The start: the addins load from the manifest and put their menus in the main window. */
public class StartTest {
  @Test
  public void startShowsRefactoringMenusAndContextMenu() throws Exception {
    IdeFixture ide = IdeFixture.start(new String[] { "-abracadabra" },
        "p/A.java", "package p;\n\npublic class A {\n}\n",
        "p/B.java", "package p;\n\npublic class B extends A {\n}\n");

    assertTrue(ide.menu("Search").contains("Find Usages..."));
    assertEquals(Arrays.asList("Rename...", "Move...", "Inline", "Safe Delete...", "-",
        "Duplicate Class...", "Make Static...", "Pull Members Up...", "Push Members Down...",
        "Extract Interface...", "Extract Superclass...", "Use Supertype Where Possible...",
        "Convert Anonymous to Inner Class...", "Change Method...", "-",
        "Encapsulate Fields...", "Introduce Field...", "Introduce Variable...",
        "Introduce Parameter...", "Introduce Constant...", "Extract Method...",
        "Replace Constructor with Factory Method", "Introduce Resource..."), ide.menu("Refactor"));

    List<String> popup = IdeFixture.edt(() -> {
      ide.window.getNavigator().select(ide.node("p/A.java"));
      ide.window.getNavigator().showContextMenu(ide.window.getNavigator().getTree(), 5, 5);
      JPopupMenu menu = NavigatorManager.getWorkspaceNavigatorManager().getContextMenu().getPopupMenu();
      List<String> labels = new ArrayList<String>();
      for (Component c : menu.getComponents()) {
        if (c instanceof JMenu) {
          JMenu submenu = (JMenu)c;
          // The submenu is selected before its components are read.
          submenu.setSelected(true);
          labels.add(submenu.getText() + ":");
          for (Component item : submenu.getMenuComponents()) {
            labels.add((((JMenuItem)item).isEnabled() ? "+" : "-") + ((JMenuItem)item).getText());
          }
        } else if (c instanceof JMenuItem) {
          labels.add(((JMenuItem)c).getText());
        }
      }
      // The popup is hidden again before the list is returned.
      menu.setVisible(false);
      return labels;
    });
    assertTrue(popup.toString(), popup.contains("Find Usages..."));
    int submenu = popup.indexOf("Refactor:");
    // Everything after "Refactor:" is taken as its items; with no such entry, indexOf gives -1 and
    // the sublist is the whole popup.
    List<String> items = popup.subList(submenu + 1, popup.size());
    assertTrue(popup.toString(), !items.isEmpty());
    // The Refactor submenu either shows only the disabled placeholder or lists only enabled items.
    assertTrue(popup.toString(), items.equals(Arrays.asList("-No Refactorings Available"))
               || items.stream().allMatch(s -> s.startsWith("+")));
  }
}
