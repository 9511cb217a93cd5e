/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdevimpl.runner.debug;

/**
 * The debugger. The breakpoints themselves are kept by Breakpoint.allBreakpoints(); this
 * stand-in has no breakpoints window and no debuggee, so the notifications have nothing to
 * refresh.
 */
public final class JDebugger {
  private static final JDebugger INSTANCE = new JDebugger();

  private JDebugger() {
  }

  public static JDebugger getInstance() {
    return INSTANCE;
  }

  /** Told after a breakpoint's location was changed by a refactoring. */
  public void breakpointHasBeenRefactored(Breakpoint bp) {
  }

  /** Told after breakpoints were added or removed. */
  public void updateBreakpointsWindow() {
  }
}
