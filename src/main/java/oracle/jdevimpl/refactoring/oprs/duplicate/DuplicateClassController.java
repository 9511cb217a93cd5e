package oracle.jdevimpl.refactoring.oprs.duplicate;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.net.URLFactory;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.audit.java.JavaHelper;
import oracle.jdevimpl.refactoring.ElementAt;

public class DuplicateClassController
  implements Controller
{
  
  /**
   * Enables the action only when the selection is the primary top-level class of its file. It
   * passes false so nothing is duplicated here, and it always returns true.
   */
  public boolean update( IdeAction ideAction, Context context) 
  {
    boolean canHandle = false;
    //checks selection to see if we can handle it.
    canHandle = handle( context, false);
    ideAction.setEnabled( canHandle);
    return true;
  }
  
  /**
   * Returns true even when the selection cannot be handled or the dialog is cancelled.
   */
  public boolean handleEvent( IdeAction ideAction, Context context) 
  {
    handle( context, true);
    return true;
  }
  
  /**
   * Determines if context selection is within a class that we can handle 
   * refactoring
   * @param Context - user selection
   * @param boolean - true to do the refactoring
   * @return boolean - context selection is appropriate for the duplicate action.
   */
  private boolean handle( Context context, boolean doit)
  {    
    boolean canHandle = false;
    // Without a workspace and a project the action stays disabled.
    if( context != null 
        && context.getWorkspace() != null 
        && context.getProject() != null){
      SourceClass sourceClass = ElementAt.getSourceClassAt( context, false, false);
      if( sourceClass != null){        
        canHandle = handle( context, sourceClass, doit);        
      }
    }
    return canHandle;
  }
 
  /**
   * Determines if context selection is within a class that we can handle 
   * refactoring
   * @param Context - user selection
   * @param SourceClass - the class we want to consider
   * @param boolean - true to do refactoring work
   * @return boolean - context selection is appropriate for the duplicate action.
   */
  public static boolean handle( Context context, SourceClass sourceClass, boolean doit){
    boolean canHandle = false;
    // Member classes are rejected. So is any top-level class other than the file's primary class,
    // because the whole source file is copied into the single new file.
    if( sourceClass != null
        && ! sourceClass.isMemberClass()) //don't handle inner classes.
    {
      SourceFile sourceFile = sourceClass.getOwningSourceFile();
      SourceClass mainClass = sourceFile.getSourcePrimaryClass();
      // Identity comparison: the selected class must be the very object the file reports as
      // primary.
      if( mainClass == sourceClass){ //is the main class
        canHandle = true;
        if( doit){
          whenDuplicateClass( context, sourceClass); //do the deed.          
        }
      }
    }
    return canHandle;
  }
  
  /**
   * This is called when the user requests duplicate type via popup or menu action
   * @param Context - user input
   * @param SourceClass - the source class to duplicate
   * @return boolean - true if duplicate worked.
   */
  public static boolean whenDuplicateClass( Context context, SourceClass srcSourceClass){
    // Returns false when the dialog is cancelled or when any step throws.
    boolean ret = false;
    DuplicateClassDialog duplicateClassDialog = new DuplicateClassDialog( context, srcSourceClass);
    if( duplicateClassDialog.runDialog())
    {
      String newFqClassName = duplicateClassDialog.getNewName();
      RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport();
      try{    
        //Determine new package name and class name
        String srcClassName = srcSourceClass.getName();
        
        String oldFqClassName = srcSourceClass.getQualifiedName();
        String newPackageName = Util.getPackageName( newFqClassName);
        String newClassName = Util.getClassName( newFqClassName);
        
        //Find the package directory, where new source file will be created       
        String patchedPackageName = newPackageName.replace( '.', '/');
        // The package path uses '/' separators, so package a.b becomes a/b. The copy is then
        // written to that folder as NewName.java.
        URL packageUrl = PathsConfiguration.getURLForPackage( patchedPackageName, context);
        
        //Determine the old and new source files that will be involved
        URL sourceUrl = srcSourceClass.getOwningSourceFile().getURL();
        URL targetUrl = URLFactory.newURL( packageUrl, newClassName + ".java");
        
        //Create the new file, copying src
        SourceFile targetSourceFile = refactoringCommandSupport.copySourceFile( context.getProject()
                                                                              , sourceUrl
                                                                              , targetUrl);
        //get the class we just created.
        SourceClass targetSourceClass = (SourceClass) targetSourceFile.getClass( srcClassName);
        
        //Fix Package
        targetSourceFile.setPackageName( newPackageName);
      
        //Fix references that may need imports added
        /*
         * NOTE: beware of duplicates - JavaHelper.addImport() handles this.
         */
        //Get the list of imports from the src class.
        List<SourceImport> imports = srcSourceClass.getOwningSourceFile().getSourceImports();
        //Add them into the target class.
        for( SourceImport sourceImport : imports){
          String name = sourceImport.getName();
          // Static imports bypass JavaHelper.addImport. Each one not already present goes before the
          // first existing import whose name sorts equal or greater, or at the end if none does. For
          // example, b.X inserted into [a.Y, c.Z] gives [a.Y, b.X, c.Z].
          if( sourceImport.isStatic()){
                  
            //static imports are inserted directly, in sorted order.
            int i = 0;
            List<SourceImport> targetImports = targetSourceFile.getSourceImports();
            for( ; i < targetImports.size(); i++){
              if( name.compareTo( targetImports.get( i).getName()) <= 0){
                break;
              }
            }
            boolean present = false;
            for( SourceImport targetImport : targetImports){
              present |= targetImport.isStatic() && name.equals( targetImport.getName());
            }
            //add the import at i            
            if( !present){
              targetImports.add( i, targetSourceFile.getFactory().createImportDeclaration( 8, name));
            }
          }
          else{
            //standard import - checks for duplicates.
            JavaHelper.addImport( targetSourceFile, name);
          }
        }
      
        //Fix references to old class name - 1.Find them
        ArrayList namesToChange = new ArrayList();
        // Only names inside the copied class are scanned. Each element is cast to SourceName
        // below, so the list must hold nothing else.
        List sourceNames = SourceElementAsList.asList( targetSourceClass, 20);
        
        for( int i = 0; i < sourceNames.size(); i++){
          SourceName sourceName = (SourceName) sourceNames.get( i);        
          String name = sourceName.getName();
          // Both the simple and the fully qualified spelling of the old class are matched.
          if( srcClassName.equals( name) || oldFqClassName.equals( name)){
            //found an old reference - determine what to replace with - class or fq package.
            SourceElement parent = sourceName.getParent();
            // Only parents of the listed kinds are examined. A matching name under any other
            // parent is left unchanged.
            switch( parent.getSymbolKind()){
                
              case 6 : //a constructor of the copied class is renamed with it
                namesToChange.add( sourceName);
                break;
              case 3 : //fall through
              case 27 : //fall through
              case 49 : //fall through
              case 57 :
                //the text could be either fq name or simple - determine the resolved type of this thing
                JavaHasType javaHasType = (JavaHasType) parent;
                JavaType resolvedType;
                // Strips every array dimension, so Foo[][] is compared as Foo.
                for( resolvedType = javaHasType.getResolvedType();
                      resolvedType.getComponentType() != null;
                      resolvedType = resolvedType.getComponentType()){}
                
                // A name that spells the old class but resolves to another type is not changed.
                if( targetSourceClass.equals( resolvedType)){//the old type is the one we're fixing. 
                  namesToChange.add( sourceName);
                }
            }
          }
        }
        
        //Fix references that were found - need to replace names in 2 phases (above and here)
        //so that the source name instances that were in a dot expression are replaced with
        //the right name(s).  That is, the SourceName instance isn't replaced, the string within
        //is.
        for( int i = 0; i < namesToChange.size(); i++){
          SourceElement sourceElement = (SourceElement) namesToChange.get( i);
          // Only the listed kinds are rewritten; any other kind in the list is skipped without
          // notice.
          switch( sourceElement.getSymbolKind()){
            case 20 :{
              SourceName sourceName = (SourceName) sourceElement;
              // Gets the simple new name, even when the name held the qualified old spelling.
              sourceName.setValue( newClassName);
              break;
            }
            case 49 :{
              SourceDotExpression sourceDotExpression = (SourceDotExpression) sourceElement;
              SourceFactory factory = targetSourceFile.getFactory();
              // Builds the expression from the full new qualified name and swaps it in for the
              // whole dot expression.
              SourceExpression newExpression = factory.createExpressionFromText( newFqClassName);
              sourceDotExpression.replaceSelf( newExpression);
              break;
            }
          }
        }
      
        // Set before commit so the created file is opened once the command succeeds.
        refactoringCommandSupport.setOpenCreatedFiles( true);
        // The commit result is what this method returns.
        ret = refactoringCommandSupport.commit( context, RefactoringArb.getString( 351));
      }
      catch( Exception e){
        // On any failure the pending command is aborted and false is returned.
        e.printStackTrace();
        refactoringCommandSupport.abort();
      }            
    }
    
    return ret;
  }
}
