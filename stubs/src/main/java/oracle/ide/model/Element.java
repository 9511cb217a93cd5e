/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

/** An object of the IDE model: a node, a folder, or what a navigator shows. */
public interface Element extends Displayable {
  Attributes getAttributes();

  /** The object this element stands for; a node returns itself. */
  Object getData();
}
