/*
 * Records one usage as a span of text in a node's buffer and tracks whether that span has been
 * disturbed since it was recorded. Every constructor resolves a TextNode and hands it to init,
 * which acquires the buffer, places an offset mark at the start so the position follows later
 * edits, and saves the original text. Unless the validity type is VALIDITY_IGNORE, the entry
 * listens to the buffer: insert and remove events are checked against the span by validity type,
 * and attribute value 4 triggers a comparison with the saved text. Invalidation is reported once
 * as a VALID property change, and release undoes what init acquired.
 */
package oracle.jdeveloper.refactoring.model;

import java.net.URL;

import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.javatools.buffer.OffsetMark;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferListener;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;

public class UsageEntry extends BaseUsageEntry
                        implements TextBufferListener
{

  /**
   * VALIDITY_IGNORE never registers a listener, VALIDITY_RANGE invalidates on edits touching the
   * span, and VALIDITY_BUFFER invalidates on any insert or remove.
   */
  public static final int VALIDITY_IGNORE = 0;
  public static final int VALIDITY_RANGE = 1;
  public static final int VALIDITY_BUFFER = 2;
  
  private TextNode    _textNode;
  private int         _validityType;
  private int         _length;
  private boolean     _valid = true;
  private OffsetMark  _offsetMark;
  private TextBuffer  _textBuffer;
  private String      _originalText;
  private int         _originalOffsetPos;
  
  public UsageEntry(Project  project,
                    TextNode textNode,
                    int      offset,
                    int      length,
                    int      usageType)
  {
    super(project, usageType);
    init(textNode, length, offset, VALIDITY_RANGE);
  }
  
  /**
   * Looks the node up without creating it, so a missing node reaches init as null and raises
   * NullPointerException, and a node that is not a TextNode fails the cast.
   */
  public UsageEntry(Project project,
                    URL     url, 
                    int     offset,
                    int     length,
                    int     usageType,
                    int     validityType)
  {
    super(project, usageType);
    Node        node = NodeFactory.find(url);
    init((TextNode)node, length, offset, validityType);
  }
  
  /**
   * The span covers the element's source range: start 20 and end 27 give length 7, and an element
   * whose start equals its end is rejected by init.
   */
  public UsageEntry(Project       project,
                    SourceElement sourceElement,
                    int           usageType,
                    int           validityType)
  {
    super(project, usageType);
    SourceFile    owningFile = sourceElement.getOwningSourceFile();
    int           startOffset = sourceElement.getStartOffset();
    int           endOffset = sourceElement.getEndOffset();
    TextNode      node = (TextNode)NodeFactory.find(owningFile.getURL());
    init(node, endOffset - startOffset, startOffset, validityType);
  }

  
  public static UsageEntry createEntry(Project project,
                                       URL     url, 
                                       int     offset,
                                       int     length)
  {
    // The usage type defaults to TYPE_USAGE.
    return createEntry(project, url, offset, length, BaseUsageEntry.TYPE_USAGE);
  }
  
  /**
   * Unlike the constructors, uses findOrCreate and returns null instead of throwing when the node
   * is not a TextNode or the factory throws either caught exception.
   */
  public static UsageEntry createEntry(Project project,
                                       URL     url, 
                                       int     offset,
                                       int     length,
                                       int     usageType)
  {
    UsageEntry    usageEntry = null;
    
    try
    {
      Node          node = NodeFactory.findOrCreate(url);

      if (node instanceof TextNode)
      {
        TextNode      textNode = (TextNode)node;
  
        usageEntry = new UsageEntry(project,
                                    textNode,
                                    offset,
                                    length,
                                    usageType);
      }
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
    
    return usageEntry;
  }

  private void init(TextNode textNode,
                    int      length, 
                    int      offset, 
                    int      validityType)
  {
    // The checks run before the buffer is acquired, so a rejected argument leaves no buffer
    // acquisition, mark or listener behind.
    if (textNode == null)
    {
      throw new NullPointerException();
    }
    
    if (length <= 0)
    {
      throw new IllegalArgumentException();
    }
    
    if (offset < 0)
    {
      throw new IllegalArgumentException();
    }
    
    _textNode = textNode;
    // Acquired here and given back in release, so each entry holds one acquisition until then.
    _textBuffer = textNode.acquireTextBuffer();
    _length = length;
    _validityType = validityType;
    _originalOffsetPos = offset;
    _offsetMark = _textBuffer.addOffsetMark(_originalOffsetPos);
    // Saved for the comparison made in attributeUpdate.
    _originalText = _textBuffer.getString(offset, length);
    
    if (_validityType != VALIDITY_IGNORE)
    {
      _textBuffer.addTextBufferListener(this);
    }
  }
   
  public void release()
  {
    // The null check makes a second call do nothing; after release the mark is gone, so getOffset
    // must not be called.
    if (_textBuffer != null)
    {
      _textBuffer.removeOffsetMark(_offsetMark);
      _offsetMark = null;
      _textBuffer.removeTextBufferListener(this);
      _textBuffer = null;
      _textNode.releaseTextBuffer();
    }    
  }

  public boolean isValid()
  {
    return _valid;
  }

  public TextNode getTextNode()
  {
    return _textNode;
  }

  public URL getURL()
  {
    return _textNode.getURL();
  }
  
  public TextBuffer getTextBuffer()
  {
    return _textBuffer;
  }
  
  public int getOffset()
  {
    return _offsetMark.getOffset();
  }
  
  public int getLength()
  {
    return _length;
  }

  public void insertUpdate(TextBuffer buffer, 
                           int        offset, 
                           int        count, 
                           char[]     insertedData)
  {
    whenTextChangesAt(offset, count);
  }
  
  public void removeUpdate(TextBuffer buffer, 
                           int        offset, 
                           int        count, 
                           char[]     removedData)
  {
    whenTextChangesAt(offset, count);
  }

  public void attributeUpdate(TextBuffer buffer, 
                              int        attribute)
  {
    switch (attribute)
    {
    // Only attribute value 4 is handled: it re-reads the span at the mark's current offset and
    // invalidates when the span now runs past the buffer end or its text differs from the saved
    // text.
    case 4:
      {
        // See if there is still an associated string in the buffer
        int     offset = getOffset();
        int     bufferLength = _textBuffer.getLength();
        
        if (offset + _length <= bufferLength)
        {
          // See whether the text still matches
          String  newString = _textBuffer.getString(offset, _length);
          
          if (!_originalText.equals(newString))
          {
            whenTextHasChanged();
          }
        }
        else
        {
          whenTextHasChanged();
        }
      }
      break;

    default:
      break;
    }
  }
  
  private void whenTextChangesAt(int offset, int count)
  {
    boolean     isInRange;
    int         myOffset = _offsetMark.getOffset();
    
    switch (_validityType)
    {
    case VALIDITY_RANGE:
      // Both ends are inclusive: with the entry at 10 and length 5 the span is 10..15, so an edit
      // at 15, or one from 8 with count 2, invalidates it, while an edit starting at 16 does not.
      isInRange = intersects(offset, 
                             offset + count,
                             myOffset) ||
                  intersects(myOffset,
                             myOffset + _length,
                             offset);
      break;
      
    case VALIDITY_BUFFER:
      isInRange = true;
      break;
      
    // Any other type, VALIDITY_IGNORE included, never counts an edit as touching the span.
    default:
      isInRange = false;
      break;
    }
    
    if (isInRange)
    {
      whenTextHasChanged();
    }      
  }
  
  private static boolean intersects(int min, int max, int number)
  {
      return (min <= number) && (number <= max);
  }
  
  private void whenTextHasChanged()
  {
    // Mark this entry as invalid and fire a property change event
    
    if (_valid)
    {
      _valid = false;
      fireProperyChange("VALID",
                        Boolean.TRUE,
                        Boolean.FALSE);
    }    
  }
}
