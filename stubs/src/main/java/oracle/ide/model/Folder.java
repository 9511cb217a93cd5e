/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

/** An element that holds other elements. */
public interface Folder extends Element {
  boolean canRemove(Element element);
}
