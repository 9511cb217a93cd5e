package oracle.jdevimpl.refactoring.debugger;

import oracle.ide.Addin;
import oracle.ide.extension.RegisteredByExtension;
import oracle.jdeveloper.refactoring.RefactoringManager;
import oracle.jdevimpl.runner.debug.BreakpointRefactoringHandler;

/**
 * Class for providing Breakpoint Refactoring Support
 *
 * registered by extension.xml
 *
 */
@RegisteredByExtension("oracle.jdeveloper.refactoring")
final class RefactoringBreakpointSupport implements Addin
{
  @Override
  public void initialize()
  {
    // Register the breakpoint URL handler
    RefactoringManager mgr = RefactoringManager.getRefactoringManager();
    // Without a refactoring manager, no breakpoint handler is registered.
    if( mgr == null )
      return;

    mgr.registerUrlHandler(new BreakpointRefactoringHandler(), 0.5d);
  }
}
