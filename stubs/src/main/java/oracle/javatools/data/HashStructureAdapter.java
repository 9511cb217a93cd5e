/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.data;

/**
 * Base of typed views over a HashStructure.
 */
public abstract class HashStructureAdapter {
  protected final HashStructure _hash;

  protected HashStructureAdapter(HashStructure hash) {
    _hash = hash;
  }

  /** Returns the structure stored under key in parent's structure, creating it when missing. */
  protected static HashStructure findOrCreate(HashStructureAdapter parent, String key) {
    return parent._hash.getOrCreateHashStructure(key);
  }
}
