/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.index;

/**
 * What an index query looks for. The index hands each file's text to matches.
 */
public abstract class QueryCriteria
{
  public abstract boolean matches(CharSequence text);
}
