/*
 * Represents one usage found by a refactoring search and keeps its source element through a
 * handle. The entry reports the handle's current URL and offset and the element's length. The
 * constructor registers the entry as a listener on the handle, and each change the handle reports
 * is passed on to the entry's own listeners. release must be called to detach the listener and
 * free the handle. When the element no longer exists, the length is 0, isValid is false and
 * getSourceElementOrThrow aborts.
 */
package oracle.jdeveloper.refactoring.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import oracle.ide.model.Project;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.jdeveloper.java.util.SourceElementHandle;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdevimpl.refactoring.util.AbortedOperationException;

public class SourceElementEntry
  extends BaseUsageEntry
  implements PropertyChangeListener
{
  /**
   * Owned by this entry from construction until release.
   */
  private SourceElementHandle _sourceElementHandle;

  public SourceElementEntry(Project project, SourceElement sourceElement,
                            int usageType)
  {
    super(project, usageType);
    _sourceElementHandle = new SourceElementHandle(sourceElement);
    _sourceElementHandle.addPropertyChangeListener(this);
  }

  public void release()
  {
    // Detaches first so the handle stops notifying this entry before it is released.
    _sourceElementHandle.removePropertyChangeListener(this);
    _sourceElementHandle.release();
  }
  public URL getURL()
  {
    return _sourceElementHandle.getURL();
  }

  public int getOffset()
  {
    return _sourceElementHandle.getOffset();
  }

  /**
   * Get the length of the matched source element, or 0 if it is gone.
   */
  public int getLength()
  {
    int length = 0;
    SourceElement element = getSourceElement();
    if (element != null)
    {
      int startOffset = element.getStartOffset();
      int endOffset = element.getEndOffset();
      // The length is end minus start, e.g. start 120 and end 135 give 15.
      length = endOffset - startOffset;
    }
    return length;
  }

  public SourceElement getSourceElement()
  {
    return _sourceElementHandle.getElement();
  }

  public SourceElement getSourceElementOrThrow()
    throws AbortedOperationException
  {
    SourceElement sourceElement = getSourceElement();
    // A missing element aborts the operation, and the message names the file by its platform path.
    if (sourceElement == null)
    {
      URL url = getURL();
      String platformPathName = URLFileSystem.getPlatformPathName(url);
      throw new AbortedOperationException("The content of the file has changed:" +
                                          platformPathName);
    }
    return sourceElement;
  }

  public boolean isValid()
  {
    SourceElement element = getSourceElement();
    if (element == null)
      return false;
    return true;
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    String propertyName = evt.getPropertyName();
    Object oldValue = evt.getOldValue();
    Object newValue = evt.getNewValue();
    // Passes the event on under the same property name with the same old and new values.
    fireProperyChange(propertyName, oldValue, newValue);
  }
}
