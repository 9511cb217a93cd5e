/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.help;

/**
 * The help topic of a view.
 */
public class HelpInfo {
  private final String _topicId;

  public HelpInfo(String topicId) {
    _topicId = topicId;
  }
}
