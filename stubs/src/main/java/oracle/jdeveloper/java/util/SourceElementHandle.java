/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.java.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;

import oracle.javatools.buffer.OffsetMark;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;

/**
 * Holds on to a source element while its file is edited: an offset mark follows its start in the
 * file's buffer. After release, getElement gives null.
 */
public class SourceElementHandle
{
  private final PropertyChangeSupport _changeSupport = new PropertyChangeSupport(this);
  private final URL _url;
  private SourceElement _element;
  private TextBuffer _textBuffer;
  private OffsetMark _offsetMark;

  public SourceElementHandle(SourceElement element)
  {
    _element = element;
    SourceFile sourceFile = element.getOwningSourceFile();
    _url = sourceFile.getURL();
    _textBuffer = sourceFile.getTextBuffer();
    _offsetMark = _textBuffer.addOffsetMark(element.getStartOffset());
  }

  public SourceElement getElement()
  {
    return _element;
  }

  public URL getURL()
  {
    return _url;
  }

  /**
   * The element's start as it is now, or -1 after release.
   */
  public int getOffset()
  {
    return _offsetMark == null ? -1 : _offsetMark.getOffset();
  }

  public void release()
  {
    if (_textBuffer != null)
    {
      _textBuffer.removeOffsetMark(_offsetMark);
      _textBuffer = null;
      _offsetMark = null;
      _element = null;
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    _changeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    _changeSupport.removePropertyChangeListener(listener);
  }
}
