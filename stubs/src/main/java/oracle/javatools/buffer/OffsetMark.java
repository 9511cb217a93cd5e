/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.buffer;

/**
 * A position in a TextBuffer that moves with the edits made before it.
 */
public class OffsetMark
{
  private int _offset;

  OffsetMark(int offset)
  {
    _offset = offset;
  }

  public int getOffset()
  {
    return _offset;
  }

  void setOffset(int offset)
  {
    _offset = offset;
  }
}
