/*
 * Groups usage entries that lie on one source line, kept sorted by offset with no two at the same
 * offset, and renders them as one styled line of text. setAttributedString takes the line's text,
 * marks each entry's span bold and oblique, and keeps it as the base. getAttributedString derives
 * a cached display copy from that base with leading whitespace trimmed, struck through if any
 * entry is invalid and grey if any is excluded or invalid. Adding, removing or re-including
 * entries, or a VALID change on a member, drops the cached copy so the next call rebuilds it.
 * Several methods read the first entry for the URL, text node and navigation, so entries must be
 * added before those are called.
 */
package oracle.jdevimpl.refactoring.preview.model;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.ArrayList;

import oracle.ide.model.NodeFactory;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;

public class UsagesLeaf
{
  /**
   * Entries in ascending offset order; index 0 is the leftmost usage, which getURL, getTextNode,
   * goToChange and the first-offset getters rely on.
   */
  private ArrayList<BaseUsageEntry> _usageEntries = new ArrayList<BaseUsageEntry>(2);
  /**
   * Line text with usage spans styled, as given to setAttributedString; its spans are set only
   * there, not when entries change later.
   */
  private AttributedString _baseAttributedString;
  /**
   * Cached display string derived from the base; null means it must be rebuilt on the next
   * getAttributedString call.
   */
  private AttributedString _attributedString;
  
  public UsagesLeaf()
  {
  }

  public void addChange(BaseUsageEntry usageEntry)
  {
    int offset = usageEntry.getOffset();
    boolean isDup = false;

    // Iterate through the usage entries that are already part of this leaf to make sure
    // that the entry being added is not a duplicate.
    int bestInsertionPlace;
    // The scan stops at the first entry whose offset is at least the new one. Example: with
    // offsets 10 and 30, adding 20 stops at index 1, giving 10, 20, 30; adding 30 is a duplicate
    // and is ignored; adding 40 runs past the end and is appended at index 2.
    for(bestInsertionPlace=0; bestInsertionPlace<_usageEntries.size(); bestInsertionPlace++)
    {
      BaseUsageEntry change_i = _usageEntries.get(bestInsertionPlace);
      int offset_i = change_i.getOffset();
      if(offset == offset_i)
      {
        // The usage entry is being added twice - not a good idea!
        isDup = true;
        break;
      }
      else if(offset <= offset_i)
      {
        // The entry is being added in next place
        break;
      }
    }
    if(!isDup)
    {
      _usageEntries.add(bestInsertionPlace, usageEntry);
      // The cached display string reflects the entries' states, so it is dropped whenever the set
      // of entries changes.
      clearAttributedString();
    }
  }
  
  public int getEntryCount()
  {
    return _usageEntries.size();
  }

  public void removeChange(BaseUsageEntry usageEntry)
  {
    if(_usageEntries.remove(usageEntry))
    {
      clearAttributedString();
    }
  }
  
  public void removeAllChanges()
  {
    // Removal goes through removeChange so each step clears the cache; the loop ends once the list
    // is empty.
    while(!_usageEntries.isEmpty())
    {
      BaseUsageEntry usageEntry = _usageEntries.get(0);
      removeChange(usageEntry);
    }
  }

  public void whenUsageEntryChanged(
    BaseUsageEntry usageEntry, 
    PropertyChangeEvent event)
  {
    if(event.getPropertyName() == "VALID")
    {
      // If the VALID property of that usage entry has changed,
      // we clear the 'attribute string' so that 
      // the getAttributedString() call re-creates it,
      // which will use the updated VALID property.

      for(int i=0; i<_usageEntries.size(); i++)
      {
        BaseUsageEntry usageEntry_i = _usageEntries.get(i);
        // Identity check: only an event for an entry held by this leaf invalidates the cache.
        if(usageEntry == usageEntry_i)
        {
          clearAttributedString();
          return;
        }
      }
    }
  }

  private void clearAttributedString()
  {
    _attributedString = null;
  }

  public void goToChange(boolean focusEditor)
  {
    // Requires at least one entry; navigates to the entry with the lowest offset.
    BaseUsageEntry firstUsageEntry = _usageEntries.get(0);
    firstUsageEntry.goToChange(focusEditor, false);
  }

  
  public AttributedString getAttributedString()
  {
    // Until setAttributedString has been called there is nothing to render, so callers get null.
    if(_baseAttributedString == null)
    {
      return null;
    }
    
    if(_attributedString == null)
    {
      // Iterate through the usage entries of this leaf to determine the value for 'valid' and 'included'
      boolean valid = true;
      boolean included = true;
      // With no entries both flags stay true and the copy gets no extra styling.
      for(int i=0; i<_usageEntries.size(); i++)
      {
        BaseUsageEntry usageEntry = _usageEntries.get(i);
        valid = valid && usageEntry.isValid();
        included = included && usageEntry.isIncluded();
      }
      // An invalid leaf is also shown as excluded, so it is both struck through and grey.
      included = included && valid;
    
      // Skip the leading whitespace of the base attributed string
      
      int whiteCharCount = 0;
      AttributedCharacterIterator iterator = _baseAttributedString.getIterator();
      for(char c=iterator.current(); 
          c != CharacterIterator.DONE; 
          c=iterator.next()) 
      {
        if(Character.isWhitespace(c)) 
        {
          ++whiteCharCount;
        } 
        else 
        {
          break;
        }
      } 
      // Copies the base from the first non-whitespace character to the end, keeping its bold and
      // oblique spans. Example: base text "    foo(x)" gives whiteCharCount 4 and a copy of
      // indexes 4 through 10.
      _attributedString = 
        new AttributedString(iterator, 
                             whiteCharCount, 
                             iterator.getEndIndex());
      if(!valid)
      {
        // Attributes added without a range apply to the whole trimmed string.
        _attributedString.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
      }
      if(!included)
      {
        _attributedString.addAttribute(TextAttribute.FOREGROUND, Color.LIGHT_GRAY);
      }
    }
    return _attributedString;
  }
  
  public boolean hasIncludedChanges()
  {
    // Returns false on an empty leaf, as hasExcludedChanges does, while areAllValid returns true
    // on an empty leaf.
    for(int i=0; i<_usageEntries.size(); i++)
    {
      BaseUsageEntry usageEntry = _usageEntries.get(i);
      if(usageEntry.isIncluded())
      {
        return true;
      }
    }
    return false;
  }

  public boolean hasExcludedChanges()
  {
    for(int i=0; i<_usageEntries.size(); i++)
    {
      BaseUsageEntry usageEntry = _usageEntries.get(i);
      if(!usageEntry.isIncluded())
      {
        return true;
      }
    }
    return false;
  }

  public boolean areAllValid()
  {
    for(int i=0; i<_usageEntries.size(); i++)
    {
      BaseUsageEntry usageEntry = _usageEntries.get(i);
      if(!usageEntry.isValid())
      {
        return false;
      }
    }
    return true;
  }
    
  public void setIncludedStates(boolean state)
  {
    for(int i=0; i<_usageEntries.size(); i++)
    {
      BaseUsageEntry usageEntry = _usageEntries.get(i);
      usageEntry.setIncluded(state);
    }
    // Inclusion drives the grey foreground, so the cached copy must be rebuilt.
    clearAttributedString();
  }
  
  public boolean isSameLine(BaseUsageEntry usageEntry)
  {
    // An empty leaf accepts any entry.
    if(_usageEntries.isEmpty())
    {
      return true;
    }
    BaseUsageEntry firstUsageEntry = _usageEntries.get(0);
    boolean isSameUrl = firstUsageEntry.getURL().equals(usageEntry.getURL());
    if(isSameUrl)
    {                      
      int offset = usageEntry.getOffset();  
      int length = usageEntry.getLength();
      int firstOffset = firstUsageEntry.getOffset();  
      int firstLength = firstUsageEntry.getLength();
      TextNode textNode = getTextNode();
      TextBuffer textBuffer = textNode.acquireTextBuffer();
      try
      {
        LineMap lineMap = textBuffer.getLineMap();
        return 
          (lineMap.getLineFromOffset(offset) == lineMap.getLineFromOffset(firstOffset)) &&
          (lineMap.getLineFromOffset(offset+length) == lineMap.getLineFromOffset(firstOffset+firstLength));
      } 
      finally
      {
        // The buffer acquired above is released even if the line lookup throws.
        textNode.releaseTextBuffer();
      }
    }
    return false;
  }

  public int getFirstOffset()
  {
    // -1 signals an empty leaf.
    return _usageEntries.isEmpty() ? -1 : _usageEntries.get(0).getOffset();
  }

  public int getFirstLength()
  {
    return _usageEntries.isEmpty() ? -1 : _usageEntries.get(0).getLength();
  }

  
  public URL getURL()
  {
    if(_usageEntries.size()==0)
    {
      return null;
    }
    BaseUsageEntry firstUsageEntry = _usageEntries.get(0);
    return firstUsageEntry.getURL();
  }
  
  
  public TextNode getTextNode()
  {
    TextNode ret = null;
    // Requires a non-empty leaf; any failure to find or create the node is printed and yields
    // null.
    BaseUsageEntry usageEntry = _usageEntries.get(0);
    URL url = usageEntry.getURL();
    try
    {
      ret = (TextNode)NodeFactory.findOrCreate(url);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return ret;
  }
  
  public void setAttributedString(AttributedString attributedString)
  {
    // The given string is styled in place; its index 0 must correspond to the start of the first
    // entry's line.
    _baseAttributedString = attributedString;

    TextNode textNode = getTextNode();
    TextBuffer textBuffer = textNode.acquireTextBuffer();
    try
    {
      // The read lock covers all line map lookups and is released before the buffer itself, in
      // reverse order of acquisition.
      textBuffer.readLock();
      try
      {
        // All usage entries of a leaf are on the same line,
        // so the line information is computed only for the first entry.
        int line = -1; 
        int lineStartOffset = -1; 
        int lineEndOffset = -1; 
        for(BaseUsageEntry usageEntry: _usageEntries)
        {
          int offset = usageEntry.getOffset();
          if(line == -1)
          {
            LineMap lineMap = textBuffer.getLineMap();
            line = lineMap.getLineFromOffset(offset);
            lineStartOffset = lineMap.getLineStartOffset(line);
            lineEndOffset = lineMap.getLineEndOffset(line);
          }
          // Converts the document offset to an index in the line string. Example: a line starting
          // at 200 and an entry at 212 with length 5 style indexes 12 to 17.
          offset -= lineStartOffset;
          int endIndex = offset + usageEntry.getLength();
          try
          {
            _baseAttributedString.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, offset, endIndex);
            _baseAttributedString.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, offset, endIndex);
          }
          catch(IllegalArgumentException e)
          {
            String message = "Invalid usage entry: "+URLFileSystem.getPlatformPathName(usageEntry.getURL())+" (offset="+usageEntry.getOffset()+", length="+usageEntry.getLength()+", line="+line+", lineStartOffset="+lineStartOffset+", lineEndOffset="+lineEndOffset+")";
            // addAttribute rejects ranges outside the string; the rethrow adds the path, offsets
            // and line bounds so a mismatched entry can be traced.
            throw new IllegalArgumentException(message, e);
          }
        }
      }
      finally
      {
        textBuffer.readUnlock();
      }
    }
    finally
    {
      textNode.releaseTextBuffer();
    }
  }
}
