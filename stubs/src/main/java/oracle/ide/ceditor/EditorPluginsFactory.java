/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.ceditor;

import java.util.List;

import oracle.ide.Context;

/**
 * Makes the editor plugins (oracle.javatools.editor.plugins.EditorPlugin) for each code editor
 * that opens.
 */
public interface EditorPluginsFactory {
  List createPlugins(Context context);
}
