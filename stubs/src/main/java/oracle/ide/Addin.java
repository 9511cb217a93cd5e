/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide;

/** An extension the IDE creates by name from its manifest and then initializes. */
public interface Addin {
  void initialize();
}
