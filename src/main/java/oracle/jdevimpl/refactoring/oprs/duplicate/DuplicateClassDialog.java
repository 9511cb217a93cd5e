package oracle.jdevimpl.refactoring.oprs.duplicate;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.ide.Context;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * The dialog that is display to the user when the 'Duplicate Type' 
 * refactoring is invoked.  This gets the user input.
 */
public class DuplicateClassDialog extends BaseDialog
{  
  /**
   * Passed to BaseDialog as the preference key for this dialog.
   */
  public static final String PREFERENCE_KEY = "DUPLICATE_CLASS_DEFAULTS";
  private JTextField _textField;
  private String _oldName;  
  private SourceClass _sourceClass;
  
  /**
   * Constructor
   * @param ctx context where user has focus in the app
   * @param sourceClass the class to duplicate
   */
  public DuplicateClassDialog( Context ctx, SourceClass sourceClass)
  { 
    super( PREFERENCE_KEY, ctx);
    _sourceClass = sourceClass;
    // init() must run before setOldName(), which writes into the text field that init() creates.
    init();
    _oldName = _sourceClass.getQualifiedName();
    setOldName( _oldName);
  }
  
  /**
   * Runs the dialog and then checks that the path of the new file
   * is not too long.
   * @return boolean 
   */
  public boolean runDialog()
  {
    // The path check runs only after the user confirms. A path that is too long shows an error and
    // makes the dialog report false, as if cancelled.
    boolean ret = super.runDialog();

    if( ret)
    {
      // Do final check on the path length.
      SourceFile owningFile = _sourceClass.getOwningSourceFile();
      URL url = owningFile.getURL();
      URL parent = URLFileSystem.getParent( url);
      // The path is the current file's folder plus the entered text plus ".java". Over 255
      // characters, the name is refused.
      URL newUrl = URLFactory.newURL( parent, getNewName() + ".java");
      String platformPathName = URLFileSystem.getPlatformPathName( newUrl);
      if( platformPathName.length() > 255)
      {
        Util.showRefactoringErrorMessage( 44);
        ret = false;
      }  
    }
    return ret;
  }
  
  private void init()
  {
    JLabel lbl1 = new JLabel();
    _textField = new JTextField( 30);
    updateOnChanges( _textField);
    // Interfaces and classes get different label text.
    int key = _sourceClass.isInterface()  ? 118  : 117;
    ResourceUtils.resLabel( lbl1, _textField, RefactoringArb.getString( key));
  
    JLabel message = new JLabel();
    message.setPreferredSize( _textField.getPreferredSize());
    setMessageLabel( message);

    Insets insets = new Insets( 2, 2, 2, 2);

    add( lbl1, new GridBagConstraints( 0, 0, 1, 1, 0, 0, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
    add( _textField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0, 
        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

    // The message row spans both columns and takes all spare vertical space.
    add( message, new GridBagConstraints( 0, 9, 2, 1, 1.0, 1.0, 
        GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
  }

  /**
   * @see oracle.jdeveloper.refactoring.dialogs.BaseDialog
   */
  public String getNewName()
  {
    // Raw field text: the qualified name as typed, with no trimming.
    return _textField.getText();
  }

  /**
   * The old class name is used to pre-populate the text field - this allows
   * the editor to use it in etiher copy or change to mode.
   * @param oldName the old class name
   */
  private void setOldName( String oldName)
  {
    _textField.setText( oldName);
    // Caret at the start with the whole name selected, so typing replaces the name while the arrow
    // keys allow editing it.
    _textField.setCaretPosition( 0);
    _textField.setSelectionEnd( oldName.length());
  }

  /**
   *  @see oracle.jdeveloper.refactoring.dialogs.BaseDialog
   */
  protected int getDefaultPreferences()
  {
    return 0;
  }
  
  /**
   * @see oracle.jdeveloper.refactoring.dialogs.BaseDialog
   */
  protected void updateSettings( CopyableInteger integer)
  {
  }
 
  /**
   *  @see oracle.jdeveloper.refactoring.dialogs.BaseDialog
   */
  protected String getTitle()
  {        
    String oldClassName = _sourceClass.getName();
    int key = _sourceClass.isInterface() ? 116 : 115;
    return MessageFormat.format( RefactoringArb.getString( key), oldClassName);
  }

  /**
   *  @see oracle.jdeveloper.refactoring.dialogs.BaseDialog
   */
  protected String getHelpTopicID()
  {
    return "f1_jrf_dduplicatetype_html";
  }

  /**
   *  @see oracle.jdeveloper.refactoring.dialogs.BaseDialog
   */
  protected JComponent getDefaultFocusedComponent()
  {
    return _textField;
  }
    
  /**
   * Validate the name, it must be a class name formed from 
   * valid java characters, without '$' and not ending in '.'.  
   * Also, the name must be different than the old name.
   * Also, the class must not already be known to the java provider.
   */
  protected void updateOKButton()
  {
    if( isInitialized())
    {
      String message = "";
      boolean isValid = true;

      String text = getNewName();
      // Empty text and the unchanged old name disable OK without showing any message.
      if( text.length() == 0)
      {
        isValid = false;
      }
      else if( _oldName.equals( text))
      {
        isValid = false;
      }
      //A class name can't end in '.'
      else if( text.endsWith( "."))
      {
        isValid = false;
      }
      //Must be a valid identifier.
      else if( ! NamingUtil.isPackageIdentifier( text))
      {
        message = RefactoringArb.getString( 109);
        isValid = false;
      }
      else if( text.lastIndexOf( '$') >= 0)//can't have $ in name
      {
        // A '$' anywhere in the name gets the same message as an invalid identifier.
        message = RefactoringArb.getString( 109);
        isValid = false;
      }      
      //already there?
      else if( isClassAlreadyPresent( text))
      {
        // Checked last, so the provider is only queried for names that passed the syntax checks.
        message = MessageFormat.format( RefactoringArb.getString( 41)
                                      , text);
        isValid = false;
      }
      
      // A valid name always clears the message, since message stays empty on that path.
      setMessage( message, isValid);
      setOKButtonEnabled( isValid);
    }
  }
  
  /**
   * query the JavaProvider to determine if the class is already present.
   * @param text the class name
   * @return boolean true if found
   */
  private boolean isClassAlreadyPresent( String text){
    SourceFile owningFile = _sourceClass.getOwningSourceFile();    
    JavaProvider provider = owningFile.getProvider();
    // The full text is looked up as typed. Any class the provider already knows under that name
    // blocks the duplicate.
    SourceClass newClass = provider.getSourceClass( text);
    return newClass != null;    
  }
}
