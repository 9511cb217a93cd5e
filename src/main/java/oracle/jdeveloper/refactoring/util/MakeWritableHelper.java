package oracle.jdeveloper.refactoring.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.net.URLFileSystem;
import oracle.jdevimpl.refactoring.dialogs.CannotWriteDlg;

/**
 * Makes the files a refactoring changes writable before the changes are applied.
 */
public class MakeWritableHelper
{
  private MakeWritableHelper()
  {
  }

  /**
   * Makes every given URL writable. Files that do not exist yet are left alone. If any
   * read-only file cannot be made writable, the user is shown the list of such files and
   * false is returned; files already made writable stay writable.
   *
   * @param urls the files about to be changed; null entries are skipped.
   * @return true if all existing files are writable.
   */
  public static boolean makeWritable(URL[] urls)
  {
    if (urls == null)
    {
      return true;
    }

    List<String> failed = new ArrayList<String>();
    for (int i = 0; i < urls.length; i++)
    {
      URL url = urls[i];
      if (url == null || !URLFileSystem.exists(url))
      {
        continue;
      }

      if (URLFileSystem.isReadOnly(url) && !setReadOnly(url, false))
      {
        failed.add(URLFileSystem.getPlatformPathName(url));
      }
    }

    if (!failed.isEmpty())
    {
      CannotWriteDlg.runDialog(failed.toArray(new String[failed.size()]));
      return false;
    }

    return true;
  }

  /**
   * Changes the read-only status of the given URL.
   *
   * @param url the file to change.
   * @param readOnly the desired status.
   * @return true if the file now has the desired status.
   */
  public static boolean setReadOnly(URL url, boolean readOnly)
  {
    if (url == null)
    {
      return false;
    }

    if (URLFileSystem.isReadOnly(url) == readOnly)
    {
      return true;
    }

    return URLFileSystem.setReadOnly(url, readOnly) &&
           URLFileSystem.isReadOnly(url) == readOnly;
  }
}
