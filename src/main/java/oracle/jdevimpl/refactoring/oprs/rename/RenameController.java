/*
 * Drives the IDE's rename action for classes, methods, fields, local variables, packages and
 * files. update sets whether the action is enabled, and handleEvent dispatches on the element type
 * reported by ElementAt to a per-kind handler, or falls back to the single selected node for a
 * file rename. Each path checks whether the source can be refactored, runs a dialog for the new
 * name and search options, builds a criteria object and runs a SearchOperationImpl or a move
 * operation, either as a preview or directly. Class and package renames are built as class moves
 * within the same package, or as directory moves in each Java source root. Field renames can carry
 * along the getter and setter they find. The class keeps no state, so the static helpers can be
 * called from outside without an instance.
 */
package oracle.jdevimpl.refactoring.oprs.rename;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.DialogUtil;
import oracle.ide.dialogs.MessageDialog;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.net.URLChooser;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFilter;
import oracle.ide.net.URLPath;
import oracle.ide.util.ModelUtil;
import oracle.javatools.parser.java.v2.common.PrimitiveType;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaElement;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMemberVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.refactoring.criteria.MoveFilesCriteria;
import oracle.jdeveloper.refactoring.criteria.RenameFieldCriteria;
import oracle.jdeveloper.refactoring.criteria.RenameMethodCriteria;
import oracle.jdeveloper.refactoring.criteria.RenameVariableCriteria;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdeveloper.style.CodingStyleManager;
import oracle.jdeveloper.style.CodingStyleOptions;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.oprs.metsig.MetSigController;
import oracle.jdevimpl.refactoring.oprs.move.MoveClassesOperation;
import oracle.jdevimpl.refactoring.oprs.move.MoveController;
import oracle.jdevimpl.refactoring.oprs.move.MoveFilesOperation;
import oracle.jdevimpl.refactoring.oprs.rename.member.RenameFieldDialog;
import oracle.jdevimpl.refactoring.oprs.rename.member.RenameMethodDialog;

/*======================================================================
 | Controller for various rename operations
 |
 | The class handles several similar operations: renaming a class,
 | method, field, variable, package or file.
 |
 | The basic process is:
 |   manage the user interface
 |   commit a SearchOperation to apply the rename
 +=====================================================================*/
public class RenameController implements Controller {
    
    /*================================================
     | update
     |
     | Enables the action when the element at the context, or the
     | single selected node, can be renamed.
     |================================================*/
    public boolean update(IdeAction theAction, Context theContext) {
        // Stays false when the context lacks a workspace or project, so the action is disabled in
        // that case.
        boolean  enabled = false ;
        
        // The project is required because the rename handlers later read theContext.getProject()
        // to reach the JavaManager and the source roots.
        if (theContext != null    &&
            theContext.getWorkspace() != null &&
            theContext.getProject() != null ) {
            
            // A null result means no Java element was found at the context, and the file selection
            // is tried instead.
            ElementAt elementAt = ElementAt.findElementAt(theContext);
            if (elementAt != null) {
                // The cases mirror handleEvent. Types 1 and 2 are checked through their source
                // file's writability, 3, 4 and 7 as members, 5 as a local variable and 6 as a
                // package.
                switch (elementAt.getElementType()) {
                case 1:
                case 2:
                    enabled = canRename(theContext, elementAt);
                    break;
                case 3:
                case 4:
                case 7:
                  {
                    // Treated as a member so that the shared check also rejects members of
                    // anonymous classes.
                    JavaMember  myMember = (JavaMember)
                        elementAt.getJavaElement();
                    enabled = canRenameMember(theContext, myMember);
                    break;
                  }
                case 5:
                  {
                    // For a variable only its owning file is checked, using the single-argument
                    // Util.canRefactor that does not take the context.
                    SourceElement myElement = elementAt.getSourceElement();
                    SourceFile myFile = myElement.getOwningSourceFile();
                    URL myFileUrl = myFile.getURL();
                    enabled = Util.canRefactor(myFileUrl);
                    break;
                  }
                case 6:
                    // Packages are always enabled here; the real package check runs later in
                    // whenRenamePackage through checkCanRenamePackage.
                    enabled = canRenamePackage();
                    break;
                default:
                    // An unknown type returns before setEnabled, so the action keeps whatever
                    // enabled state it already had.
                    return false;
                }
            }
            else {
                // Passing false only tests the selected node; no dialog is opened during update.
                enabled = whenRenameSelection(theContext, false);
            }
        }
        
        theAction.setEnabled(enabled);
        
        // Every path returns true except the unknown-type case above.
        return true;

    } // end of update()
    

    /*================================================
     | whenRenameSelection
     |================================================*/
    private boolean whenRenameSelection(Context theContext, boolean theRename) {
        // Shared by update, which only checks, and handleEvent, which also opens the file rename
        // chooser.
        boolean  canHandle = false;

        Element[] selection = theContext.getSelection();
        // Exactly one selected element is required; no selection, or a multiple selection, yields
        // false.
        if (selection != null  && selection.length == 1) {
            Element selected = selection[0];
            // Only a Node has a URL to rename, so any other kind of element is ignored.
            if (selected instanceof Node) {
                Node fileNode = (Node) selected;
                URL fileUrl = fileNode.getURL();
                canHandle = Util.canRefactor(fileUrl);
                if (theRename) {
                    // Opens the file rename chooser for the node's URL with preview turned off.
                    whenRenameUrl(theContext, fileUrl, false);
                }
            }
        }
        return canHandle;
    } // end of whenRenameSelection()
    
    
    /*================================================
     | canRename
     |
     | The element type is already known to be renameable, but
     | check that the source file is writable.
     |================================================*/
    private static boolean canRename(
                                Context theContext,
                                ElementAt theElementAt) {
        
        // Delegates to the JavaElement overload, which does the file writability check.
        JavaElement  myElement = theElementAt.getJavaElement();
        return canRename(theContext, myElement);
        
    } // end of canRename()
    
    
    /*================================================
     | canRename
     |
     | Precondition - the element can be renamed, just see if the
     | containing source file is writable.
     |================================================*/
    private static boolean canRename(
                        Context theContext,
                        JavaElement theElement) {

        boolean ret = false;
        
        // Get the element's source -- and so its source file
        SourceElement  mySource = theElement.getSourceElement();
        // An element without a source element cannot be renamed, so the result stays false.
        if (mySource != null) {
            SourceFile myFile = mySource.getOwningSourceFile();
            URL myFileUrl = myFile.getURL();
            // The two-argument form includes the context, unlike the variable check in update.
            ret = Util.canRefactor(theContext, myFileUrl);
        }
        
        return ret;
        
    } // end of canRename(JavaElement)
    
    
    /*================================================
     | handleEvent
     |================================================*/
    public boolean handleEvent(IdeAction theAction, Context theContext) {

        // Get the element under selection, if any
        ElementAt elementAt = ElementAt.findElementAt(theContext);
        
        // If we found something to rename...
        if (elementAt != null) {
            
            // Do something different based on the the type of element
            switch (elementAt.getElementType()) {
            // Each case casts the source element to the kind its handler expects; a wrong type
            // would throw a ClassCastException.
            case 1:
              {
                SourceClass myClass = (SourceClass) elementAt.getSourceElement() ;
                handleRenameClass(theContext, myClass);
                break;
              }
            // For this type the enclosing class is renamed instead of the method itself.
            case 2:
              {
                  // rename the class that declares this method
                  SourceMethod theMethod = (SourceMethod) elementAt.getSourceElement();
                  // A null method skips the rename, and the event still counts as handled.
                  if (theMethod != null) {
                      SourceClass theClass = theMethod.getEnclosingClass() ;
                      handleRenameClass(theContext, theClass);
                  }
                  break;
              }
        
            case 3:
              {
                // The method handler first confirms the method before showing any dialog.
                SourceMethod myMethod = (SourceMethod) elementAt.getSourceElement();
                handleRenameMethod(theContext, myMethod);
                break;
              }

            // Types 4 and 7 are both handled as member variables.
            case 4:
            case 7:
              {
                SourceMemberVariable  myField = (SourceMemberVariable)
                                          elementAt.getSourceElement();
                handleRenameField(theContext, myField);
                break;
              }

            case 5:
              {
                // Local variables go through the variable handler, which renames within the owning
                // file.
                SourceVariable myVariable = (SourceVariable)
                                                elementAt.getSourceElement();
                handleRenameVariable(theContext, myVariable);
                break;
              }

            case 6:
              {
                // Packages come from getJavaPackage rather than from the source element.
                JavaPackage myPackage = elementAt.getJavaPackage();
                handleRenamePackage(theContext, myPackage);
                break;
              }
            default:
                // Returning false tells the caller the event was not handled for an unknown
                // element type.
                return false;
            }
        }
        else {
            // With nothing at the cursor, the single selected file node is renamed through the URL
            // chooser.
            whenRenameSelection(theContext, true);
        }
        
        return true;
        
    } // end of handleEvent()
    
    
    /*================================================
     | handleRenameMethod
     |================================================*/
    protected boolean handleRenameMethod(Context theContext,
                                         SourceMethod theMethod) {
        boolean handled = false;

        if (theMethod != null) {
            // Make sure we have the real method
            SourceMethod method = MetSigController.confirmSourceMethod(theMethod);

            // A null from confirmSourceMethod ends the rename with false and shows no dialog.
            if (method != null) {
                handled = whenRenameMethod(theContext, method);
            }
        }
        
        return handled;
    } // end of handleRenameMethod
    
    
    /*================================================
     | handleRenameField
     |================================================*/
    protected boolean handleRenameField(Context theContext,
                                        SourceMemberVariable theVariable) {
        boolean handled = false;

        if (theVariable != null) {
            // Returns whatever whenRenameField reports; false means the type was unresolved or the
            // dialog was cancelled.
            handled = whenRenameField(theContext, theVariable);
        }
        
        return handled;
    } // end of handleRenameField
    
    
    /*================================================
     | handleRenameClass
     |================================================*/
    protected boolean handleRenameClass(Context theContext,
                                        SourceClass theClass) {
        boolean  handled = false;

        if (theClass != null) {
            handled = whenRenameClass(theContext, theClass);
        }
        
        return handled;
    } // end of handleRenameClass
    
    
    /*================================================
     | handleRenameVariable
     |================================================*/
    protected boolean handleRenameVariable(
                        Context theContext,
                        SourceVariable theVariable) {
        
        boolean handled = false;
        
        if (theVariable != null) {
            // The owning file is passed along so the variable criteria can limit the rename to
            // that file.
            SourceFile sourceFile = theVariable.getOwningSourceFile();
            handled = whenRenameVariable(theContext, theVariable, sourceFile);
        }
        
        return handled;
        
    } // end of handleRenameVariable
    
    
    /*================================================
     | handleRenamePackage
     |================================================*/
    protected boolean handleRenamePackage(Context theContext,
                                          JavaPackage thePackage) {
        boolean  handled = false;

        if (thePackage != null) {
            // Returns false for a null package without showing any dialog.
            handled = whenRenamePackage(theContext, thePackage);
        }
        
        return handled;
        
    } // end of handleRenamePackage
    
    
    /*================================================
     | checkCanRefactor
     |================================================*/
    private static boolean checkCanRefactor(SourceElement theElement) {
        // When the element can't be refactored, the user is told which file blocks it and the
        // caller stops with false.
        if (Util.canRefactor(theElement)) {
            return true;
        } else {
            // the file can't be refactored, tell the user which one
            SourceFile sourceFile = theElement.getOwningSourceFile();
            URL url = sourceFile.getURL();
            
            // The message pattern comes from the resource bundle, and its first argument is filled
            // with the file's platform path.
            String pattern = RefactoringArb.getString(213);
            String msg = MessageFormat.format(pattern,
                URLFileSystem.getPlatformPathName(url));
            
            // The message box is modal, so the caller's false result follows only after the user
            // dismisses it.
            JOptionPane.showMessageDialog(Ide.getMainWindow(), msg);
            return false;
        }
    }
    
    
    /*================================================
     | canRenameClass
     |================================================*/
    public static boolean canRenameClass(
                                Context theContext,
                                SourceClass theClass) {
        // Classes need only the writable-file check, not the anonymous-class check that members
        // get.
        return canRename(theContext, theClass);
    }
    
    
    /*================================================
     | whenRenameClass
     |================================================*/
    public static boolean whenRenameClass(Context theContext,
                                          SourceClass theClass) {
        boolean  ret = false;
        
        // The writability check comes before the dialog, so the user is never asked for a name
        // that can't be applied.
        if (checkCanRefactor(theClass)) {
            // Get the new class name from the user
            RenameClassDialog dlg = new RenameClassDialog(theContext, theClass);
            // A cancelled dialog leaves ret false and runs no operation.
            if (dlg.runDialog()) {
                String newName = dlg.getNewName();
                boolean searchInComments = dlg.isSearchInComments();
                boolean searchNonJavaFiles = dlg.isSearchInNonJavaFiles();
                String packageName = theClass.getPackageName();
                String oldName = theClass.getName();
                String oldFqName = theClass.getQualifiedName();
                // The simple name is cut off the end of the qualified name and the new one
                // appended. For example, "com.acme.Foo" with old name "Foo" and new name "Bar"
                // becomes "com.acme.Bar", and any qualifier before the simple name is kept.
                String newFqName = oldFqName.substring(0,oldFqName.length()-oldName.length()) + newName;
                String op = RefactoringArb.getString(55);
                String pattern = RefactoringArb.getString(56);
                // The label and description are resource patterns filled with the old name, and
                // with both the old and new qualified names.
                String label = MessageFormat.format(op, new Object[] {oldFqName});
                String description = MessageFormat.format(pattern, new Object[] {oldFqName, newFqName});

                // A class rename is expressed as a move-classes criteria whose source and target
                // package are the same.
                MoveClassesCriteria criteria = new MoveClassesCriteria(searchInComments, searchNonJavaFiles, description, label);

                Project project = theContext.getProject();
                JavaManager javaManager = JavaManager.getJavaManager(project);

                // When the project's JavaManager can't find the class by its qualified name, the
                // owning source file is handed to the criteria as a hint.
                SourceClass movedClass = javaManager.getSourceClass(oldFqName);
                if (movedClass == null) {
                    SourceFile sourceFile = theClass.getOwningSourceFile();
                    criteria.hintMisplacedFile(sourceFile);
                }

                // Finds where the class part starts. For "com.acme" the length is 8, plus 1 for
                // the dot gives 9, and "com.acme.Foo".substring(9) is "Foo". In the default
                // package the offset stays 0 and the whole name is used.
                int offset = packageName.length();
                if (offset > 0) {
                    offset++; // skip over the dot after the package name
                }

                // The same package name on both sides means only the class part changes.
                criteria.addClassMove(javaManager,
                        packageName, oldFqName.substring(offset),
                        packageName, newFqName.substring(offset));

                SearchOperationImpl op2 = new MoveClassesOperation(theContext, criteria);
                // The renamed class is set as the operation's hint element before it runs.
                Util.setOperationHints(op2, theClass, false);
                
                boolean preview = dlg.hasPreview();
                // Runs as a preview or commits directly; ret becomes true once the dialog was
                // accepted, whatever runRefactoring returns.
                op2.runRefactoring(preview);
                ret = true;
            }
        }
        
        return ret;
    }
    
    
    /*================================================
     | canRenameMethod
     |================================================*/
    public static boolean canRenameMethod(Context theContext,
                                          SourceMethod theMethod) {
        return canRenameMember(theContext, theMethod);
    }
    
    
    /*================================================
     | whenRenameMethod
     |================================================*/
    public static boolean whenRenameMethod(Context theContext,
                                           SourceMethod theMethod) {
        boolean  ret = false;
        
        // Unlike the class path, no writability check runs here before the dialog.
        RenameMethodDialog renameDlg = new RenameMethodDialog(theContext, theMethod);
        if (renameDlg.runDialog()) {
            String newName = renameDlg.getNewName();
            boolean searchInComments = renameDlg.isSearchInComments();
            boolean searchNonJavaFiles = renameDlg.isSearchInNonJavaFiles();
            // The method description identifies the method, including overloads, so the criteria
            // can find its declaration and references.
            MethodDescription methDescr = new MethodDescription(theMethod);
            RenameMethodCriteria criteria = new RenameMethodCriteria(methDescr, newName, searchInComments, searchNonJavaFiles);
            SearchOperationImpl op = new SearchOperationImpl(theContext, criteria);
            // The method is set as the operation's hint element, as for classes.
            Util.setOperationHints(op, theMethod, false);

            boolean preview = renameDlg.hasPreview();
            op.runRefactoring(preview);

            // True means the dialog was accepted, not that the refactoring succeeded.
            ret = true;
        }

        return ret;
    }
    
    /*================================================
     | canRenameField
     |================================================*/
    public static boolean canRenameField(Context theContext,
                                         SourceFieldVariable theField) {
        return canRenameMember(theContext, theField);
    }
    
    /*================================================
     | whenRenameField
     |
     | Asks for the new name and renames the field along with its
     | accessors.
     |================================================*/
    public static boolean whenRenameField(Context theContext,
                                           SourceMemberVariable theField) {
        boolean runIt = false;
        SourceTypeReference sourceRef = theField.getSourceType();
        // Prefers the resolved type of the declared type reference and falls back to the field's
        // own resolved type when there is no reference.
        JavaType fieldType = (sourceRef != null) ? sourceRef.getResolvedType() : theField.getResolvedType();
        if (fieldType != null) {
            // field type is needed to deal with setXXX and getXXX methods properly so
            // don't rename when the type isn't available
            RenameFieldDialog dlg = new RenameFieldDialog( theContext, theField);
            if (dlg.runDialog()) {
                String newName = dlg.getNewName();
                boolean searchInComments = dlg.isSearchInComments();
                boolean searchNonJavaFiles = dlg.isSearchInNonJavaFiles();
                boolean preview = dlg.hasPreview();

                // Accessors are always considered from this dialog path; renameField may still
                // prompt the user to keep them.
                renameField(theContext, theField, newName, searchInComments, searchNonJavaFiles, true, preview);

                runIt = true;
            }
        }
        return runIt;
    }

    /*================================================
     | whenRenameVariable
     |================================================*/
    private static boolean whenRenameVariable(Context theContext,
                                          SourceVariable theVariable,
                                          SourceFile sourceFile) {
        boolean  runIt = false;
        
        // Get the new variable name from the user
        RenameVariableDialog dlg = new RenameVariableDialog(theContext, theVariable);
        if (dlg.runDialog()) {
            String newName = dlg.getNewName();
            boolean searchInComments = dlg.isSearchInComments();
            // Variable renames offer no non-Java file search, only search in comments.
            RenameVariableCriteria criteria = new RenameVariableCriteria(theVariable, sourceFile, newName, searchInComments);
            // No operation hints are set for local variables, unlike the class, method and field
            // paths.
            SearchOperationImpl op = new SearchOperationImpl(theContext, criteria);
            boolean preview = dlg.hasPreview();
            op.runRefactoring(preview);

            runIt = true;
        }
        
        return runIt;
    }
    
    
    /*================================================
     | canRenamePackage
     |================================================*/
    public static boolean canRenamePackage() {
        // Package enablement does not depend on the package; all checks happen when the rename
        // runs.
        return true;
    }
    
    /*================================================
     | whenRenamePackage
     |================================================*/
    public static boolean whenRenamePackage(Context theContext,
                                            JavaPackage thePackage) {
        boolean  runIt = false;
        
        // The shared package check from MoveController runs before the dialog; on failure nothing
        // is asked and false is returned.
        if (checkCanRenamePackage(theContext, thePackage)) {
            String oldPackageName = thePackage.getName();
            
            // Get the new package name from the user
            boolean previewOnly = MoveController.isPreviewOnly(thePackage);
            RenamePackageDialog dlg = new RenamePackageDialog(theContext, oldPackageName, previewOnly);
            if (dlg.runDialog()) {
                String newPkgName = dlg.getNewName();
                boolean searchInComments   = dlg.isSearchInComments();
                boolean searchNonJavaFiles = dlg.isSearchInNonJavaFiles();
                
                String op = RefactoringArb.getString(55);
                String pattern = RefactoringArb.getString(56);
                String label = MessageFormat.format(op, new Object[] {oldPackageName});
                String description = MessageFormat.format(pattern, new Object[] {oldPackageName, newPkgName});

                MoveClassesCriteria moveClassesCriteria =
                    new MoveClassesCriteria(searchInComments, searchNonJavaFiles, description, label);

                Project project = theContext.getProject();
                // Package names become relative directory paths, for example "com.acme" becomes
                // "com/acme".
                String oldPackagePath = oldPackageName.replace('.', '/');
                String newPackagePath = newPkgName.replace('.', '/');
                
                // Rename the package in every source root that contains it
                ProjectContent projectContent = ProjectContent.getInstance(project);
                URLPath projectRootPaths = projectContent.getJavaRootDirs();
                URL[] rootURLs = projectRootPaths.getEntries();
                // Each Java source root of the project is checked, because one package can be
                // spread across several roots.
                for (int i = 0; i < rootURLs.length; i++) {
                    URL rootURL   = rootURLs[i];
                    URL oldURL    = URLFactory.newDirURL(rootURL, oldPackagePath);
                    // Roots without the old package directory are skipped; if none has it, the
                    // criteria gets no directory moves.
                    if (URLFileSystem.exists(oldURL)) {
                        JavaManager javaManager = JavaManager.getJavaManager(project);

                        // The same root is used as source and target, so each part of the package
                        // stays in its own root and only the path changes.
                        moveClassesCriteria.addDirectoryMove(javaManager, rootURL, oldPackagePath, project, rootURL, newPackagePath);
                    }
                }

                // No operation hints are set for packages before running.
                SearchOperationImpl op2 = new MoveClassesOperation(theContext, moveClassesCriteria);
                boolean preview = dlg.hasPreview();
                op2.runRefactoring(preview);
                
                runIt = true;
            }
        }
        
        return runIt;
        
    } // end of whenRenamePackage()
    
    
    /*================================================
     | checkCanRenamePackage
     |================================================*/
    private static boolean checkCanRenamePackage(Context theContext,
                            JavaPackage thePackage) {
        
        // Shares the move refactoring's package check and supplies a rename-specific message
        // string from the bundle.
        return MoveController.checkCanRefactorPackage(
                    theContext, thePackage,
                    RefactoringArb.getString(214));
        
    } // end of checkCanRenamePackage
    
    
    /*================================================
     | canRenameMember
     |
     | Method and field rename operations share this check.
     |================================================*/
    private static boolean canRenameMember(Context theContext,
                                           JavaMember theMember) {
        boolean ret = false;
        
        // First requires a writable owning source file, then the anonymous-class check.
        if ( canRename(theContext, theMember) ) {

            // Members of an anonymous class can't be renamed
            JavaClass  javaClass = theMember.getOwningClass();
            // The owning class's source element is cast to SourceClass; only members of named
            // classes pass.
            SourceClass sourceClass = (SourceClass) javaClass.getSourceElement();
            if ( ! sourceClass.isAnonymous() ) {
                ret = true;
            }
        }

        return ret;
    }

    
    /*================================================
     | renameField:  renames the variable and also its accessors if renameAccessors is true.
     |================================================*/
    public static boolean renameField( Context theContext,
                                       SourceMemberVariable theVariable,
                                       String newName,
                                       boolean searchInComments,
                                       boolean searchNonJavaFiles,
                                       boolean renameAccessors,
                                       boolean preview)
    {
        // These stay null when accessors aren't renamed, and the criteria then receives nulls for
        // them.
        SourceMethod getter=null, setter=null;
        MethodDescription getterDescr=null, setterDescr=null;
        String newGetterName=null, newSetterName=null;
        if (renameAccessors) {
            // try and automatically rename the getter/setter as well
            String oldBaseName = getBaseName(theVariable.getName());
            JavaClass javaClass=theVariable.getOwningClass();
            JavaType fieldType = theVariable.getResolvedType();
            getter = getGetter( javaClass, fieldType, oldBaseName);
            setter = getSetter( javaClass, fieldType, oldBaseName);
        
            // Allow user to NOT rename the getter/setter
            if (Ide.getIdeArgs().getCreateUI() && ((getter != null) || (setter != null))) {
                int ret = MessageDialog.confirmOrCancel(Ide.getMainWindow(), RefactoringArb.getString(375), RefactoringArb.getString(217), null);
                switch (ret) {
                    // Cancelling returns false before any criteria or operation is built.
                    case -1:
                        // cancelled
                        return false;
                    // A result of 0 clears both accessors, so only the field is renamed.
                    case 0:
                        // rename the field only
                        getter=null; setter=null;
                        break;
                    default:
                        break;
                }
            }

        
            if (getter != null) {
                String oldGetter = getter.getName();
                // The accessor's prefix is what remains after removing the old base name. For
                // example, "isActive" with base "Active" gives "is", and a new field "_enabled"
                // with prefix "_" gives "isEnabled".
                String prefix = oldGetter.substring(0, oldGetter.length()-oldBaseName.length());
                newGetterName = prefix + getBaseName(newName);
            
                getterDescr = new MethodDescription(getter);
            }
            if (setter != null) {
                String oldSetter = setter.getName();
                // Same derivation for the setter: "setActive" with base "Active" gives "set",
                // which is joined with the new base name.
                String prefix = oldSetter.substring(0, oldSetter.length()-oldBaseName.length());
                newSetterName = prefix + getBaseName(newName);
            
                setterDescr = new MethodDescription(setter);
            }
        }

        FieldDescription fieldDescr=new FieldDescription(theVariable);
        // The criteria gets the new field name together with each accessor's description and new
        // name, which are null for any accessor that is not being renamed.
        RenameFieldCriteria criteria = new RenameFieldCriteria(fieldDescr, newName, getterDescr, newGetterName, setterDescr, newSetterName, searchInComments, searchNonJavaFiles);
        SearchOperationImpl op = new SearchOperationImpl(theContext, criteria);
        
        // The hint list always holds the field first, followed by whichever accessors are being
        // renamed.
        ArrayList<JavaMember> members = new ArrayList<JavaMember>();
        members.add(theVariable);
        if (getter!=null) members.add(getter);
        if (setter!=null) members.add(setter);
        JavaMember[] invokeElements = members.toArray(new JavaMember[members.size()]);
        
        Util.setOperationHints(op, invokeElements);
        
        // Unlike the dialog paths, this returns the refactoring's own result.
        return op.runRefactoring(preview);
    }


    /*================================================
     | getBaseName:  return the "root" of a field name, removing prefix/suffix
     |               e.g. if orig name is "_custNum", return CustNum.
     |================================================*/
    private static String getBaseName(String oldFieldName) {
        // Worked example: with field prefix "m" and no suffix, "mCount" becomes "Count". A null
        // prefix or suffix is skipped.
        String newBase = oldFieldName;
        // remove the prefix/suffix to get the baseName
        CodingStyleManager styleManager = CodingStyleManager.getCodingStyleManager();
        CodingStyleOptions styleOptions = styleManager.getCodingStyleOptions();
        String prefix = styleOptions.getFieldPrefix();
        String suffix = styleOptions.getFieldSuffix();
        if (prefix != null && newBase.startsWith(prefix))
            newBase = newBase.substring(prefix.length());
        if (suffix != null && newBase.endsWith(suffix))
            newBase = newBase.substring(0, newBase.length()-suffix.length());
        // make it capitalized
        if (newBase.length() > 0) {
            // Only the first character is uppercased. A name that was nothing but prefix and
            // suffix leaves an empty string, which is returned unchanged.
            char ch = Character.toUpperCase( newBase.charAt(0) );
            newBase = ch + newBase.substring(1);
        }
        return newBase;
    }

    /*================================================
     | getGetter
     |================================================*/
    private static SourceMethod getGetter(JavaClass javaClass,
                                          JavaType fieldType,
                                          String baseName) {

        SourceMethod ret = null;
        // An unresolved field type means no getter can be matched, so null is returned.
        if ( fieldType != null ) {
            JavaType boolType = PrimitiveType.lookupPrimitive("boolean");

            // Scans every declared method and stops at the first match, so with several candidates
            // the declaration order decides.
            Collection<JavaMethod> methods = javaClass.getDeclaredMethods();
            Iterator<JavaMethod> iter = methods.iterator();
            while (iter.hasNext()  &&  ret == null) {
                JavaMethod javaMethod = iter.next();
                // Methods without a source element are skipped.
                SourceMethod srcMethod = (SourceMethod)javaMethod.getSourceElement();
                if ( srcMethod != null ) {
                    String name = srcMethod.getName();
                    // see if baseName lines up at the end
                    if (name.endsWith(baseName) && srcMethod.getParameters().isEmpty()) {
                        JavaType returnType = srcMethod.getReturnType();
                        // The return type must equal the field type, compared through
                        // ModelUtil.areEqual.
                        if (ModelUtil.areEqual(returnType, fieldType)) {
                            String[] prefixes;
                            if ( ! boolType.equals(returnType)) {
                                // getter must be named "getFoo"
                                prefixes = new String[]{"get"};
                            }
                            else {
                                // bools can be named "isFoo" (then "hasFoo") (then "getFoo")
                                prefixes = new String[]{"is","has","get"};
                            }
                            
                            for ( int i = 0; i < prefixes.length; i++) {
                                String prefix = prefixes[i];
                                // The exact length check rules out names with extra text between
                                // prefix and base. "getActive" matches base "Active" (3+6=9
                                // characters), but "getIsActive" with 11 characters does not.
                                if (name.startsWith(prefix)   &&
                                    name.length() == prefix.length()+baseName.length() ) {
                                    
                                    ret = srcMethod;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    
    /*================================================
     | getSetter
     |================================================*/
    private static SourceMethod getSetter(JavaClass javaClass,
                                          JavaType fieldType,
                                          String baseName) {

        SourceMethod ret = null;

        if (fieldType != null) {
            JavaType voidType = PrimitiveType.lookupPrimitive("void");
            // Only methods named exactly "set" plus the base name are looked up, so a setter with
            // any other prefix is never found.
            Collection<JavaMethod> methods = javaClass.getDeclaredMethods("set" + baseName);
            Iterator<JavaMethod> iter = methods.iterator();
            while (iter.hasNext()  &&  ret == null) {
                JavaMethod javaMethod = iter.next();
                SourceMethod srcMethod = (SourceMethod)javaMethod.getSourceElement();
                if ( srcMethod != null ) {
                    List<SourceVariable> params = srcMethod.getSourceParameters();
                    // A setter must take exactly one parameter.
                    if ( params.size() == 1 ) {
                        SourceVariable srcVar = (SourceVariable) params.get(0);
                        JavaType paramType = srcVar.getResolvedType();
                        // The parameter's resolved type is compared with equals, unlike the
                        // getter, which uses ModelUtil.areEqual.
                        if (fieldType.equals(paramType)) {
                            JavaType returnType = srcMethod.getReturnType();
                            // Only a setter with a void return type is accepted; the first such
                            // method found is returned.
                            if (returnType.equals(voidType)) {
                                ret = srcMethod;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /*================================================
     | whenRenameUrl
     |================================================*/
    public static void whenRenameUrl(Context theContext, URL theUrl, boolean preview) {
        
        // The chooser canonicalizes approved URLs. Directories are canonicalized whole, but for a
        // file only the parent directory is canonicalized and the typed file name is kept as it
        // is.
        URLChooser fileChooser = new URLChooser(){
            @Override
            protected URL canonicalizeApprovalURL(URL url)
            {
                if (URLFileSystem.isDirectory(url)) {
                    return URLFileSystem.canonicalize(url);
                }
                else {
                    String name = URLFileSystem.getFileName(url);
                    URL dirUrl = URLFileSystem.canonicalize(URLFileSystem.getParent(url));
                    return URLFactory.newURL(dirUrl,name);
                }
            }
        };
        // Set up the file chooser relative to a parent dialog
        DialogUtil.initURLChooser(fileChooser, theContext );    
        fileChooser.setSelectedURL(theUrl);
        
        // Pick the filter that accepts the file being renamed
        URLFilter[] filters = fileChooser.getChooseableURLFilters();
        // Every filter that accepts the old URL is set in turn, so the last accepting filter in
        // the list is the one that ends up active.
        for (int i = 0; i < filters.length; i++) {
            if (filters[i].accept(theUrl)) {
                fileChooser.setURLFilter(filters[i]);
            }
        }
        
        // A save dialog is used so the user can type a new file name; any result other than
        // approve does nothing.
        int returnVal = fileChooser.showSaveDialog(Ide.getMainWindow(),"Rename File");
        if ( returnVal == JFileChooser.APPROVE_OPTION) {
            URL newUrl = fileChooser.getSelectedURL();
            // A null selection is ignored, and no rename is run.
            if (newUrl != null) {
                doRenameUrl(theContext, theUrl, newUrl, preview);
            }
        }
    }
    
    /*================================================
     | doRenameUrl
     |================================================*/
    public static void doRenameUrl(Context context, URL oldUrl, URL newUrl, boolean preview) {
        // A move-files criteria with one old-to-new URL pair expresses the file rename.
        MoveFilesCriteria moveFilesCriteria = new MoveFilesCriteria("Rename File","Rename File");
        moveFilesCriteria.moveUrl(oldUrl, newUrl);
        MoveFilesOperation operation = new MoveFilesOperation(context, moveFilesCriteria);
        // Runs as a preview or directly. A false result makes the code fall back to a plain file
        // system rename of the old URL to the new one.
        boolean ret = operation.runRefactoring(preview);
        context.getNode();
        if ( ! ret ) {
            URLFileSystem.renameTo(oldUrl, newUrl);
        }
    }

} // end of class RenameController
