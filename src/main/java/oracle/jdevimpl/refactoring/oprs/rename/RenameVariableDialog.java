package oracle.jdevimpl.refactoring.oprs.rename;

import java.text.MessageFormat;

import oracle.ide.Context;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.java.util.VariableNaming;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

public class RenameVariableDialog extends RenameDialog
{
  public static final String PREFERENCE_KEY = "RENAME_VARIABLE_DEFAULTS";

  private SourceVariable _sourceVariable;

  public RenameVariableDialog(Context context, SourceVariable sourceVariable)
  {
    // The base constructor builds the UI before _sourceVariable is set. The useSearchNonJavaFiles
    // override below returns a constant, so it is safe there.
    super(context, PREFERENCE_KEY);
    _sourceVariable = sourceVariable;
    String nameBefore = getNameBefore();
    setOldName(nameBefore);
    
    // For such variables the preview box is forced on and locked.
    if (Util.isPreviewOnly(sourceVariable))
    {
      setPreviewOnly();
    }
  }

  private String getNameBefore()
  {
    return _sourceVariable.getName();
  }

  protected String getTitle()
  {
    return MessageFormat.format(RefactoringArb.getString(55),
                                new Object[] { getNameBefore() });
  }

  /**
   * The OK button is enabled only if the following conditions are met:
   *  1. Was some text written
   *  2. Variable name has changed
   *  3. The new name is a valid java identifier
   *  4. The new name is not a Java reserved word
   *  5. A variable with the new name can be introduced in the scope.
   */
  protected void updateOKButton()
  {
    if (!isInitialized()) return;

    String message = "";
    boolean isValid = true;
    String text = getNewName();

    if (text.length() == 0)
    {
      isValid = false;
    }
    else if (getNameBefore().equals(text))
    {
      isValid = false;
    }
    else if (!NamingUtil.isJavaIdentifier(text))
    {
      message = RefactoringArb.getString(83); 
      isValid = false;
    }
    else if (NamingUtil.isJavaReservedWord(text))
    {
      message = RefactoringArb.getString(83);
      isValid = false;
    }
    else if (VariableNaming.canIntroduceVariable(_sourceVariable, text) == false)    
    {
      message = MessageFormat.format(RefactoringArb.getString(84),
                                     new Object[] { text });
      isValid = false;
    }
    else if (Character.isUpperCase(text.charAt(0)))
    {
      message = RefactoringArb.getString(85);
    }
    setMessage(message, isValid);
    setOKButtonEnabled(isValid);
  }

  protected String getHelpTopicID()
  {
    return "f1_jrf_drenamevar_html";
  }

  /**
   * No non-Java-files checkbox is created, so isSearchInNonJavaFiles always returns false for
   * variables.
   */
  protected boolean useSearchNonJavaFiles()
  {
    return false;
  }
}
