/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide;

import java.util.Arrays;
import java.util.List;

/** The arguments the IDE was started with, and whether it shows a user interface. */
public class IdeArgs {
  private final List<String> _args;
  private final boolean _createUI;

  public IdeArgs(String[] args, boolean createUI) {
    _args = Arrays.asList(args.clone());
    _createUI = createUI;
  }

  public boolean hasArg(String arg) {
    return _args.contains(arg);
  }

  public boolean getCreateUI() {
    return _createUI;
  }
}
