package oracle.jdevimpl.refactoring.oprs.rename;

import java.net.URL;
import java.text.MessageFormat;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.NameValidation;

/**
 * A dialog box for the Rename Class refactoring
 *
 */
public class RenameClassDialog extends RenameDialog 
{
    public static final String PREFERENCE_KEY = "RENAME_CLASS_DEFAULTS";

    private SourceClass _sourceClass;
    private String _oldName;

    /**
     * Creates a new RenameClassDialog, which will operate on 
     * <code>sourceClass</code>.
     *
     * @param context the current context
     * @param sourceClass the class being renamed 
     */
    public RenameClassDialog( Context context, SourceClass sourceClass )
    {
        // PREFERENCE_KEY is handed to the base dialog as this dialog's preference key.
        super( context, PREFERENCE_KEY );
        _sourceClass = sourceClass;
        _oldName = _sourceClass.getName();

        // Only the part after the last '$' is kept, so "Outer$Inner" becomes "Inner"; a name
        // without '$' is left whole.
        int dollarPos = _oldName.lastIndexOf('$');
        if ( dollarPos >= 0 )
            _oldName = _oldName.substring( dollarPos + 1 );
        setOldName( _oldName );

        if ( Util.isPreviewOnly( sourceClass ) )
            setPreviewOnly();
    }

    /**
     * Displays this dialog.
     *
     * @return true if the user clicked OK and the new file path is not too long.
     *         false if the user clicked Cancel or the new file path is too long.
     */
    @Override
    public boolean runDialog()
    {
        boolean ret = super.runDialog();
        if ( ret )
        {
            SourceFile owningFile = _sourceClass.getOwningSourceFile();
            URL url = owningFile.getURL();
            URL parent = URLFileSystem.getParent( url );
            // The length check assumes the renamed source file stays in the current file's
            // directory as the new name plus ".java".
            URL newUrl = URLFactory.newURL( parent, getNewName() + ".java" );
            String platformPathName = URLFileSystem.getPlatformPathName( newUrl );
            
            // Reject names whose resulting file path exceeds 255 characters
            if ( platformPathName.length() > 255 )
            {
                Util.showRefactoringErrorMessage( 55, 44 );
                // Returning false here makes a valid name that yields too long a path act like
                // Cancel.
                ret = false;
            }
        }
        return ret;
    }

    @Override
    protected String getTitle()
    {
        // The title uses the full name from getName(), not the '$'-trimmed _oldName.
        String oldClassName = _sourceClass.getName();
        return MessageFormat.format(
            RefactoringArb.getString(55),
                                        oldClassName );
    }

    @Override
    protected void updateOKButton()
    {
        if (isInitialized())
        {
            String className = getNewName();
            Project project = getContext().getProject();
            String packageName = _sourceClass.getPackageName();
            boolean isValid = false;
            String message = null;

            // An unchanged name leaves isValid false and the message null, so OK stays disabled
            // and no message is shown.
            if (!_oldName.equals(className))
            {
                NameValidation nameValidation =
                    NameValidation.validateClassName(_sourceClass, project, packageName, className, true);
        
                isValid = nameValidation.isValid();
                message = nameValidation.getMessage();            
            }
            setMessage(message, isValid);

            setOKButtonEnabled(isValid);
        }
    }

    @Override
    protected String getHelpTopicID()
    {
        return "f1_jrf_drename_html";
    }
}
