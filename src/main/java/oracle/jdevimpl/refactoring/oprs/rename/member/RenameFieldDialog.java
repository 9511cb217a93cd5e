/*
 * Shows the rename-field dialog for one source member variable and decides, on each check of the
 * typed name, whether OK is enabled and what message appears. The constructor stores the variable,
 * gives the base dialog the old name and may switch it to preview-only mode. updateOKButton then
 * runs a fixed chain of checks, ending with a visibility-aware search for a same-named field in
 * the enclosing class and its hierarchy. Failed checks disable OK, while the naming-style checks
 * only set a message.
 */
package oracle.jdevimpl.refactoring.oprs.rename.member;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.util.BitField;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceMemberVariable;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.oprs.rename.RenameDialog;
import oracle.jdevimpl.refactoring.util.NameValidation;

////////////////////////////////////////////////////////////////////////////////
// Class: RenameFieldDialog
//
// Description:
/**
 * Displays render dialog for rename field refactoring
 */
public class RenameFieldDialog
   extends RenameDialog
{
   public RenameFieldDialog(
      Context context,
      SourceMemberVariable sourceMemberVariable )
   {
      // The base dialog gets this class's PREFERENCE_KEY, so every rename-field dialog reads and
      // writes the same stored defaults.
      super( context, RenameFieldDialog.PREFERENCE_KEY);
      _sourceMemberVariable = sourceMemberVariable;
      String oldName = _sourceMemberVariable.getName();
      setOldName(oldName);
      // Whether the variable may only be previewed is decided by Util; the dialog just follows
      // that answer.
      if (Util.isPreviewOnly(sourceMemberVariable))
      {
        setPreviewOnly();
      }     
   }

   // Overridden from RenameDialog


   protected String getTitle()
   {
      // The title is a resource pattern with the field's current name inserted by MessageFormat.
      String oldFieldName = _sourceMemberVariable.getName();

      return MessageFormat.format(
         RefactoringArb.getString( 55 ),
         oldFieldName );
   }

   protected void updateOKButton()
   {
      // Nothing happens until the base dialog is initialized, so events fired while the controls
      // are being built leave the button alone.
      if ( isInitialized() )
      {
         // Message and validity are kept apart: an empty or unchanged name leaves the message
         // empty but still disables OK.
         String message = "";
         boolean isValid = true;
         String text = getNewName();

         // The checks run in order and the first failure wins; for example "1abc" fails the
         // identifier check and never reaches the reserved-word or clash checks.
         if ( text.length() == 0 )
         {
            isValid = false;
         }
         else if ( _sourceMemberVariable.getName().equals( text ) )
         {
            isValid = false;
         }
         else if ( !NamingUtil.isJavaIdentifier( text ) )
         {
            message = RefactoringArb.getString( 75 );
            isValid = false;
         }
         else if ( NamingUtil.isJavaReservedWord( text ) )
         {
            message = RefactoringArb.getString( 75 );
            isValid = false;
         }
         else if ( isFieldAlreadyPresent( _sourceMemberVariable.getEnclosingClass(), text ) )
         {
            message = MessageFormat.format(
               RefactoringArb.getString( 41 ),
               text );
            isValid = false;
         }	 
         else
         {
            // Reaching here means the name is accepted: isValid stays true, so the constant-style
            // and upper-case messages below are only warnings.
            boolean isConstant = _sourceMemberVariable.isStatic()
               && _sourceMemberVariable.isFinal();

            if ( isConstant )
            {
               if ( !NameValidation.isGoodConstantName( text ) )
               {
                  message = RefactoringArb.getString( 70 );
               }
            }
            else
            {
               // The length check above ensures text is non-empty, so charAt(0) is in range.
               boolean isUppercase = Character.isUpperCase( text.charAt( 0 ) );

               if ( isUppercase )
               {
                  message = RefactoringArb.getString( 76 );
               }
            }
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

   private static boolean isFieldAlreadyPresent(
      JavaType fromClass,
      String fieldName )
   {
      // The enclosing class is checked first; since fromClass equals inClass there, even a private
      // field counts as a clash.
      if ( isFieldAlreadyPresent( fromClass, fromClass, fieldName ) )
      {
         return true;
      }
      // Next, each type returned by getHierarchy is checked in iteration order, and the first
      // clash found returns true.
      Collection hierarchy = fromClass.getHierarchy();

      for ( Iterator iterator = hierarchy.iterator(); iterator.hasNext();  )
      {
         JavaType javaType = ( JavaType ) iterator.next();

         if ( isFieldAlreadyPresent( fromClass, javaType, fieldName ) )
         {
            return true;
         }
      }
      return false;
   }

   private static boolean isFieldAlreadyPresent(
      JavaType fromClass,
      JavaType inClass,
      String fieldName )
   {
      // Only the first declared field whose name matches decides the result for inClass.
      Collection declaredFields = inClass.getDeclaredFields();

      for ( Iterator iterator = declaredFields.iterator(); iterator.hasNext();  )
      {
         JavaField javaField = ( JavaField ) iterator.next();

         if ( javaField.getName().equals( fieldName ) )
         {
            int modifiers = javaField.getModifiers();

            // public (1) or protected (4)
            if ( BitField.isSet( modifiers, 1 )
                  || BitField.isSet( modifiers, 4 ) )
            {
               // Public or protected fields clash from anywhere in the hierarchy.
               return true;
            }
            // private (2)
            else if ( BitField.isSet( modifiers, 2 ) )
            {
               // A private field clashes only in the class being renamed in.
               if ( fromClass == inClass )
               {
                  return true;
               }
            }
            else
            {
               // With none of the three bits set the field is package-private, so it clashes only
               // when both types report equal package names.
               String fromPackage = fromClass.getPackageName();
               String inPackage = inClass.getPackageName();

               if ( fromPackage.equals( inPackage ) )
               {
                  return true;
               }
            }
            // A same-named field that is not visible from fromClass ends the search in this class
            // with false.
            return false;
         }
      }
      return false;
   }

   // Public constants

   public static final String	PREFERENCE_KEY = "RENAME_FIELD_DEFAULTS";

   // Private fields

   private SourceMemberVariable _sourceMemberVariable;
}
