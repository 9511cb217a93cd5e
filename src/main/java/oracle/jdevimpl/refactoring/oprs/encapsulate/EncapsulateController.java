package oracle.jdevimpl.refactoring.oprs.encapsulate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Element;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.RefManagerImpl;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.preview.PreviewLogPage;

/**
 * UI controller for Encapsulate Field
 */
public class EncapsulateController
  implements Controller
{
  /**
   * Tells the operation to replace instances in the target class if the target
   * of the replacement is in the class.
   */
  public static final int REPLACE_CLASS_FLAG      = 0x0001;
  
  /**
   * Tells the operation to replace instances with encapsulation if the explicit
   * reference is within a subclass of the target class.
   */
  public static final int REPLACE_SUB_CLASSES_FLAG   = 0x0002; 
  /**
   * Each flag is a separate bit (1, 2, 4), so they can be combined with OR. For example, 0x0003
   * means the class and its subclasses.
   */
  public static final int REPLACE_OTHER_CLASSES_FLAG = 0x0004; 

  /**
   * Enables the encapsulate fields action if the context holds a class
   * that can be refactored.
   * @param ideAction the action to enable or disable
   * @param context the action context
   * @return boolean - always true
   */
  public boolean update( IdeAction ideAction, Context context) 
  {
    boolean canHandle = false;
    if( context != null 
        && context.getWorkspace() != null 
        && context.getProject() != null)
    {
      SourceClass sourceClass = ElementAt.getSourceClassAt( context, false, true);
      if( sourceClass != null)
      {                  
        //can't encapsulate Annotation or Enum...
        if( sourceClass.isAnnotation() || sourceClass.isEnum()){
          canHandle = false;
        }
        else{
          canHandle = Util.canRefactor( sourceClass.getOwningSourceFile().getURL());
        }
      }
      else
      {
        // With no class at the selection, falls back to the primary class of the selected Java
        // file, but only if that class is in the project sources.
        Element element = context.getElement();
        if( element instanceof JavaSourceNode)
        {
          JavaSourceNode javaSourceNode = (JavaSourceNode) element;

          Project project = context.getProject();      
          JavaManager javaManager = JavaManager.getJavaManager( project);
          SourceFile file = javaManager.getSourceFile( javaSourceNode.getURL());
          if( file != null)
          {
            //No class at the selection - use the main class of the file,
            //since a SourceClass is needed instead of the File.
            SourceClass mainClass = Patch.getMainClass( file);
            if( mainClass != null 
                && Util.isClassInSources( context.getWorkspace(), project, mainClass)
                && ! mainClass.isAnnotation() //can't encapsulate Annotation or Enum...
                && ! mainClass.isEnum())
            {
              URL fileUrl = javaSourceNode.getURL();
              canHandle = Util.canRefactor( fileUrl);            
            }
          }
        }
      }
    }
    // The return is always true; only the enabled state carries the answer.
    ideAction.setEnabled( canHandle);
    return true;
  }
  
  /**
   * This happens when the user requests encapsulate field via popup or menu action
   * @param IdeAction action parameters
   * @param Context action context to determine what we're dealing with
   */
  public boolean handleEvent( IdeAction ideAction, Context context)
  {
    // Uses the same fallback as update(), so the event acts on the class the action was enabled
    // for.
    SourceClass sourceClass = ElementAt.getSourceClassAt( context, false, true);
    if( sourceClass == null)
    {
      Element element = context.getElement();
      if( element instanceof JavaSourceNode)
      {
        JavaSourceNode javaSourceNode = (JavaSourceNode) element;
              
        Project project = context.getProject();      
        JavaManager javaManager = JavaManager.getJavaManager( project);
        SourceFile file = javaManager.getSourceFile( javaSourceNode.getURL());
        SourceClass mainClass = Patch.getMainClass( file);      
        if( Util.isClassInSources( context.getWorkspace(), project, mainClass))
        {
          sourceClass = mainClass;
        }
            
      }
    }

    if( sourceClass != null)
    {
      SourceFieldVariable currentField = null;
      SourceMethod currentMethod = null;
      // The method or field under the caret is remembered so that its field starts out included in
      // the dialog.
      ElementAt elementAt = ElementAt.findElementAt( context);
      if( elementAt != null)
      {
        switch( elementAt.getElementType())
        {
          case 3:
            JavaMethod javaMethod = (JavaMethod) elementAt.getJavaElement();
            currentMethod = (SourceMethod) javaMethod.getSourceElement();
          break;
  
          case 4:
            JavaField javaField = (JavaField) elementAt.getJavaElement();
            currentField = (SourceFieldVariable) javaField.getSourceElement();
          break;
  
          default:
          break;
        } 
      }

      ArrayList fieldList = new ArrayList();
      Collection declaredFields = sourceClass.getDeclaredFields();
      for( Iterator i = declaredFields.iterator(); i.hasNext();)
      {
        JavaField field = (JavaField) i.next();
        SourceFieldVariable sourceFieldVariable = (SourceFieldVariable) field.getSourceElement();
        // Fields without a source element or a name are skipped, as are those whose type does not
        // resolve, so they never reach the dialog.
        if(  sourceFieldVariable != null && sourceFieldVariable.getName() != null){
          SourceTypeReference sourceTypeReference = sourceFieldVariable.getSourceType();
          JavaType fieldJavaType = field.getResolvedType();

          if( fieldJavaType != null){
            String fieldName = field.getName();
            JavaMethod getter = null;
            // For a field declared boolean, isX is tried, then hasX, then getX. Other types only
            // try getX. The test is on the declared type's spelling, not the resolved type.
            if( "boolean".equals( sourceTypeReference.getName()))
            {
              getter = getGetter( sourceClass, "is", fieldName, fieldJavaType);
              if( getter == null)
              {
                getter = getGetter( sourceClass, "has", fieldName, fieldJavaType);
              }
            }
            if( getter == null)
            {
              getter = getGetter( sourceClass, "get", fieldName, fieldJavaType);
            }
            JavaMethod setter =getSetter( sourceClass, fieldName, fieldJavaType);

            EncapsulatedField encapsulatedField = new EncapsulatedField( sourceFieldVariable);

            // A field starts out included when the caret is on the field, its getter or its
            // setter. Otherwise it starts unchecked.
            if( sourceFieldVariable.equals( currentField))
            {
              encapsulatedField.setIncluded( true);
            }

            if( getter != null)
            {
              encapsulatedField.setGetterMethod( getter);
              if( getter.equals( currentMethod))
              {
                encapsulatedField.setIncluded( true);
              }
            }

            if( setter != null)
            {
              encapsulatedField.setSetterMethod( setter);
              if( setter.equals( currentMethod))
              {
                encapsulatedField.setIncluded( true);
              }
            }

            fieldList.add( encapsulatedField);
          }
        }
      }

      // With no usable field, a message is shown and no dialog opens.
      if( fieldList.isEmpty())
      {
        JOptionPane.showMessageDialog( Ide.getMainWindow()
                            , RefactoringArb.getString( 350));

      }
      else
      {
        // The dialog and the operation receive the same array, so choices made in the dialog reach
        // the operation through these shared objects.
        EncapsulatedField[] encapsulatedFields = (EncapsulatedField[]) fieldList.toArray( new EncapsulatedField[fieldList.size()]);

        EncapsulateFieldDialog ui = new EncapsulateFieldDialog( context
                                                              , encapsulatedFields);
        if( ui.runDialog())
        {
          EncapsulateOperation op = new EncapsulateOperation( context, encapsulatedFields);
          op.setMethodAccessibility( ui.getMethodAccessibility());
          op.setFieldAcceessibility( ui.getFieldAccessibility());
          op.setReplaceType( ui.getReplaceType());
          op.setAddTasks( ui.isAddTasksChecked());
          // The search always runs first. With preview the usages are shown; otherwise the
          // refactoring is applied at once.
          op.doSearch();

          if( ui.hasPreview())
          {
            PreviewLogPage.showUsages( op);
          }
          else
          {
            op.doRefactoring();
          }
        }
      }
    }
    return true;
  }

  /**
   * Check for any methods in the class that are potential candidates for renaming the supplied
   * field variables methods.  The naming convention is taken into consideration along the
   * return type of the candidate method should match the field type.
   * @param sourceClass the containing class
   * @param methodPrefix the get, is or has
   * @param fieldName the sort name of the field.
   * @param fieldType the field type to match with the return type
   * @return JavaMethod - the method that meets a naming requirements
   */
  private static JavaMethod getGetter( SourceClass sourceClass, String methodPrefix, String fieldName, JavaType fieldType)
  {
    JavaMethod getter = null;

    // If the field prefix setting is "_", the field _count gives base count and, with prefix get,
    // getCount.
    String capitalizedBaseName = getBaseName( fieldName);
    capitalizedBaseName = Character.toUpperCase( capitalizedBaseName.charAt( 0)) + capitalizedBaseName.substring( 1);
    String methodName = methodPrefix + capitalizedBaseName;
    
    // Only a method with no arguments counts, and its return type must equal the field's resolved
    // type. Otherwise the result is null.
    final JavaMethod js = sourceClass.getMethod( methodName, new JavaType[0]);
    if( js != null){
      JavaType methodJavaType = js.getReturnType();
      if( fieldType.equals( methodJavaType)){
        getter=  js;
      }
    }
    return getter;
  }

  /**
   * Get the setter method - by name and param
   * @param sourceClass he source class
   * @param fieldName the field name
   * @param fieldType the type of the setter's parameter 
   * @return JavaMethod - might be null
   */
  private static JavaMethod getSetter( SourceClass sourceClass, String fieldName, JavaType fieldType)
  {
    String capitalizedBaseName = getBaseName( fieldName);
    capitalizedBaseName = Character.toUpperCase( capitalizedBaseName.charAt( 0)) + capitalizedBaseName.substring( 1);
    String methodName = "set" + capitalizedBaseName;
    
    // Matched by name and a single parameter of the field's type; the return type is not checked.
    // The result is null when no such method exists.
    return sourceClass.getMethod( methodName, new JavaType[]{ fieldType});
  }
  
  /**
   * Get the base name of a field 
   * Note that this takes into consideration the field prefix user setting.
   * @param fieldName name
   * @return String
   */
  private static String getBaseName( String fieldName){
    String prefix = RefManagerImpl.getDefaultFieldPrefix();
    // The prefix is removed only when the name starts with it; otherwise the name is returned
    // unchanged.
    if( fieldName.startsWith( prefix)){
      fieldName = fieldName.substring( prefix.length());
    }
    return fieldName;
  }
}
