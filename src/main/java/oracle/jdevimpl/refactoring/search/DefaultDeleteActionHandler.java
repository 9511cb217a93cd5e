/*
 * Supplies the search criteria for a safe delete of the handler's nodes, collecting each node's
 * URL into an array in iteration order and passing it to SafeDeleteFilesCriteria.
 */
package oracle.jdevimpl.refactoring.search;

import java.net.URL;
import java.util.Collection;

import oracle.ide.Context;
import oracle.ide.model.Node;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteFilesCriteria;
import oracle.jdeveloper.refactoring.model.AbstractDeleteActionHandler;
import oracle.jdeveloper.refactoring.model.SearchCriteria;

public final class DefaultDeleteActionHandler
  extends AbstractDeleteActionHandler<Node>
{
  public DefaultDeleteActionHandler(Context context)
  {
    super(context);
  }

  @Override
  protected SearchCriteria getSearchCriteria()
  {
    final URL[] urls;
    final Collection<Node> nodes = getNodes();
    // The array is sized from the collection so each node fills exactly one slot.
    urls = new URL[nodes.size()];

    int i = 0;
    for (Node node : nodes)
    {
      urls[i++] = node.getURL();
    }

    return new SafeDeleteFilesCriteria(urls);
  }
}
