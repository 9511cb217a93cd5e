/*
 * Orders entries for UsageModel.sort, casting both arguments to BaseUsageEntry, so elements of
 * other types fail with ClassCastException.
 */
package oracle.jdeveloper.refactoring.model;

import java.net.URL;
import java.util.Comparator;

/**
 * Orders usage entries by file path and then by offset.
 */
public class UsageEntryComparator implements Comparator
{
  public final static UsageEntryComparator INSTANCE = new UsageEntryComparator();
  
  public int compare(Object o1, Object o2)
  {
    int   ret = 0;
    
    BaseUsageEntry usageEntry1 = (BaseUsageEntry)o1;
    BaseUsageEntry usageEntry2 = (BaseUsageEntry)o2;
    

    // Compare the file name
    URL           url1 = usageEntry1.getURL();
    URL           url2 = usageEntry2.getURL();
    
    // Only distinct URL objects have their paths compared; the same object goes straight to the
    // offset test.
    if (url1 != url2)
    {
      String          fileName1 = url1.getPath();
      String          fileName2 = url2.getPath();

      ret =  fileName1.compareTo(fileName2);
    }
    
    // Compare the offset
    if (ret == 0)
    {
      int            offset1 = usageEntry1.getOffset();
      int            offset2 = usageEntry2.getOffset();

      // The difference of the offsets decides: 40 against 12 gives 28, so the entry at 12 sorts
      // first.
      ret = offset1 - offset2;
    }

    return ret;
  }

}
