/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.navigator;

import oracle.ide.view.View;

/**
 * A navigator tree view; its context's selection is the selected nodes.
 */
public class NavigatorWindow extends View {
}
