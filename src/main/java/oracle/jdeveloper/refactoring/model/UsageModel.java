/*
 * Keeps an ordered list of usage entries and funnels the property change events of every entry to
 * a single model-level listener. Each added entry gets its own forwarding listener, stored by
 * entry so that removal can detach exactly that one. Entries can be copied in from another model
 * or moved over, sorted with UsageEntryComparator, released, and reduced to the set of distinct
 * nodes they point at.
 */
package oracle.jdeveloper.refactoring.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;

/**
 * Holds a list of points in "files" of interest.
 */
public class UsageModel
{

  private ArrayList   _usageEntries = new ArrayList();

  /**
   * A single slot: adding a listener replaces the previous one.
   */
  private PropertyChangeListener  _propertyChangeListener;

  private HashMap   _redirectListeners = new HashMap();
  
  public UsageModel()
  {
  }
  
  public void dump()
  {
    for (int i = 0; i < _usageEntries.size(); i++)
    {
      BaseUsageEntry  usageEntry = (BaseUsageEntry)_usageEntries.get(i);
      URL             projectUrl = usageEntry.getProject().getURL();
      URL             fileUrl = usageEntry.getURL();
      int             offset = usageEntry.getOffset();
      System.out.println(projectUrl.getFile().toString() + "|" + fileUrl.getFile().toString() + "|" + offset);
    }
  }
  
  public void addUsageEntry(BaseUsageEntry baseUsageEntry)
  {
    // Redirect property change events
    PropertyChangeListener  redirectPropertyChange = new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent event)
      {
        if (_propertyChangeListener != null)
        {
          _propertyChangeListener.propertyChange(event);
        }
      }
    };
    
    baseUsageEntry.addPropertyChangeListener(redirectPropertyChange);
    _redirectListeners.put(baseUsageEntry, redirectPropertyChange);
    
    _usageEntries.add(baseUsageEntry);
  }

  private void removeUsageEntry(BaseUsageEntry usageEntry)
  {
    usageEntry.removePropertyChangeListener((PropertyChangeListener)_redirectListeners.remove(usageEntry));
    _usageEntries.remove(usageEntry);
  }

  /**
   * The entries stay in the other model too, so both models then forward the same entry's events.
   */
  public void addAll(UsageModel other)
  {
    ArrayList otherEntries = other.getUsageEntries();
    
    for (int i = 0; i < otherEntries.size(); i++)
    {
      BaseUsageEntry usageEntry = (BaseUsageEntry)otherEntries.get(i);
      
      addUsageEntry(usageEntry);
    }
  }
  
  public void transferAll(UsageModel source)
  {
    // Copied first because removeUsageEntry shrinks the source's list while this loop walks it.
    ArrayList otherEntries = new ArrayList(source.getUsageEntries());
    
    for (int i = 0; i < otherEntries.size(); i++)
    {
      BaseUsageEntry usageEntry = (BaseUsageEntry)otherEntries.get(i);
      
      source.removeUsageEntry(usageEntry);
      addUsageEntry(usageEntry);
    }
  }
  
  public void release()
  {
    // The entries stay in the list after being released.
    for (int i = 0; i < _usageEntries.size(); i++)
    {
      BaseUsageEntry usageEntry = (BaseUsageEntry)_usageEntries.get(i);
      
      usageEntry.release();
    }
  }

  /**
   * Returns the live list, so callers that modify it bypass the listener bookkeeping.
   */
  public ArrayList getUsageEntries()
  {
    return _usageEntries;
  }

  public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
  {
    _propertyChangeListener = propertyChangeListener;
  }
  
  public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener)
  {
    // Clears the slot whatever listener is passed.
    _propertyChangeListener = null;
  }

  public void sort()
  {
    Collections.sort(_usageEntries, new UsageEntryComparator());
  }
  
  public Node[] getDistinctNodes()
  {
    // Extract the distinct nodes from the usage model
    HashSet           affectedNodes = new HashSet();
    ArrayList         usageEntries = getUsageEntries();
    
    for (int i = 0; i < usageEntries.size(); i++)
    {
      BaseUsageEntry  usageEntry = (BaseUsageEntry)usageEntries.get(i);
      URL             url = usageEntry.getURL();
      
      try
      {
        // findOrCreate can throw; such entries are printed and skipped, and the set keeps each
        // node once.
        Node            node = NodeFactory.findOrCreate(url);
        affectedNodes.add(node);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return (Node[])affectedNodes.toArray(new Node[affectedNodes.size()]);    
  }
}
