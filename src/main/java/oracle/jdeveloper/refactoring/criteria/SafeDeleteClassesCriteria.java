/*
 * Describes a safe delete of classes given both as file URLs and as class descriptions. Both
 * titles choose one object to name by the same precedence. Short titles use file and simple class
 * names; long titles use platform paths and qualified names. getFqClassNames maps each description
 * to its qualified name in array order.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.net.URL;
import java.text.MessageFormat;

import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class SafeDeleteClassesCriteria extends AbstractSearchCriteria implements oracle.ide.refactoring.SafeDeleteFilesCriteria
{
  /**
   * Neither array is checked in the constructor, and both title methods read both lengths, so a
   * null array throws there.
   */
  private URL[] _urls;
  private ClassDescription[] _classDescriptions;

  public SafeDeleteClassesCriteria(URL[] urls, ClassDescription[] classDescriptions)
  {
    _urls = urls;
    _classDescriptions = classDescriptions;
  }

  public int getSearchType()
  {
    return SearchCriteria.TYPE_SAFEDELETE_CLASS;
  }

  public String getShortTitle()
  {
    // a single file name wins over a single class name; ", ..." marks further objects
    String objectName;
    // Trace: one URL and three classes give just the file name, since the URL test comes first; no
    // URLs and three classes give the first class name plus ", ...".
    int      cds = _classDescriptions.length;
    if(_urls.length == 1)
       objectName = URLFileSystem.getFileName(_urls[0]);
    else if (cds == 1)
       objectName =  _classDescriptions[0].getClassName();
    else if(_urls.length > 1)
       objectName = URLFileSystem.getFileName(_urls[0]) + ", ...";
    else if(cds > 1)
      objectName =  _classDescriptions[0].getClassName() + ", ...";
    else
       objectName = "...";


    // When both arrays are empty, the object name is just "...".
    return MessageFormat.format( RefactoringArb.getString( 131 ), objectName );
  }

  public String getLongTitle()
  {
    String objectName;
    int      cds = _classDescriptions.length;

    // Same branch order as getShortTitle, so both titles name the same object.
    if(_urls.length == 1)
       objectName = URLFileSystem.getPlatformPathName(_urls[0]);
    else if (cds == 1)
       objectName =  _classDescriptions[0].getQualifiedName();
    else if(_urls.length > 1)
       objectName = URLFileSystem.getPlatformPathName(_urls[0]) + ", ...";
    else if(cds > 1)
      objectName =  _classDescriptions[0].getQualifiedName() + ", ...";
    else
       objectName = "...";

    return MessageFormat.format( RefactoringArb.getString( 130 ), objectName );
  }

  public String[] getFqClassNames()
  {
      // The result has one entry per description, so an empty array yields an empty result.
      String[] strings =  new String[_classDescriptions.length];

      for (int i = 0; i < _classDescriptions.length; i++)
      {
        ClassDescription classDescription = _classDescriptions[i];
        strings[i] = classDescription.getQualifiedName();
      }

      return strings;
  }

  public URL[] getUrls() {
    return _urls;
  }
}
