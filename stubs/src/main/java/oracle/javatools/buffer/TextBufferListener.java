/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.buffer;

/**
 * Told about every change of a TextBuffer, after the change is made.
 */
public interface TextBufferListener
{
  void insertUpdate(TextBuffer buffer, int offset, int count, char[] insertedData);

  void removeUpdate(TextBuffer buffer, int offset, int count, char[] removedData);

  void attributeUpdate(TextBuffer buffer, int attribute);
}
