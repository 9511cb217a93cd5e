/*
 * Turns requested text ranges into colored AttributedStrings, grouped by file, so each file is
 * read and colored only once. Callers first register ranges with addOffset, then call run once,
 * then fetch each result with getAttributedString using the same URL and offset. run reads each
 * file's whole text under a read lock. It widens every range to whole lines and makes one
 * SourceColorizer call per file for all of its ranges.
 */
package oracle.jdevimpl.refactoring.preview.model;

import java.net.URL;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import oracle.ide.model.NodeFactory;
import oracle.ide.model.TextNode;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.util.MultiMap;
import oracle.jdeveloper.sourcecolors.SourceColorizer;

/**
  * This class is used to accelerate parse times when retrieving attributed
  * strings for rendering of the lines which need to be rendered in the tree nodes.
  */
public class ParseOptimizer {

  /**
   * One requested range in a file; _attributedString stays null until parseURL fills it, and stays
   * null if parsing that file fails.
   */
  static class Entry implements Comparable {
    
    int _offset;
    int _length;
    
    AttributedString _attributedString;

    public Entry (int offset, int length) {
      _offset = offset; 
      _length = length; 
    }

    /**
     * Orders entries by start offset so parseURL can build its range arrays in ascending order.
     */
    public int compareTo (Object o) {
      Entry other = (Entry)o;
      return _offset - other._offset;
    }
  }
  
  //         URL         ->         List of Line Offsets
  private MultiMap<URL, Entry> _urlToOffset = new MultiMap<URL, Entry>();

  //-------------------------------------------------------------------------
  public void addOffset (URL url, int offset, int length) {
    Entry entry = new Entry (offset, length);
    
    // A repeated offset for the same URL adds a second entry; lookups return only the first match.
    _urlToOffset.add (url, entry);
  }
  
  //-------------------------------------------------------------------------
  public void run () {
    Set<URL> urls = _urlToOffset.keySet();
    for (URL url : urls) {
      parseURL (url);
    }
  }
  
  //-------------------------------------------------------------------------
  public AttributedString getAttributedString (URL url, int offset) {
    
    // Linear scan over this URL's entries; gives null when no entry has exactly this offset or its
    // parse failed.
    for (Entry entry: _urlToOffset.get (url)) {
      if (entry._offset == offset) {
        return entry._attributedString;
      }
    }
    
    return null;
  }
  
  //-------------------------------------------------------------------------
  /**
    * Convert the offsets in the specified URL into an array of attributed 
    * strings for those lines.
    * 
    * @param url the URL of the file.
    */
  private void parseURL (URL url) {
    
    try {
      TextNode node   = (TextNode) NodeFactory.findOrCreate (url);
      String   language = SourceColorizer.getLanguage (url);

      TextBuffer textBuffer = node.acquireTextBuffer();

      try {
        textBuffer.readLock();
        try {
          String string  = textBuffer.getString (0, textBuffer.getLength());
          LineMap lineMap  = textBuffer.getLineMap();
          
          // The copy holds the same Entry objects as the map, so sorting it leaves the map alone
          // while results written below are still seen by getAttributedString.
          List<Entry> segments = new ArrayList<Entry>(_urlToOffset.get (url));
          Collections.sort(segments);
          
          int startOffsets[] = new int [segments.size()];
          int endOffsets[]   = new int [segments.size()];
          
          for (int i = 0; i < segments.size(); ++i) {
            Entry entry = segments.get(i);
            
            // Widens the range to whole lines: offset 105 with length 4 on a line spanning 100–130
            // gives start 100 and the end of the line holding 109.
            int startLine = lineMap.getLineFromOffset (entry._offset);
            startOffsets [i] = lineMap.getLineStartOffset (startLine);
            
            int endLine = lineMap.getLineFromOffset (entry._offset + entry._length);
            endOffsets [i] = lineMap.getLineEndOffset (endLine);
          }
          
          AttributedString[] attributedStrings = 
            SourceColorizer.toAttributedString (language, string, 
                                                startOffsets, endOffsets);
            
          // Results are matched back by index, which is why the offset arrays were built from the
          // sorted list.
          for (int i = 0; i < attributedStrings.length; ++i) {
            Entry entry = segments.get (i);
            entry._attributedString = attributedStrings [i];
          }
        } finally {
          textBuffer.readUnlock();
        }
      } finally {
        node.releaseTextBuffer();
      }
    } catch (Exception e) {
      // A failure leaves only this URL's entries null; run goes on with the other URLs.
      e.printStackTrace();
      
      //  Not a big deal.  The line just won't be displayed in the tree.
    }
  }
  
}
