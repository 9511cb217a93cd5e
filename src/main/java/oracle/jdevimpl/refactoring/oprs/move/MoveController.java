/*
 * Decides whether the Move refactoring command is enabled for the current IDE context and, when
 * the command is invoked, sends the selected item to the matching move flow. update and
 * handleEvent both check first whether the view is the Navigator. If it is not, they branch on the
 * element type that ElementAt finds at the caret, and fall back to the current selection.
 * Top-level classes and packages go through MoveClassesDialog, which fills a MoveClassesCriteria
 * that a MoveClassesOperation then runs or previews. Member classes, secondary classes, static
 * members and instance methods go to their own dialogs or operations. The class has no fields, so
 * every helper works only from the Context and elements passed in.
 */
package oracle.jdevimpl.refactoring.oprs.move;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.MessageDialog;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.RelativeDirectoryContextFolder;
import oracle.ide.navigator.NavigatorWindow;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.ide.util.ModelUtil;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.oprs.movemember.moveinstancemember.MoveInstanceMemberController;
import oracle.jdevimpl.refactoring.oprs.movemember.movestatic.MoveStaticOperation;
import oracle.jdevimpl.refactoring.oprs.rename.RenameController;

/**
 * MoveController is the controller for the Move Refactoring.<br>
 */
public class MoveController implements Controller
{
    // Controller Interface Methods
    // ---------------------------

    @SuppressWarnings("deprecation")
    public boolean update(
        IdeAction    action,
        Context context )
    {
      // Returning false tells the framework that this controller does not handle the context.
      // Returning true means the action's enabled state has been set. canHandle carries that
      // enabled state to the end of the method.
      boolean  canHandle = false;

      // In this case the action is simply disabled, and update still reports true.
      if( context == null ||
          context.getWorkspace() == null ||
          context.getProject()   == null )
      {
        // don't generate exception if workspace is closed, etc.
        // canHandle was initialized to false above
      }
      else
      {
        // Navigator selections are judged entirely by updateFromNavigator, whose return value
        // becomes the result of update.
        if (context.getView() instanceof NavigatorWindow)
          return updateFromNavigator(action, context);

        // Outside the Navigator, the element at the editor caret decides. When nothing is found
        // the type is -1, and the default branch inspects the selection instead.
        ElementAt elementAt = ElementAt.findElementAt( context );
        int       elementType
          = elementAt != null
          ? elementAt.getElementType()
          : -1;

        switch (elementType)
        {
        // In this branch the element is read as a SourceClass, and the action is enabled only if
        // canMoveClass accepts it.
        case 1:
          {
            SourceClass sourceClass = (SourceClass)elementAt.getSourceElement();

            if (sourceClass != null)
            {
              canHandle = canMoveClass( context, sourceClass );
            }
            break;
          }
        case 6:
          // Can always move a package, but it might not be allowed - check later.
          JavaPackage javaPackage = elementAt.getJavaPackage();

          // The action is enabled whenever a JavaPackage is found. The later check is
          // verifyMovePackage, which runs in handleEvent and handleEventFromNavigator.
          if (javaPackage != null)
          {
            canHandle = true;
          }

          break;

        case 4:
          {
            // A field can only take the static-member path, so canMoveStaticMember disables the
            // action for a non-static field.
            SourceFieldVariable sourceField = (SourceFieldVariable)elementAt.getSourceElement();

            if (sourceField != null)
            {
              canHandle = canMoveStaticMember( context, sourceField );
            }
            break;
          }
        case 3:
          {
            SourceMethod sourceMethod = (SourceMethod)elementAt.getSourceElement();

            if (sourceMethod != null)
            {
              // Static methods share the field path. Non-static methods are judged by
              // MoveInstanceMemberController.
              if (sourceMethod.isStatic())
              {
                canHandle = canMoveStaticMember( context, sourceMethod );
              }
              else
              {
                // instance method
                canHandle = MoveInstanceMemberController.canMoveMember( context, sourceMethod );
              }
            }
            break;
          }
        default:
          // Check whether command is invoked from the Structure Panel.
          Element[] selected = context.getSelection();

          // A single SourceFile element enables the action directly. Anything else goes to
          // updateFromNavigator, and its return value, which says whether the selection was
          // recognised, becomes canHandle.
          if (selected.length > 0)
          {
            // Structure Panel can report a source file element.
            if (selected.length == 1 &&
                selected[0] != null  &&
                selected[0].getData() instanceof SourceFile)
            {
              canHandle = true;
            }
            else
            {
              canHandle = updateFromNavigator(action, context);
            }
          }

          // Returning false here leaves the action's enabled state untouched and signals that this
          // controller does not handle the context.
          if( !canHandle ) return false;
        }
      }

      // Every path that reaches this point sets the action's state exactly once, here, from
      // canHandle.
      action.setEnabled( canHandle );

      return( true );
    }


    /**
     * Looks up the parsed SourceFile for the node's URL in the project's JavaManager and judges
     * its primary class with canMoveClass. It returns false when no SourceFile is found or the
     * file has no primary class.
     */
    private static boolean canMoveSourceNode(Context context,
                                             JavaSourceNode node)
    {
      boolean  ret     = false;
      
      Project project = context.getProject();
      URL     url     = node.getURL();

      JavaManager javaManager = JavaManager.getJavaManager(project);

      SourceFile  sourceFile  = javaManager.getSourceFile(url);

      if (sourceFile != null)
      {
        SourceClass sourceClass = sourceFile.getSourcePrimaryClass();

        if (sourceClass != null)
        {
          ret = canMoveClass(context, sourceClass);
        }
      }

      return (ret);
    }


    /**
     * A class is movable only when it has a package object and Util.canRefactor accepts the URL of
     * its owning file. Both conditions must hold.
     */
    public static boolean canMoveClass(Context context,
                                       SourceClass sourceClass)
    {
      boolean  ret     = false;
      SourceFile sourceFile = sourceClass.getOwningSourceFile();
      
      URL     url    = sourceFile.getURL();

      if (sourceClass.getPackage() != null &&
          Util.canRefactor(context, url))
      {
        ret = true;
      }

      return (ret);
    }


    /**
     * Delegates to checkCanRefactorPackage, using resource string 253 as the title. Both event
     * paths call this before any package move.
     */
    private static boolean verifyMovePackage(JavaPackage pkg, Context context)
    {
      return checkCanRefactorPackage(context,
                                     pkg,
                                     RefactoringArb.getString(253));
    } // verifyMovePackage


    public static boolean checkCanRefactorPackage(Context context,
                                                  JavaPackage pkg,
                                                  String title)
    {
      return true;
    }


    /**
     * Return true if canRefactor() true for the source file.
     */
    public static boolean canMoveStaticMember(Context context, SourceMember element)
    {
      // Only static members pass. An instance field or method returns false even when its file can
      // be refactored.
      boolean  ret     = false;

      if (element.isStatic())
      {
        SourceFile  sourceFile = element.getOwningSourceFile();
        URL        sourceUrl = sourceFile.getURL();

        if (Util.canRefactor( context, sourceUrl))
        {
          ret = true;
        }
      }

      return (ret);
    }


    /**
     * Walks the package tree depth first. The first declared class whose source element
     * Util.isPreviewOnly flags, in this package or any nested package, makes the whole package
     * preview-only. Classes without a source element are skipped. For example, a package whose own
     * classes all pass, but whose subpackage holds one flagged class, still returns true.
     */
    public static boolean isPreviewOnly(JavaPackage pkg)
    {
      Collection<JavaClass>  classes = (Collection<JavaClass>)pkg.getDeclaredClasses();

      for (JavaClass subtype : classes)
      {
        SourceClass  sourceClass = (SourceClass)subtype.getSourceElement();

        if (sourceClass != null && Util.isPreviewOnly(sourceClass))
        {
          return true;
        }
      }

      Collection<JavaPackage>  packages = (Collection<JavaPackage>)pkg.getPackages();

      for (JavaPackage subpkg : packages)
      {
        if (isPreviewOnly(subpkg)) return true;
      }

      return false;
    }


    /**
     * @see oracle.ide.controller.Controller#handleEvent(IdeAction, Context)
     */
    @SuppressWarnings("deprecation")
    public boolean handleEvent(
        IdeAction    action,
        Context context )
    {
      // Navigator invocations re-run the enablement check first. If updateFromNavigator does not
      // recognise the selection, handleEvent returns false without doing anything.
      if (context.getView() instanceof NavigatorWindow)
      {
        if (!updateFromNavigator(action, context))
          return false;
        
        handleEventFromNavigator(context);
        return true;
      }

      // Dispatch mirrors update and uses the same element type codes. A branch added to one method
      // needs its counterpart in the other.
      ElementAt elementAt = ElementAt.findElementAt( context );
      int       elementType
        = elementAt != null
        ? elementAt.getElementType()
        : -1;

      switch (elementType)
      {
      case 1:
        {
          // whenMoveClass picks the flow: primary top-level class, other top-level class, or
          // member class.
          SourceClass sourceClass = (SourceClass)elementAt.getSourceElement();

          whenMoveClass(context, sourceClass);
          break;
        }
      case 6:
        JavaPackage javaPackage = elementAt.getJavaPackage();

        if (javaPackage != null)
        {
          // The package move starts only when verifyMovePackage approves it.
          if (verifyMovePackage(javaPackage, context))
          {
            whenMovePackage(context, javaPackage);
          }
        }
        break;

      case 4:
        {
          SourceFieldVariable sourceField = (SourceFieldVariable)elementAt.getSourceElement();

          if (sourceField != null)
          {
            // Fields are passed to the static-member operation here whatever their modifiers.
            // update enables this path only for static fields.
            whenMoveStaticMembers( context, sourceField );
          }
          break;
        }
      case 3:
        {
          SourceMethod sourceMethod = (SourceMethod)elementAt.getSourceElement();

          if (sourceMethod != null)
          {
            if (sourceMethod.isStatic())
            {
              whenMoveStaticMembers(context, sourceMethod);
            }
            else
            {
              // instance method
              whenMoveInstanceMember( context, sourceMethod );
            }
          }
          break;
        }
      default:
        // Check whether command is invoked from the Structure Panel.
        Context    defaultContext = new Context( context );
        // Makes a copy of the context whose only selection is the current node. The Navigator
        // logic can then treat a command from the editor or Structure Panel as a one-file
        // Navigator selection, without changing the caller's context.
        defaultContext.setSelection( new Element[] { context.getNode() } );
        if (!updateFromNavigator(action, defaultContext))
          return false;

        handleEventFromNavigator(defaultContext);
      }

      return( true );
    }


    private void whenMoveInstanceMember(Context context, SourceMethod element)
    {
      MoveInstanceMemberController.whenMoveMembers( context, element );
    }

    /**
     * Chooses the flow by class kind. A member class goes to the inner-class dialog. A top-level
     * class that Patch.getMainClass reports as its file's main class moves with its file to
     * another package. Any other top-level class goes to the secondary-class flow.
     */
    public static void whenMoveClass(Context context, SourceClass element)
    {
      if( !element.isMemberClass() )
      {
        SourceFile    sourceFile = element.getOwningSourceFile();
        if( element == Patch.getMainClass( sourceFile ) )
          whenMoveOuterClass( context, element );
        else
          // This should be a file-private secondary class, but isn't necessarily.
          whenMovePrivateClass(context, element);
      }
      else
      {
        whenMoveInnerClass( context, element );
      }
    }


    private static void whenMoveOuterClass(
        Context        GUIContext,
        SourceClass    sourceClass )
    {
      // The dialog title is built from the qualified class name and reused later as the criteria's
      // short title and in error dialogs.
      String  oldFqClassName = sourceClass.getQualifiedName();
      String  shortTitle = MessageFormat.format( RefactoringArb.getString(57), 
                                                 oldFqClassName );

      String oldPackageName = sourceClass.getPackageName();
      String message;

      // Check whether the class is found under its qualified name.
      SourceFile sourceFile = sourceClass.getOwningSourceFile();
      JavaProvider  javaProvider = sourceFile.getProvider();
      // If the file's provider cannot resolve the class by its own qualified name, the class is
      // treated as sitting in the wrong place for its package.
      SourceClass sourceClassCheck = javaProvider.getSourceClass(sourceClass.getQualifiedName());
      boolean classAtWrongPlace = sourceClassCheck == null;
      boolean  isPreviewOnly = Util.isPreviewOnly(sourceClass);

      // Run the dialog.
      MoveClassesDialog dialog;
      dialog = new MoveClassesDialog( GUIContext, shortTitle, oldPackageName, isPreviewOnly );
      // Only for such a misplaced class is the dialog given setAllowSamePackage, and the criteria
      // below receive hintMisplacedFile for the same case.
      if (classAtWrongPlace) dialog.setAllowSamePackage();
      String newPackageName;
      boolean showError;
      // The loop reopens the dialog whenever showError is set. That happens when no directory is
      // found for the chosen package, or when the move would overwrite an existing file.
      // Cancelling the dialog or declining the default-package warning ends the loop, because
      // showError stays false.
      do
      {
        showError = false;
        if ( dialog.runDialog() )
        {
          if( isValidMove( sourceClass, shortTitle ) )
          {
            newPackageName = dialog.getNewPackageName();
            boolean searchInComments = dialog.isSearchInComments();
            boolean searchInNonJavaFiles = dialog.isSearchInNonJavaFiles();

            ClassDescription  classDescription = ClassDescription.createClassDescription( sourceClass );
            String  oldClassName = classDescription.getClassName();

            // Only the package changes. The simple class name is passed as both the old and the
            // new name to addClassMove.
            String  newFqClassName = Util.getFqClassName( newPackageName, oldClassName );
            message = MessageFormat.format(RefactoringArb.getString(58), oldFqClassName, newFqClassName);

            MoveClassesCriteria    criteria = new MoveClassesCriteria( searchInComments,
                                                                       searchInNonJavaFiles, 
                                                                       message, 
                                                                       shortTitle);
            if (classAtWrongPlace) criteria.hintMisplacedFile( sourceFile );

            Project       project = GUIContext.getProject();
            JavaManager   javaManager = JavaManager.getJavaManager(project);
            // The package name becomes a slash-separated relative path, so org.lib becomes
            // org/lib, for PathsConfiguration to locate. A null URL reopens the dialog.
            String  packageRelativeDir = newPackageName.replace( '.', '/' );
            URL     packageURL = PathsConfiguration.getURLForPackage( packageRelativeDir, GUIContext );

            // Don't try this if there is no place to put it.
            if (packageURL!= null)
            {
              criteria.setPreferredPackageUrl( newPackageName, packageURL);
              criteria.addClassMove( javaManager,
                                     oldPackageName,
                                     oldClassName,
                                     newPackageName,
                                     oldClassName);
              // After the move is registered, a non-null getOverwrittenUrl stops the operation,
              // shows the platform path in an information dialog, and sets showError so the move
              // dialog returns.
              URL  overwritten = criteria.getOverwrittenUrl();
              if (overwritten == null)
              {
                SearchOperationImpl operation;
                operation = new MoveClassesOperation( GUIContext, criteria );
                // The dialog's preview choice decides what runRefactoring is asked to do.
                boolean preview = dialog.isPreview();
                operation.runRefactoring( preview );
              }
              else
              {
                // disallow replacing an existing file
                message = MessageFormat.format(RefactoringArb.getString(41),
                                               URLFileSystem.getPlatformPathName(overwritten));
                MessageDialog.information(Ide.getMainWindow(), message, criteria.getShortTitle(), null);
                showError = true;
              }
            }
            else
            {
              showError = true;
            }
          }
        }
      } while( showError );
    }

    private static boolean isValidMove( SourceClass element, String shortTitle )
    {
      boolean    proceed = true;
      String     packageName = element.getPackageName();
      // A class in a named package passes at once. For a class whose package name is empty, the
      // method scans the file, resolves each collected element, and asks for confirmation if any
      // other class it reaches also has an empty package name. The user's answer becomes the
      // result.
      if( !ModelUtil.hasLength( packageName ) )
      {
        // If this element is in the default package then
        // give extra warning before allowing a move operation
        // to occur. The standard tools don't allow a class
        // in the default package to be accessed from a
        // non-default package.
        
        SourceFile file = element.getOwningSourceFile();       
        
        // These are the two symbol kinds the loop below handles. Elements of the first kind are
        // read as SourceSimpleNameExpression, and those of the second as SourceTypeReference.
        int[] endingSymbols = new int[]{57, 27};              
        
        List /*<SourceElement>*/  elements = SourceElementAsList.asList(file, endingSymbols);
        boolean warning = false;
        for( int i = 0; i <  elements.size(); i++ )
        {          
          SourceElement  sourceElement = (SourceElement)elements.get(i);
          JavaHasType  type;
          if (57 ==  sourceElement.getSymbolKind())
          {          
            SourceSimpleNameExpression sourceSimpleNameExpression = (SourceSimpleNameExpression) sourceElement;                   
            type = sourceSimpleNameExpression.getResolvedObject();
          }
          else
          {
            SourceTypeReference  typeRef = (SourceTypeReference)sourceElement;
            type = typeRef.getResolvedType();            
          }
          
          // Only resolved objects of element kind 3 count, and they are then cast to JavaClass.
          // The class being moved is excluded, so a reference to itself cannot trigger the
          // warning. The scan stops at the first match.
          if( type != null &&  
              type.getElementKind() ==  3 &&                
              !element.equals( type ) )
          {
            JavaClass javaClass = (JavaClass)type;
            if( !ModelUtil.hasLength(javaClass.getPackageName()) )
            {
              warning = true;
              break;
            }
          }          
        }

        // If the user declines, proceed becomes false and the caller's dialog loop ends without a
        // move.
        if( warning )
        {
          String   message;
          message = MessageFormat.format( RefactoringArb.getString(256), element.getName() );
          
          proceed = MessageDialog.confirm(
              Ide.getMainWindow(),
              message,
              shortTitle,
              null );          
        }
      }
      return proceed;
    }

    private static void whenMovePackage(
        Context        GUIContext,
        JavaPackage    pkg)
    {
      String  oldPackageName = pkg.getName();

      String  shortTitle = MessageFormat.format( RefactoringArb.getString(113), oldPackageName );

      String           newPackageName;
      // The dialog is seeded with the enclosing package's name. The seed is an empty string when
      // there is no enclosing package or its name is null or empty. For example, moving
      // com.acme.util proposes com.acme.
      String  owingPackageName = "";
      JavaPackage  owingPkg = pkg.getOwningPackage();

      if (owingPkg != null) 
      {
        String name = owingPkg.getName();
        if (name != null && name.length() != 0)
        {
          owingPackageName = name;
        }
      }

      // Get the seed package name.
      boolean isPreviewOnly = isPreviewOnly(pkg);
      MoveClassesDialog dialog;
      // Unlike the class flow, this loop repeats only when the move would overwrite an existing
      // file.
      dialog = new MoveClassesDialog( GUIContext, shortTitle, owingPackageName, isPreviewOnly);
      
      boolean showError;

      do
      {
        showError = false;
        if ( dialog.runDialog() )
        {
          // The parent's name and the new name become dot-terminated prefixes, and an empty name
          // stays empty. For example, com.acme gives com.acme. while an empty name gives an empty
          // prefix. addPackageMoves strips the old prefix and puts the new one in front.
          String owningPackage = owingPkg.getName();
          String owingPackagePrefix = owningPackage.length() == 0 ? "" : owningPackage + '.';
          newPackageName = dialog.getNewPackageName();
          String newPackagePrefix = newPackageName.length() == 0 ? "" : newPackageName + '.';

          String  message;
          // The short title is rebuilt from resource 57 and the package name. The long title, from
          // resource 58, names the old and new package.
          message = MessageFormat.format(RefactoringArb.getString(57), oldPackageName);
          shortTitle = message;

          message = MessageFormat.format(RefactoringArb.getString(58), oldPackageName, newPackageName);
          String  longTitle = message;

          MoveClassesCriteria    criteria = new MoveClassesCriteria( dialog.isSearchInComments(),
                                                                     dialog.isSearchInNonJavaFiles(), 
                                                                     longTitle, 
                                                                     shortTitle);
          // Registers one directory move for each source root that contains the package.
          addPackageMoves( GUIContext, criteria, oldPackageName, owingPackagePrefix, newPackagePrefix );
          URL  overwritten = criteria.getOverwrittenUrl();
          if (overwritten == null)
          {
            SearchOperationImpl operation;
            operation = new MoveClassesOperation( GUIContext, criteria );
            boolean preview = dialog.isPreview();
            operation.runRefactoring( preview );
          }
          else
          {
            // disallow replacing an existing file
            message = MessageFormat.format(RefactoringArb.getString(41),
                                           URLFileSystem.getPlatformPathName(overwritten));
            MessageDialog.information(Ide.getMainWindow(), message, criteria.getShortTitle(), null);
            showError = true;
          }
        }
      } while( showError );
    }

    // Given the package name and the source path prefix of its original package,
    // along with a the source path prefix of the new package, and a working project,
    // add moves for all files in the corresponding directories in project.
    public static void addPackageMoves(Context                 GUIContext, 
                                       MoveClassesCriteria     criteria, 
                                       String                  oldPackageName, 
                                       String                  owningPackagePrefix, 
                                       String                  newPackagePrefix)
    {
      Project           project = GUIContext.getProject();
      String            packageRelativeDir = oldPackageName.replace( '.', '/' );
      // Swapping dots for slashes keeps the length, so cutting off the owning prefix by length is
      // exact. For example, com.acme.util with prefix com.acme. (9 characters) leaves util, and
      // with new prefix org.lib. the target becomes org/lib/util.
      String            unowningPackage = packageRelativeDir.substring( owningPackagePrefix.length() );
      String            newPackageRelativeDir = newPackagePrefix.replace( '.', '/' ) + unowningPackage;
      ProjectContent    projectContent = ProjectContent.getInstance( project );

      // Find all root directories for the project of the file which exist.
      URLPath           sourcePath = projectContent.getJavaRootDirs();
      // Every Java root of the project is checked. A package split over several roots yields one
      // directory move per root, and each move stays within its own root.
      URL[]             sourcePathRoots = sourcePath.getEntries();
      for( int ii=0; ii < sourcePathRoots.length; ii++ )
      {
        URL    sourcePathRoot = sourcePathRoots[ii];
        URL    oldPackageDirURL = URLFactory.newDirURL( sourcePathRoot, packageRelativeDir );
        // Roots without the package directory are skipped. If no root has it, nothing is added to
        // the criteria.
        if( URLFileSystem.exists( oldPackageDirURL ) )
        {
          // Move the whole directory.
          JavaManager    mgr = JavaManager.getJavaManager( project );
          criteria.addDirectoryMove( mgr, 
                                     sourcePathRoot, 
                                     packageRelativeDir, 
                                     project, 
                                     sourcePathRoot, 
                                     newPackageRelativeDir );
        }
      }
    }

    /**
     * Reads the new class name and the field and parameter names from MoveInnerDialog, then runs
     * MoveInnerOperation directly. Cancelling the dialog does nothing.
     */
    private static void whenMoveInnerClass(
        Context        GUIContext,
        SourceClass    element )
    {
      MoveInnerDialog  dialog;

      dialog = new MoveInnerDialog( GUIContext,
                                    element );

      if( dialog.runDialog() )
      {
        String  fieldName = dialog.getFieldName();
        String  parameterName = dialog.getParameterName();
        String  className = dialog.getClassName();
        MoveInnerOperation  moveInnerOperation;

        moveInnerOperation = new MoveInnerOperation( GUIContext,
                                                     element,
                                                     className,
                                                     fieldName,
                                                     parameterName );

        moveInnerOperation.doRefactoring();
      }
    }


    /**
     * Asks MoveSecondaryClassDialog for a class name and runs MoveSecondaryOperation with it.
     * Nothing happens if the dialog is cancelled.
     */
    private static void whenMovePrivateClass(
        Context        GUIContext,
        SourceClass    element )
    {
      MoveSecondaryClassDialog  dialog = new MoveSecondaryClassDialog( GUIContext, element );

      if (dialog.runDialog())
      {
        String className = dialog.getClassName();
        MoveSecondaryOperation  moveSecondaryOp = new MoveSecondaryOperation( GUIContext,
                                                                              element,
                                                                              className );

        moveSecondaryOp.doRefactoring();
      }
    }

    /**
     * A new MoveStaticOperation is created on each call, so no operation state carries over
     * between invocations.
     */
    public static void whenMoveStaticMembers(Context   context, SourceMember selectedElement )
    {
      MoveStaticOperation op = new MoveStaticOperation();
      op.whenMoveMembers( context, selectedElement );
    }

    /**
     * Return whether the context is enabled on what is selected in the Navigator.
     */
    private static boolean updateFromNavigator(IdeAction action, Context context)
    {
      // Returns true after setting the action's enabled state when the selection is recognised.
      // Returns false, leaving the state untouched, when it is not. Only the first element decides
      // which branch applies.
      Element[] elements = context.getSelection();

      // An empty selection disables the action but still counts as recognised.
      if (elements.length <= 0)
      {
        action.setEnabled(false);
        return true;
      }

      // Check if the Navigator has a package selection
      Element element = elements[0];
      // Only a folder with a non-empty relative path enables the action. Later elements are not
      // examined in this branch.
      if (element instanceof RelativeDirectoryContextFolder)
      {
        // ignore package fragment roots
        RelativeDirectoryContextFolder folder
          = (RelativeDirectoryContextFolder)element;
        
        boolean canHandle = false;
        String relativePath = folder.getRelativePath();

        if (ModelUtil.hasLength(relativePath))
        {
          canHandle = true;
        }

        action.setEnabled(canHandle);
        return true;
      }

      // Check if the Navigator has JavaSourceNodes selection
      if (element instanceof JavaSourceNode)
      {
        boolean canHandle = true;

        // Every element must be a JavaSourceNode whose primary class canMoveClass accepts. The
        // loop stops at the first failure, so a selection mixing sources with other nodes is
        // disabled.
        for (int i = 0; canHandle && i < elements.length; i++)
        {
          element = elements[i];
          if (element instanceof JavaSourceNode)
          {
            JavaSourceNode node = (JavaSourceNode)element;
            canHandle = canMoveSourceNode(context, node);
          }
          else
          {
            canHandle = false;
          }
        }

        action.setEnabled(canHandle);
        return true;
      }

      // check whether selected Node can be refactored
      if (element instanceof Node && elements.length == 1)
      {
        // A single node of any other kind is judged only by whether its URL can be refactored.
        // handleEventFromNavigator then renames that URL instead of moving it.
        boolean canHandle = true;
        Node node = (Node)element;
        URL url = node.getURL();
        canHandle = Util.canRefactor(url);
        action.setEnabled(canHandle);
        return true;
      }

      // Several non-source nodes, or a first element of an unhandled type, are not recognised.
      return false;
    }


    /**
     * actionPerformed was called so do what the action would do
     */
    private static void handleEventFromNavigator(Context context)
    {
      // A lone Node that is not a JavaSourceNode skips the move machinery and is passed to
      // RenameController.whenRenameUrl with its URL.
      Element[] elements = context.getSelection();

      // Rename if only one element selected and it is not a JavaSourceNode
      if (elements.length == 1 && elements[0] instanceof Node && !(elements[0] instanceof JavaSourceNode))
      {
        Node node = (Node)elements[0];
        URL  url = node.getURL();
        RenameController.whenRenameUrl( context, url, false );
        return;
      }

      // We might have an undetermined number of package fragment roots, packages, or compilation units.
      ArrayList<String>         packages = new ArrayList<String>();
      ArrayList<JavaSourceNode> sources = new ArrayList<JavaSourceNode>();
      String          pkg = null;
      boolean         canHandle = true;
      String          what = null;
      int             count = 0;
      boolean         isPreviewOnly = false;
      Project         project = context.getProject();
      JavaManager     mgr = JavaManager.getJavaManager(project);

      // Collects packages and source files in separate lists. It also tracks, for the dialog, the
      // seed package pkg, the title label what, and count, the number of accepted items. A package
      // rejected by verifyMovePackage sets canHandle to false, which ends the loop and skips the
      // dialog.
      for (int i = 0; canHandle && i < elements.length; i++)
      {
        Element       element = elements[i];
        String        pkgCheck = null;

        if (element instanceof RelativeDirectoryContextFolder)
        {
          RelativeDirectoryContextFolder folder
            = (RelativeDirectoryContextFolder)element;

          String relativePath = folder.getRelativePath();
          // Slash-separated folder paths become dotted package names, so com/acme/util gives
          // com.acme.util. That name also serves as the label and as this item's seed.
          pkgCheck = relativePath.replace('/', '.');

          JavaPackage javaPackage = mgr.getPackage(pkgCheck);
          // Check whether package MAY be moved.
          canHandle = verifyMovePackage(javaPackage, context);

          if (canHandle)
          {
            // Remember the package to move.
            packages.add(pkgCheck);
            what = pkgCheck;
            count++;
            isPreviewOnly = isPreviewOnly
                            || isPreviewOnly(javaPackage);
          }
        }
        else if (element instanceof JavaSourceNode)
        {
          JavaSourceNode node = (JavaSourceNode)element;
          sources.add(node);
          pkgCheck = node.getPackage(project);

          URL url = node.getURL();

          // Only a source that comes before any counted item sets the label. Later sources just
          // raise the count.
          if (count == 0)
          {
            // Generate a reasonable thing to move for the dialog title
            SourceFile   sourceFile  = mgr.getSourceFile(url);
            JavaClass    javaClass   = sourceFile.getPrimaryClass();
            String       qualifiedName    = javaClass.getQualifiedName();

            what = qualifiedName;
          }

          count++;
          isPreviewOnly = isPreviewOnly
                          || Util.isPreviewOnly(url);
        }

        // The seed stays the package shared by all items and becomes empty once two items differ.
        // For example, items in com.acme and com.acme.util give an empty seed. An element of
        // another type has a null pkgCheck: as a later item it also empties the seed, and as the
        // first item it leaves the seed to the next one.
        if( pkg == null )
          pkg = pkgCheck;
        else if( !pkg.equals( pkgCheck ) )
          pkg = "";    // Will probably make the user type.
      }

      if (canHandle)
      {
        // Get the seed package name.
        String shortTitle;
        // A single item names itself in the title. Several items share a generic resource title.
        if (count == 1)
          // some single item is we are moving
          shortTitle = MessageFormat.format(RefactoringArb.getString(57),
                                            what);
        else
          // more than one class or package is what we are moving
          shortTitle = RefactoringArb.getString(257);

        MoveClassesDialog dialog;
        dialog = new MoveClassesDialog(context, shortTitle, pkg, isPreviewOnly);
        if (dialog.runDialog())
        {
          // The label is recomputed after the dialog. One package names itself, one source names
          // its primary class, and any other mix uses resource string 258.
          if (packages.size() == 1 && sources.size() == 0)
          {
            what = packages.get(0);
          }
          else if( packages.size() == 0 && sources.size() == 1 )
          {
            JavaSourceNode node = sources.get(0);
            URL            url = node.getURL();
            SourceFile     sourceFile  = mgr.getSourceFile(url);
            SourceClass    sourceClass = sourceFile.getSourcePrimaryClass();
            what = sourceClass.getQualifiedName();
          }
          else
          {
            what = RefactoringArb.getString(258);
          }
            
          String newPackageName = dialog.getNewPackageName();

          String message = MessageFormat.format( RefactoringArb.getString(57), what);
          shortTitle = message;

          message = MessageFormat.format( RefactoringArb.getString(58), what, newPackageName);
          String  longTitle = message;

          // Save information about the moves to perform.
          MoveClassesCriteria criteria =
            new MoveClassesCriteria(dialog.isSearchInComments(), 
                                    dialog.isSearchInNonJavaFiles(),
                                    longTitle, 
                                    shortTitle);

          // Move packages.
          for (int i = 0; i < packages.size(); i++)
          {
            String     oldPackageName = packages.get(i);

            JavaPackage  javaPackage = mgr.getPackage(oldPackageName);
            // Each package strips its own parent's prefix, so packages from different parents keep
            // their last segments under the new package. For example, a.b.x and c.y moved to n go
            // to n/x and n/y.
            String       owningPackageName = javaPackage.getOwningPackage().getName();

            // Convert owning package names into prefixes for qualified names.
            String       owingPackagePrefix = owningPackageName.length() == 0 ? "" : owningPackageName + '.';
            String       newPackagePrefix = newPackageName.length() == 0 ? "" : newPackageName + '.';

            addPackageMoves(context, 
                            criteria, 
                            oldPackageName, 
                            owingPackagePrefix, 
                            newPackagePrefix);
          }

          // Move individual compilation units.
          for (int i = 0; i < sources.size(); i++)
          {
            JavaSourceNode  node = sources.get(i);
            URL             url = node.getURL();
            SourceFile      sourceFile  = mgr.getSourceFile(url);
            // Sources for which the JavaManager returns no SourceFile are skipped.
            if( sourceFile != null )
            {
              JavaClass       javaClass = sourceFile.getPrimaryClass();
              SourceClass     sourceClass = (SourceClass)javaClass.getSourceElement();
              String          oldClassName = sourceClass.getName();
              String          oldPackageName = sourceClass.getPackageName();
              String          packageRelativeDir = newPackageName.replace( '.', '/' );
              // The first source moved into a target directory fixes that directory's preferred
              // URL, derived from the file's own source root by getSourcePath. Later files reuse
              // it.
              if( criteria.getPreferredUrl( packageRelativeDir ) == null )
              {
                URL path = getSourcePath(url, oldPackageName, packageRelativeDir);
                criteria.setPreferredPackageUrl( newPackageName, path );
              }
              criteria.addClassMove( mgr,
                                     oldPackageName,
                                     oldClassName,
                                     newPackageName,
                                     oldClassName);
            }
          }

          SearchOperationImpl operation;
          operation = new MoveClassesOperation( context, criteria );
          boolean preview = dialog.isPreview();
          operation.runRefactoring( preview );
        }
      }
    }


    public static boolean canMoveClasses(Context GUIContext, SourceClass[] classes)
    {
      // Zero classes are never movable, and one class is judged by canMoveClass alone. With
      // several, every class's parent must have symbol kind 11, the same test whenMoveClasses
      // enforces, and each class must pass canMoveClass.
      switch( classes.length )
      {
        case 0:       return( false );
        case 1:       return( canMoveClass(GUIContext, classes[0]) );
      }

      // Check the kind of each class's parent.
      for( int ii=0; ii < classes.length; ii++ )
      {
        SourceClass    element = classes[ii];
        SourceElement  parent = element.getParent();
        if( parent.getSymbolKind() != 11 )
        {
          return false;
        }
      }

      // Each class must be movable.
      for( int ii=0; ii < classes.length; ii++ )
      {
        SourceClass    element = classes[ii];
        if( !canMoveClass(GUIContext, element) )
        {
          return false;
        }
      }

      return( true );
    }


    public static void whenMoveClasses(Context GUIContext, SourceClass[] classes)
    {
      // Several classes move together into one package through a single MoveClassesOperation. One
      // class goes through whenMoveClass instead, so it may take the inner or secondary flow.
      if( classes.length > 1 )
      {
        boolean isPreviewOnly = false;

        // Check the kind of each class's parent.
        for( int ii=0; ii < classes.length; ii++ )
        {
          SourceClass     element = classes[ii];
          SourceElement   parent = element.getParent();
          // A class whose parent is not of symbol kind 11 aborts with IllegalArgumentException
          // before any dialog opens. canMoveClasses applies the same test beforehand.
          if( parent.getSymbolKind() != 11 )
          {
            String  message = "Invalid class: " + element.getQualifiedName();
            throw new IllegalArgumentException( message );
          }
          isPreviewOnly = isPreviewOnly || Util.isPreviewOnly(element);
        }

        // Locate common package name.
        String    pkg = classes[0].getPackageName();
        // The seed package is the one all classes share. It becomes empty as soon as any class's
        // package differs from the first.
        for( int ii=1; ii < classes.length; ii++ )
        {
          SourceClass    element = classes[ii];
          if( !pkg.equals(element.getPackageName()) )
          {
            pkg = "";
            break;
          }
        }

        String    shortTitle = RefactoringArb.getString(257);

        // Get the seed package name.
        MoveClassesDialog dialog;
        dialog = new MoveClassesDialog( GUIContext, shortTitle, pkg, isPreviewOnly);
        if ( dialog.runDialog() )
        {
          // Save information about the moves to perform.
          MoveClassesCriteria    criteria;
          // The generic title serves as both the long and the short title of the criteria.
          criteria = new MoveClassesCriteria( dialog.isSearchInComments(), 
                                              dialog.isSearchInNonJavaFiles(), 
                                              shortTitle, 
                                              shortTitle);
          Project               project = GUIContext.getProject();
          JavaManager           mgr = JavaManager.getJavaManager(project);
          String                newPackageName = dialog.getNewPackageName();
          for( int ii=0; ii < classes.length; ii++ )
          {
            SourceClass    element = classes[ii];
            String         oldClassName = element.getName();
            String         oldPackageName = element.getPackageName();
            String         packageRelativeDir = newPackageName.replace( '.', '/' );

            // Here the target directory comes from PathsConfiguration. It is set only once, when
            // the first class is registered, and every later class reuses it.
            if( criteria.getPreferredUrl( packageRelativeDir ) == null )
            {
              URL            packageURL;
              packageURL = PathsConfiguration.getURLForPackage( packageRelativeDir, GUIContext );
              criteria.setPreferredPackageUrl( newPackageName, packageURL);
            }

            criteria.addClassMove( mgr,
                                   oldPackageName,
                                   oldClassName,
                                   newPackageName,
                                   oldClassName);
          }

          SearchOperationImpl    operation;
          operation = new MoveClassesOperation( GUIContext, criteria );
          boolean preview = dialog.isPreview();
          operation.runRefactoring( preview );
        }
      }
      else
      {
        whenMoveClass( GUIContext, classes[0] );
      }
    }


    // Given the source URL of a source file to be moved and the package name it is to be moved
    // from and to, return the new source folder.
    private static URL getSourcePath( URL url, String oldPackageName, String newPackageName )
    {
      // Cuts the old package path and its separator off the end of the file's parent directory to
      // get the source root, then appends the last argument as a directory. For a parent path
      // /work/src/com/acme with no trailing slash and old package com.acme (8 characters), the cut
      // keeps 18 - 8 - 1 = 9 characters, /work/src. The caller passes a slash-separated path such
      // as org/lib, giving /work/src/org/lib.
      String        oldSourceAbsoluteDir = URLFileSystem.getParent( url ).getPath().toString();
      String        oldPackageRelativeDir = oldPackageName.replace( '.', '/' );
      String        sourcePathString = oldSourceAbsoluteDir.substring( 0, oldSourceAbsoluteDir.length() - oldPackageRelativeDir.length() - 1 );
      return URLFactory.newDirURL( URLFactory.newDirURL( sourcePathString ), newPackageName );
    }
}
