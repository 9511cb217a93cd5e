/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.log;

import javax.swing.Icon;

import oracle.ide.help.HelpInfo;
import oracle.ide.view.View;

/**
 * A tab of the log window. LogManager sets its owner when the page is added and clears it when
 * the page is removed.
 */
public class LogPage extends View {
  private LogOwner _owner;
  private String _title;

  public LogPage() {
  }

  public LogPage(String title) {
    _title = title;
  }

  public LogOwner getOwner() {
    return _owner;
  }

  public void setOwner(LogOwner owner) {
    _owner = owner;
  }

  /** The tab label. */
  public String getTitleName() {
    return _title;
  }

  public Icon getTabIcon() {
    return null;
  }

  public HelpInfo getHelpInfo() {
    return null;
  }
}
