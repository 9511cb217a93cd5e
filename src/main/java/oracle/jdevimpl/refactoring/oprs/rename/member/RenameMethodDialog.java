package oracle.jdevimpl.refactoring.oprs.rename.member;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.oprs.rename.RenameDialog;

////////////////////////////////////////////////////////////////////////////////
// Class: RenameMethodDialog
//
// Description:
/**
 * Displays the dialog for the rename method refactoring
 */
public class RenameMethodDialog
   extends RenameDialog
{
   /**
    * Takes the method being renamed. Its current name seeds the dialog and is later compared
    * with the typed name.
    */
   public RenameMethodDialog(
      Context context,
      SourceMethod sourceMethod )
   {
      super( context, RenameMethodDialog.PREFERENCE_KEY );
      _sourceMethod = sourceMethod;
      setOldName( _sourceMethod.getName() );
      if ( Util.isPreviewOnly( sourceMethod ) )
      {
         setPreviewOnly();
      }
   }

   // Overridden from RenameDialog

   protected String getTitle()
   {
      return MessageFormat.format(
         RefactoringArb.getString( 55 ),
         _sourceMethod.getName() );
   }

   /**
    * An empty or unchanged name disables OK without a message. A bad identifier, a reserved
    * word, or a method of the class with the same signature disables OK and shows a message.
    * A name starting in upper case only shows a warning.
    */
   protected void updateOKButton()
   {
      if ( isInitialized() )
      {
         String message = "";
         boolean isValid = true;
         String text = getNewName();

         if ( text.length() == 0 )
         {
            isValid = false;
         }
         else if ( _sourceMethod.getName().equals( text ) )
         {
            isValid = false;
         }
         else if ( !NamingUtil.isJavaIdentifier( text ) ||
                   NamingUtil.isJavaReservedWord( text ) )
         {
            message = RefactoringArb.getString( 77 );
            isValid = false;
         }
         else if ( isMethodAlreadyPresent( _sourceMethod, text ) )
         {
            message = RefactoringArb.getString( 78 );
            isValid = false;
         }
         else if ( Character.isUpperCase( text.charAt( 0 ) ) )
         {
            message = RefactoringArb.getString( 79 );
         }
         setMessage( message, isValid );
         setOKButtonEnabled( isValid );
      }
   }

   protected String getHelpTopicID()
   {
      return "f1_jrf_drename_html";
   }

   // Static methods

   /**
    * Whether the class of the method, or one of its supertypes, already has a method of
    * that name with the same parameter types.
    */
   private static boolean isMethodAlreadyPresent(
      SourceMethod sourceMethod,
      String methodName )
   {
      JavaClass owningClass = sourceMethod.getOwningClass();
      if ( owningClass == null )
      {
         return false;
      }
      Collection methods = owningClass.getMethods( methodName );
      if ( methods == null )
      {
         return false;
      }
      String[] parameterTypes = Util.getFqParamTypes( sourceMethod );
      for ( Iterator iterator = methods.iterator(); iterator.hasNext();  )
      {
         JavaMethod javaMethod = ( JavaMethod ) iterator.next();
         if ( java.util.Arrays.equals( parameterTypes, Util.getFqParamTypes( javaMethod ) ) )
         {
            return true;
         }
      }
      return false;
   }

   // Public constants

   public static final String PREFERENCE_KEY = "RENAME_METHOD_DEFAULTS";

   // Private fields

   private SourceMethod _sourceMethod;
}
