/*
 * Dialog with a single text field, prefilled with the class's current name, that takes the name
 * for a secondary top-level class being moved to a file of its own. updateOKButton checks the name
 * against the class's package and refuses a name whose .java file already exists beside the
 * class's file, enabling OK only when both checks pass.
 */
package oracle.jdevimpl.refactoring.oprs.move;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.NameValidation;

/**
 * Asks for the name of the class when a secondary top-level class of a file is moved
 * to a file of its own.
 */
class MoveSecondaryClassDialog extends BaseDialog
{
  /**
   * Preference key passed to BaseDialog for this dialog.
   */
  private static final String PREFERENCE_KEY = "MOVE_SECONDARY_DEFAULTS";

  private final SourceClass _sourceClass;
  private JTextField _classNameComponent;

  public MoveSecondaryClassDialog(Context context, SourceClass sourceClass)
  {
    super(PREFERENCE_KEY, context);
    _sourceClass = sourceClass;
    init();
  }

  protected String getTitle()
  {
    return MessageFormat.format(RefactoringArb.getString(113), _sourceClass.getName());
  }

  protected JComponent getDefaultFocusedComponent()
  {
    return _classNameComponent;
  }

  protected int getDefaultPreferences()
  {
    return 0;
  }

  protected String getHelpTopicID()
  {
    return "f1_jrf_dmoveinnerclass_html";
  }

  protected void updateSettings(CopyableInteger settings)
  {
  }

  /**
   * The name must be a valid class name of the package, and the file it needs must not
   * exist yet.
   */
  protected void updateOKButton()
  {
    if (isInitialized())
    {
      String className = getClassName();
      Project project = getContext().getProject();
      // The class itself holds its own name: only a new name must be free in the package.
      boolean renamed = !className.equals(_sourceClass.getName());
      NameValidation validation =
        NameValidation.validateClassName(project, _sourceClass.getPackageName(), className, renamed);
      String message = validation.getMessage();
      boolean isValid = validation.isValid();
      // The file check runs only once the name is valid, so a validation message takes precedence;
      // for example, a class Helper in Main.java is refused when Helper.java already sits in the
      // same directory.
      if (isValid && getNewFileExists(className))
      {
        message = MessageFormat.format(RefactoringArb.getString(41), className);
        isValid = false;
      }
      setMessage(message, isValid);
      setOKButtonEnabled(isValid);
    }
  }

  /**
   * Resolves className plus .java against the directory of the class's own file, the same URL
   * MoveSecondaryOperation creates.
   */
  private boolean getNewFileExists(String className)
  {
    URL url = _sourceClass.getOwningSourceFile().getURL();
    URL directory = URLFileSystem.getParent(url);
    return URLFileSystem.exists(URLFactory.newURL(directory, className + ".java")); // NOI18N
  }

  public String getClassName()
  {
    // Trimmed, so surrounding spaces neither fail validation nor reach the new file name.
    return _classNameComponent.getText().trim();
  }

  private void init()
  {
    setLayout(new GridBagLayout());
    JLabel classNameLabel = new JLabel();
    _classNameComponent = new JTextField(_sourceClass.getName(), 25);
    ResourceUtils.resLabel(classNameLabel, _classNameComponent,
                           RefactoringArb.getString(249));
    updateOnChanges(_classNameComponent);

    // The single space and the name label's preferred size give the message row a height before
    // any message is shown.
    JLabel message = new JLabel(" ");
    message.setPreferredSize(classNameLabel.getPreferredSize());
    setMessageLabel(message);

    Insets insets = new Insets(2, 2, 2, 2);
    // Row 0 holds the label and the field, with the field taking all extra width; row 1 holds the
    // message across both columns and takes the extra height.
    add(classNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.NORTHEAST,
                                               GridBagConstraints.NONE, insets, 0, 0));
    add(_classNameComponent, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.NORTHWEST,
                                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));
    add(message, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                                        GridBagConstraints.NORTHWEST,
                                        GridBagConstraints.HORIZONTAL, insets, 0, 0));
  }
}
