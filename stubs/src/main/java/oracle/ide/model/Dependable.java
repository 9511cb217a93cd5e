/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

/** One dependency of a project; its source is the element depended on. */
public interface Dependable {
  Element getSource();
}
