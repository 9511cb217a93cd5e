/*
 * Keeps the context and search criteria given at construction and a string-keyed property map, and
 * answers each keyword-hit and search-hint query with null and the cancellation query with false.
 * Subclasses override only the queries they can answer; clear does nothing here.
 */
package oracle.jdevimpl.refactoring.model;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import oracle.ide.Context;
import oracle.ide.model.ContentSet;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;

/**
 * Minimal SearchOperation that returns null for all keyword and hint queries.
 */
public class BasicOperation
  implements SearchOperation
{
  public BasicOperation(Context context, SearchCriteria criteria)
  {
    _context = context;
    _criteria = criteria;
  }

  @Override
  public void clear()
  {
  }

  @Override
  public SearchCriteria getCriteria()
  {
    return _criteria;
  }
  
  @Override
  public void setProperty(String key, Object value)
  {
    // Properties live in a HashMap, so a second put with the same key replaces the earlier value,
    // and null keys and values are accepted.
    _properties.put(key, value);     
  }
  
  @Override
  public Object getProperty(String key)
  {
    return _properties.get(key);      
  }
  
  @Override
  public HashSet getKeywordHits(URLPath urlPath, String[] keywords,
                                ProgressIndicator progressIndicator)
  {
    // Returning null rather than an empty set means callers must check for null before iterating.
    return null;
  }

  @Override
  public HashSet getKeywordHits(ContentSet contentSet, String[] keywords,
                                ProgressIndicator progressIndicator)
  {
    return null;
  }
  
  @Override
  public Context getContext()
  {
    return _context;
  }

  @Override
  public boolean isUserCancelled()
  {
    return false;
  }

  /**
   * Returns an URL that must be included in the search.
   */
  @Override
  public URL getSearchHintFile()
  {
    return null;
  }
  
  /**
   * Returns possible package name where a search must be performed.
   */
  @Override
  public String getSearchHintPackage()
  {
    return null;
  }

  private HashMap _properties = new HashMap();
  private Context _context;
  private SearchCriteria _criteria;
}
