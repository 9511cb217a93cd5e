/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.refactoring;

/** Base of the IDE's refactoring manager; the refactoring addin sets INSTANCE. */
public abstract class RefactorManager {
  protected static RefactorManager INSTANCE;

  public static RefactorManager getRefactorManager() {
    return INSTANCE;
  }
}
