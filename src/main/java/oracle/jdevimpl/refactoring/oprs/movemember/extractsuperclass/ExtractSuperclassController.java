/*
 * Enables and runs the extract-superclass refactoring from an IDE action. update and handleEvent
 * resolve the target class the same way: the class at the context position, or else the main class
 * of a selected Java source node that lies in the workspace sources. They accept it if it is not
 * an annotation and its file can be refactored. update only sets the action's enabled state.
 * handleEvent also opens the dialog, passes the chosen members to ExtractSuperclassCommand, and
 * can then redirect usages to the new superclass through UseSupertypeController.
 */
package oracle.jdevimpl.refactoring.oprs.movemember.extractsuperclass;

import java.net.URL;
import java.util.Collection;
import java.util.HashSet;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.MessageDialog;
import oracle.ide.model.Element;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.oprs.movemember.MoveMemberMethodEntry;
import oracle.jdevimpl.refactoring.oprs.usersupertype.UseSupertypeController;

public class ExtractSuperclassController implements Controller {

  /**
   * The enabled state matches what handleEvent would accept, because both go through the same
   * handle path and differ only in the doit flag; this method always returns true.
   */
  public boolean update(final IdeAction action, final Context context) {
    final boolean canHandle = handle(context, false);
    action.setEnabled(canHandle);
    return true;
  }

  /**
   * Returns true whether or not the refactoring actually ran or was cancelled.
   */
  public boolean handleEvent(final IdeAction action, final Context context) {
    handle(context, true);
    return true;
  }

  /**
   * Needs a workspace and a project in the context; without either it returns false and does
   * nothing.
   */
  private boolean handle(Context context, boolean doit) {
    boolean canHandle = false;
    if (context != null && context.getWorkspace() != null && context.getProject() != null) {
      final SourceClass sourceClass = ElementAt.getSourceClassAt(context, false, false);
      if (sourceClass != null) {
        canHandle = handle(context, sourceClass, doit);
      } else {
        // fall back to the main class of the selected Java source node
        final Element element = context.getElement();
        if (element instanceof JavaSourceNode) {
          JavaSourceNode javaSourceNode = (JavaSourceNode)element;
          final Project project = context.getProject();
          final JavaManager javaManager = JavaManager.getJavaManager(project);
          final SourceFile sourceFile = javaManager.getSourceFile(javaSourceNode.getURL());
          if (sourceFile != null) {
            final SourceClass sourceSourceClass = Patch.getMainClass(sourceFile);
            if (sourceSourceClass != null) {
              // The fallback main class is accepted only if it belongs to the workspace's sources,
              // so classes outside them leave the action disabled.
              if (Util.isClassInSources(context.getWorkspace(), project, sourceSourceClass)) {
                canHandle = handle(context, sourceSourceClass, doit);
              }
            }
          }
        }
      }
    }
    return canHandle;
  }

  /**
   * Lets other callers check whether extraction is possible; with doit false it never opens a
   * dialog or a message.
   */
  public static boolean canExtract(Context context, SourceClass sourceClass){
    return handle(context, sourceClass, false);
  }



  /**
   * Returns true once the class is refactorable, even if it has no members. Enablement therefore
   * does not depend on members, and the empty case only shows up as an information message when
   * the action is run.
   */
  private static boolean handle(final Context context, final SourceClass sourceClass, final boolean doit) {
    boolean ret = false;
    if (sourceClass != null && !sourceClass.isAnnotation()) {
      final SourceFile containingSourceFile = sourceClass.getOwningSourceFile();
      final URL url = containingSourceFile.getURL();
      if (Util.canRefactor(context, url)) {
        ret = true;
        if (doit) {
          String message = null;
          if (hasMembersToExtract(sourceClass)) {
            whenExtract(context, sourceClass);
          } else {
            // Set only when the class has neither methods nor declared fields, so the dialog is
            // never opened for an empty class.
            message = RefactoringArb.getString(246);
          }
          if (message != null) {
            MessageDialog.information(Ide.getMainWindow(), message, RefactoringArb.getString(97), null);
          }
        }
      }
    }
    return ret;
  }

  public static void whenExtract(Context context, SourceClass sourceClass) {
    final ExtractSuperclassDialog dialog = new ExtractSuperclassDialog(context, sourceClass);
    // Nothing happens unless init succeeds and the user confirms the dialog; a cancelled dialog
    // leaves the source untouched.
    if (dialog.init()) {
      // run dialog
      if (dialog.runDialog()) {
        final String interfaceName = dialog.getSuperClassName();
        final String pkgName = dialog.getPackage();
        final JavaType[] selectedInterfaces = dialog.getPulledInterfaces();
        // Holds the pulled methods whose entries are flagged abstract. They are also in
        // selectedMethods, so the command receives both the full list and this subset.
        final HashSet abstractMethods = new HashSet();
        final MoveMemberMethodEntry[] pulledMethodEntries = dialog.getPulledMethodEntries();
        for (int i = 0; i<pulledMethodEntries.length; i++) {
          final MoveMemberMethodEntry pulledMethodEntry = pulledMethodEntries[i];
          if (pulledMethodEntry.isAbstract()) {
            final SourceMethod sourceMethod = pulledMethodEntry.getMethod();
            abstractMethods.add(sourceMethod);
          }
        }
        final SourceMethod[] selectedMethods = dialog.getPulledMethods();
        final SourceFieldVariable[] selectedFields = dialog.getPulledFields();
        final boolean replaceUsages = dialog.hasReplaceUsages();
        final boolean preview = dialog.hasPreview();
        whenExtract(context, selectedInterfaces, selectedMethods, selectedFields, pkgName, interfaceName, sourceClass, abstractMethods, replaceUsages, preview);
      }
    }
  }

  private static void whenExtract(Context context, final JavaType[] selectedInterfaces, final SourceMethod[] selectedMethods, final SourceFieldVariable[] selectedFields, String pkgName,
                                  String newClassName, SourceClass sourceClass, final HashSet abstractMethods, boolean replaceUsages, boolean preview) {
    final boolean success = ExtractSuperclassCommand.doit(context, sourceClass, pkgName, newClassName, selectedInterfaces, selectedMethods, selectedFields, abstractMethods);
    if (success && replaceUsages) {
      // Builds the name used to find the new class: package "com.acme" and name "Base" give
      // "com.acme.Base", while an empty or null package gives just "Base".
      final String superClassFqName = (pkgName == null || pkgName.length() == 0) ? newClassName : pkgName + '.' + newClassName;
      final JavaManager javaManager = JavaManager.getJavaManager(context.getProject());
      // The lookup happens only after the command has reported success, so it looks for the class
      // that the command just created.
      final SourceClass superSourceClass = javaManager.getSourceClass(superClassFqName);
      UseSupertypeController.whenUseSupertype(context, sourceClass, superSourceClass, preview);
    }
  }

  /**
   * Methods are checked first; declared fields are read only when the class has no methods.
   */
  private static boolean hasMembersToExtract(final SourceClass sourceClass) {
    boolean ret = false;
    final Collection sourceMethods = sourceClass.getSourceMethods();
    if (!sourceMethods.isEmpty()) { // if sourceMethods are not empty, it is targeted
      ret = true;
    } else {
      final Collection declaredFields = sourceClass.getDeclaredFields();
      if (!declaredFields.isEmpty()) {
        ret = true;
      }
    }
    return ret;
  }

}
