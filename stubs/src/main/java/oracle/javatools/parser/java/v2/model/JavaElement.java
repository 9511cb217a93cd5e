/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

/**
 * A resolved element of the Java model: a type, member, variable or package.
 */
public interface JavaElement {
  /** The element kind: 3 class, 5 field, 7 local variable or parameter, 8 method or constructor. */
  int getElementKind();

  /** The declaration in source, or null when the element has none (a library element). */
  SourceElement getSourceElement();
}
