/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

/** Describes one kind of project content, known by its key. */
public class ContentSetProvider {
  private final String _key;
  private final boolean _javaSources;

  public ContentSetProvider(String key, boolean javaSources) {
    _key = key;
    _javaSources = javaSources;
  }

  public String getKey() {
    return _key;
  }

  public boolean canContainJavaSources() {
    return _javaSources;
  }
}
