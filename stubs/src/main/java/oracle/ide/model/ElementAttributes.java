/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

/** Bits of an element's Attributes. */
public final class ElementAttributes {
  public static final int RENAMEABLE = 1;

  private ElementAttributes() {
  }
}
