package oracle.jdevimpl.refactoring.oprs.rename;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.controls.classpick.ClassPickerFactory;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * The new package name is typed into the base dialog's text field.
 */
public class RenamePackageDialog extends RenameDialog
{
  public static final String PREFERENCE_KEY = "RENAME_PACKAGE_DEFAULTS";

  private String _oldPkgName;

  public RenamePackageDialog(Context context, String pkgName)
  {
    this(context, pkgName, false);
  }

  public RenamePackageDialog(Context context, String pkgName, boolean previewOnly)
  {
    super(context, PREFERENCE_KEY);
    _oldPkgName = pkgName;
    // setOldName can only run after the base constructor, because the base creates the text field.
    setOldName(pkgName);
    if (previewOnly)
    {
      setPreviewOnly();
    }

    ClassPickerFactory.attach(_textField, context, 2);
  }

  protected String getTitle()
  {
    return MessageFormat.format(RefactoringArb.getString(55),
                                new Object[] { _oldPkgName });
  }

  /**
   * The OK button is enabled only if the following conditions are met:
   *  1. Was some text written
   *  2. Package name has changed
   *  3. The new name is a valid java package identifier
   *  4. The new name is not a Java reserved word
   */
  protected void updateOKButton()
  {
    // The checks below read _oldPkgName, which is assigned only after the base constructor, so
    // nothing is validated until the base reports itself initialized.
    if (!isInitialized()) return;

    String message = "";
    boolean isValid = true;
    String text = getNewName();

    // The first three rejections show no message, for example a partly typed "a.b.".
    if (text.length() == 0)
    {
      isValid = false;
    }
    else if (_oldPkgName.equals(text))
    {
      isValid = false;
    }
    else if (text.endsWith("."))
    {
      isValid = false;
    }
    else if (!NamingUtil.isPackageIdentifier(text))
    {
      message = RefactoringArb.getString(80); 
      isValid = false;
    }
    else if (NamingUtil.isJavaReservedWord(text))
    {
      message = RefactoringArb.getString(80);
      isValid = false;
    }
    else if (isPackageAlreadyPresent(text))
    {
      message = MessageFormat.format(RefactoringArb.getString(81),
                                     new Object[] { text });
    }
    else if (hasUpperCase(text))
    {
      message = RefactoringArb.getString(82);
    }

    setMessage(message, isValid);
    setOKButtonEnabled(isValid);
  }

  protected String getHelpTopicID()
  {
    return "f1_jrf_drename_html";
  }


  private boolean isPackageAlreadyPresent(String text)
  {
    Context context = getContext();
    return isPackageAlreadyPresent(context, text);
  }

  /**
   * Check if this package is already present in the source paths.
   * This checks if a corresponding directory exists in any of
   * the source paths. 
   * @param context the context whose project supplies the source paths
   * @param text the package name
   * @return true if a matching entry exists in a source path
   */
  public static boolean isPackageAlreadyPresent(Context context, String text)
  {
    // Returns true on the first source root that has a matching entry. An empty source path gives
    // false.
    Project project = context.getProject();
    URLPath sourcePath = PathsConfiguration.getInstance(project).getSourcePath();
    Iterator itPaths = sourcePath.iterator();
    while (itPaths.hasNext())
    {
      URL url = (URL)itPaths.next();
      URL subURL = URLFactory.newURL(url, text.replace('.', '/'));
      if (URLFileSystem.exists(subURL)) return true; 
    }
    return false;
  }

  /**
   * @param text the text to check
   * @return true if there is an upper case char
   */
  public static boolean hasUpperCase(String text)
  {
    // Any upper-case character anywhere counts; for example "a.B" returns true.
    for (int i=0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (Character.isUpperCase(c)) return true;
    }
    return false;
  }

}
