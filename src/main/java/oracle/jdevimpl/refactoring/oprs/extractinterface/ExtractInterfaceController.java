package oracle.jdevimpl.refactoring.oprs.extractinterface;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Element;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMemberVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.refactoring.criteria.ExtractInterfaceCriteria;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.oprs.usersupertype.UseSupertypeController;
import oracle.jdevimpl.refactoring.util.AbortedOperationException;

/**
 * Controller for extract interface refactoring.
 *
 */
public class ExtractInterfaceController
  implements Controller
{
  public ExtractInterfaceController()
  {
    super();
  }

  public boolean update (IdeAction action, Context context)
  {
    // With doit false, handle only probes the context and never opens a dialog.
    boolean canHandle = handle(context, false);
    action.setEnabled(canHandle);
    // Whether the action is usable is carried only by setEnabled. This method reports true
    // whatever handle found.
    return true;
  }

  public boolean handleEvent (IdeAction action, Context context)
  {
    // The outcome of handle is ignored, so the event is always reported as handled.
    handle(context, true);
    return true;
  }

  /**
   * Indicates whether <code>existingType</code> is a type from which an interface 
   * can be extracted via this controller in <code>context</code>.
   * 
   * @param context  the {@code Context} specifying the current selection and caret location.
   * @param existingType  A Java type in the source currently targeted in <code>context</code> (See 
   *          the description of parameter <code>sourceClass</code> of 
   *          {@link ExtractInterfaceDialog#ExtractInterfaceDialog(Context, SourceClass)}).
   * @return {@code true} iff the this controller, given <code>context</code>, can extract
   * an interface from <code>existingType</code>. 
   * @see #handle(Context, boolean)
   */
  public static boolean canExtract(Context context, SourceClass existingType)
  {
    // This probes only, because doit is false. It shares the rules of the private handle, so
    // enablement and this check cannot disagree.
    return handle(context, existingType, false);
  }

  /**
   * Tries to handle the environment specified by <code>context</code> by running the
   * Extract Interface dialog and creating a new interface source.
   * <p>
   * The Java type to extract from is first looked up in <code>context</code> via 
   * {@link ElementAt#getSourceClassAt}.  If no type is found there and the 
   * context's element is a Java source node, the main class of that source file is used, 
   * provided it belongs to the sources of the workspace.
   * <p>
   * If the context, its workspace or its project is missing, false is returned.
   * <p>
   * If <code>doit</code> is <code>false</code>, the dialog is not displayed.
   * 
   * @param context  the {@code Context} specifying the current selection and caret 
   *          location.  It fully specifies the context in which the handler is run.
   * @param doit  iff <code>true</code>, the refactoring is run.
   * @return {@code true} iff the this controller's mode is applicable to the current context.
   * @see #canExtract(Context, SourceClass)
   */
  private boolean handle(Context context, boolean doit)
  {
    boolean canHandle = false;

    /* Make sure we've got an active workspace */
    if (context == null || context.getWorkspace() == null 
                        || context.getProject() == null) 
    {    
      // A null context, or a missing workspace or project, always disables the action.
      return false;
    }

    // The type under the caret or selection comes first. The source file's main class is used only
    // when nothing is found here.
    SourceClass sourceClass = ElementAt.getSourceClassAt(context, false, false);

    if (sourceClass != null)
    {
      canHandle = handle(context, sourceClass, doit);
    }
    else
    {
      // We did not detect the source class from the context.
      // This may be that the user selected a java file in the navigator. So just try
      // to pick the main type found at this file.
      Element element = context.getElement();
      if (element instanceof JavaSourceNode)
      {
        JavaSourceNode javaSourceNode = (JavaSourceNode)element; 
        Project project = context.getProject();
        JavaManager javaManager = JavaManager.getJavaManager(project);
        SourceFile sourceFile = javaManager.getSourceFile(javaSourceNode.getURL());
        if (sourceFile != null)
        { 
          // Look for the main class. If we find it, go there.
          sourceClass = Patch.getMainClass(sourceFile);
          // The main class must exist and be part of the workspace sources. Otherwise canHandle
          // stays false and the action is disabled.
          if (sourceClass != null && Util.isClassInSources(context.getWorkspace(), project, sourceClass))
            canHandle = handle(context, sourceClass, doit);
        }
      }
    }

    return canHandle;
  }

  /**
   * Tries to handle the environment specified by <code>context</code> by 
   * extracting an interface from <code>sourceClass</code>.
   * 
   * @param context  the {@code Context} that <em>may</em> contain a context sensitive element.
   * @param sourceClass  the Java type from which the interface is to be extracted.
   *          Annotation types are not handled.
   * @param doit  iff <code>true</code>, the <em>Extract Interface...</em> dialog is opened.  If 
   *          <code>sourceClass</code> is anonymous or has no members to extract, 
   *          an error dialog is displayed instead.
   * @return {@code true} iff the source of <code>sourceClass</code> can be refactored.
   */
  private static boolean handle(Context context, SourceClass sourceClass,
                                boolean doit)
  {
    boolean ret = false;

    // A null type and annotation types are rejected before the owning source file is used.
    if (sourceClass != null && !sourceClass.isAnnotation())
    {
      SourceFile containingSourceFile = sourceClass.getOwningSourceFile();

      /* Get the URL and check if the refactoring can be made. */
      URL url = containingSourceFile.getURL();

      // Refactorability is decided per file, from the URL of the file that owns the type.
      if (Util.canRefactor(context, url))
      {
        // The result turns true as soon as the file can be refactored, before the anonymous and
        // no-members checks. So the action stays enabled for such classes, and invoking it shows
        // an error dialog instead of doing nothing.
        ret = true;
        if (doit)
        {
          // The anonymous case is checked first, so an anonymous class gets message 335 even when
          // it has no members.
          if (!sourceClass.isAnonymous())
          {
            if (hasMembers(sourceClass))
              whenExtract(context, sourceClass);
            else
              Util.showRefactoringErrorMessage(RefactoringArb.getString(86),
                                               RefactoringArb.getString(334));
          }
          else
            Util.showRefactoringErrorMessage(RefactoringArb.getString(86),
                                             RefactoringArb.getString(335));
        }
      }
    }

    return ret;
  }

  /**
   * Extracts a new interface from Java type designated by <code>sourceClass</code>.
   * <p>
   * The <em>Extract Interface...</em> dialog is run to retrieve the information 
   * supplied by the user, and the refactoring is then carried out.  If the 
   * refactoring is aborted, the dialog is shown again.  If requested, usages of 
   * <code>sourceClass</code> are then replaced by the new interface.
   * @param context  the {@code Context} that <em>may</em> contain a context sensitive element.
   * @param sourceClass  the Java type from which the interface is to be extracted.
   * @see #handle(Context, SourceClass, boolean)
   */
  public static void whenExtract(Context context, SourceClass sourceClass)
  {
    // The dialog is built once, outside the loop, so every retry reruns this same instance.
    ExtractInterfaceDialog extractInterfaceDialog = new ExtractInterfaceDialog(context, sourceClass);

    boolean tryAgain;
    do
    {
      // This is reset on every pass. The loop ends when the dialog is cancelled, when extraction
      // completes, or when it returns false without aborting.
      tryAgain = false;
      if (extractInterfaceDialog.runDialog())
      {
        boolean hasExtractedInterface = false;
        /* Get info from dialog */
        String interfaceName = extractInterfaceDialog.getTypeName();
        String pkgName = extractInterfaceDialog.getPackage();

        JavaType[] selectedInterfaces = extractInterfaceDialog.getSelectedInterfaces();
        SourceMethod[] selectedMethods = extractInterfaceDialog.getSelectedMethods();
        SourceFieldVariable[] selectedFields = extractInterfaceDialog.getSelectedFields();

        try
        {
          hasExtractedInterface = extractInterface(context, sourceClass, pkgName, interfaceName,
                                                   selectedInterfaces,
                                                   selectedMethods,
                                                   selectedFields);
        }
        catch (AbortedOperationException e)
        {
          // Only an abort leads to a retry, and the same dialog instance is shown again. A plain
          // false result ends the loop without retrying or replacing usages.
          tryAgain = true;
        }

        if (hasExtractedInterface)
        {
          boolean replaceUsages = extractInterfaceDialog.hasReplaceUsages();
          if (replaceUsages)
          {
            Project project = context.getProject();
            JavaManager javaManager = JavaManager.getJavaManager(project);
            String fqClassName = Util.getFqClassName(pkgName, interfaceName);
            // The new interface is looked up by its fully qualified name after creation. If that
            // lookup finds nothing, replacing usages is skipped with no message.
            SourceClass itfaceSourceClass = javaManager.getSourceClass(fqClassName);
            if (itfaceSourceClass != null)
            {
              boolean preview = extractInterfaceDialog.hasPreview();
              UseSupertypeController.whenUseSupertype(context, sourceClass,
                                                      itfaceSourceClass, preview);
            }
          }
        }
      }
    } while (tryAgain);
  }

  /**
   * Creates a new interface extracted from <code>sourceClass</code>.
   * <p>
   * Information from the <em>Extract Interface...</em> dialog is supplied
   * as arguments.
   * 
   * @param context  the {@code Context} that <em>may</em> contain a context sensitive element.
   * @param sourceClass  the Java type from which the interface is to be extracted.
   * @param pkgName  the name of the package for the new interface. 
   * @param interfaceName  the unqualified name of the new type to create.
   * @param selectedInterfaces  interfaces that are being extracted 
   * @param selectedMethods  non-static, public methods from <code>sourceClass</code> 
   *          to put into the extracted interface 
   * @param selectedFields  public static final fields with initializers from 
   *          <code>sourceClass</code> to put into the extracted interface 
   * @return {@code true} iff the extract interface refactoring operation ran completely.
   * @see #handle(Context, SourceClass, boolean)
   * @category Refactoring Operation
   */
  public static boolean extractInterface(final Context context,
                                         final SourceClass sourceClass,
                                         final String pkgName,
                                         final String interfaceName,
                                         final JavaType[] selectedInterfaces,
                                         final SourceMethod[] selectedMethods,
                                         final SourceFieldVariable[] selectedFields)
  {
    boolean ret = false;

    // The criteria hold a description of the source class, not the SourceClass itself, along with
    // the user's selections.
    ClassDescription sourceClassDescription = ClassDescription.createClassDescription(sourceClass);
    ExtractInterfaceCriteria criteria =
      new ExtractInterfaceCriteria(sourceClassDescription, pkgName, interfaceName, selectedInterfaces,
                                   selectedMethods, selectedFields);

    SearchOperationImpl searchOperation = new SearchOperationImpl(context, criteria);

    // The method reports true only if the refactoring run completes. An abort propagates out as
    // AbortedOperationException, which whenExtract treats as a retry.
    if (searchOperation.runRefactoring(false))
      ret = true;

    return ret;
  }

  /**
   * Tests if the specified class has any members to extract.
   *
   * @param sourceClass specified class
   * @return true if any members to extract exist
   */
  private static boolean hasMembers(SourceClass sourceClass)
  {
    Collection sourceMethods = sourceClass.getSourceMethods();

    // The method returns on the first extractable method, so fields are scanned only when no
    // method qualifies.
    for (Iterator methodIterator = sourceMethods.iterator(); methodIterator.hasNext();)
    {
      SourceMethod sourceMethod = (SourceMethod)methodIterator.next();
      if (isExtractableMethod(sourceMethod))
        return true;
    }
    
    Collection fields = sourceClass.getDeclaredFields();
    for (Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext();)
    {
      // Skip enum constants.  we need to exclude them from being
      // added to the interface.
      JavaField javaField = (JavaField)fieldIterator.next();
      // This cast assumes every declared field has a SourceMemberVariable as its source element.
      SourceMemberVariable sourceMemberVariable =
        (SourceMemberVariable)javaField.getSourceElement();
      // Enum constants never count toward extractable members, whatever their modifiers. The skip
      // comes before the cast to SourceFieldVariable.
      if (sourceMemberVariable.isEnumConstant())
        continue;

      SourceFieldVariable sourceFieldVariable = (SourceFieldVariable)sourceMemberVariable;
      if (isExtractableField(sourceFieldVariable))
        return true;
    }

    return false;
  }

  /**
   * Tests if the specified method can be extracted.
   *
   * @param sourceMethod method to check
   * @return true if method can be extracted
   */
  static boolean isExtractableMethod(SourceMethod sourceMethod)
  {
    // Only public instance methods qualify. Static methods are left out because they cannot become
    // abstract interface methods.
    return sourceMethod.isPublic() && !sourceMethod.isStatic();
  }

  /**
   * Tests if the specified field can be extracted.
   *
   * @param sourceField field to check
   * @return true if field can be extracted
   */
  static boolean isExtractableField(SourceFieldVariable sourceField)
  {
    // Interface fields are implicitly public static final and must be initialized in Java. A field
    // lacking any of these, or lacking an initializer, cannot be moved.
    return sourceField.isPublic() && sourceField.isStatic() && sourceField.isFinal() &&
      sourceField.getInitializer() != null;
  }
}
