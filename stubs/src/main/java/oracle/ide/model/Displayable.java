/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

import javax.swing.Icon;

/** Something that can show itself in a list or tree. */
public interface Displayable {
  String getShortLabel();

  String getLongLabel();

  Icon getIcon();
}
