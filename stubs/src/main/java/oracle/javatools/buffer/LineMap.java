/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.buffer;

import java.util.Arrays;

/**
 * Maps offsets of a text to lines and back. Lines count from 0; a line ends before its
 * terminator ("\n", "\r\n" or "\r").
 */
public class LineMap
{
  private final int[] _lineStarts;
  private final int[] _lineEnds;

  LineMap(CharSequence text)
  {
    int length = text.length();
    int[] starts = new int[16];
    int[] ends = new int[16];
    int count = 0;
    int start = 0;
    for (int i = 0; i <= length; i++)
    {
      boolean atEnd = i == length;
      char c = atEnd ? 0 : text.charAt(i);
      if (atEnd || c == '\n' || c == '\r')
      {
        if (count == starts.length)
        {
          starts = Arrays.copyOf(starts, count * 2);
          ends = Arrays.copyOf(ends, count * 2);
        }
        starts[count] = start;
        ends[count] = i;
        count++;
        if (c == '\r' && i + 1 < length && text.charAt(i + 1) == '\n')
          i++;
        start = i + 1;
      }
    }
    _lineStarts = Arrays.copyOf(starts, count);
    _lineEnds = Arrays.copyOf(ends, count);
  }

  /**
   * The line holding the offset. Offsets past the end give the last line, negative ones line 0.
   */
  public int getLineFromOffset(int offset)
  {
    int index = Arrays.binarySearch(_lineStarts, offset);
    if (index < 0)
      index = -index - 2;
    return Math.max(0, Math.min(index, _lineStarts.length - 1));
  }

  public int getLineStartOffset(int line)
  {
    return _lineStarts[checkLine(line)];
  }

  /**
   * The offset just past the line's last character, where its terminator (if any) starts.
   */
  public int getLineEndOffset(int line)
  {
    return _lineEnds[checkLine(line)];
  }

  private int checkLine(int line)
  {
    if (line < 0 || line >= _lineStarts.length)
      throw new IndexOutOfBoundsException("line " + line + " of " + _lineStarts.length);
    return line;
  }
}
