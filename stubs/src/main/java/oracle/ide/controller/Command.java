/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controller;

import oracle.ide.Context;
import oracle.ide.model.Node;

/**
 * An undoable command, run by the CommandProcessor. doit and undo return 0 on success.
 */
public abstract class Command
{
  protected Context context;
  private final int _id;
  private final int _type;
  private final String _name;

  public Command(int id, int type)
  {
    this(id, type, null);
  }

  public Command(int id, int type, String name)
  {
    _id = id;
    _type = type;
    _name = name;
  }

  public abstract int doit() throws Exception;

  /**
   * Commands that cannot be undone keep this, which does nothing.
   */
  public int undo() throws Exception
  {
    return 0;
  }

  public String getName()
  {
    return _name;
  }

  public Context getContext()
  {
    return context;
  }

  public void setContext(Context context)
  {
    this.context = context;
  }

  /**
   * The nodes whose content the command changes.
   */
  public Node[] getAffectedNodes()
  {
    return new Node[0];
  }
}
