/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.model;

/** A set of ElementAttributes bits. */
public class Attributes {
  private final int _bits;

  public Attributes(int bits) {
    _bits = bits;
  }

  public boolean isSet(int attribute) {
    return (_bits & attribute) == attribute;
  }
}
