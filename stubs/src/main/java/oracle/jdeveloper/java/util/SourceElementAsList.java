/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.java.util;

import java.util.ArrayList;
import java.util.List;

import oracle.javatools.parser.java.v2.model.SourceElement;

/**
 * Flattens a source element tree into a list.
 */
public final class SourceElementAsList
{
  private SourceElementAsList()
  {
  }

  /**
   * The element and its descendants, in source order (parents before children), that have one of
   * the symbol kinds; all of them when no kind is given.
   */
  public static List<SourceElement> asList(SourceElement element, int... kinds)
  {
    List<SourceElement> list = new ArrayList<SourceElement>();
    collect(element, kinds, list);
    return list;
  }

  private static void collect(SourceElement element, int[] kinds, List<SourceElement> list)
  {
    if (hasKind(element, kinds))
      list.add(element);
    for (SourceElement child : element.getChildren())
      collect(child, kinds, list);
  }

  private static boolean hasKind(SourceElement element, int[] kinds)
  {
    if (kinds.length == 0)
      return true;
    int kind = element.getSymbolKind();
    for (int k : kinds)
    {
      if (k == kind)
        return true;
    }
    return false;
  }
}
