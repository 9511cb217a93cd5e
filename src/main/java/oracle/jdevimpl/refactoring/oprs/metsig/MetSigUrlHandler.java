/*
 * Drives a change-method-signature refactoring through the search phases of the base handler and
 * then applies the edits. getIncludedProjects narrows the projects to scan, and chooseURLs picks
 * the Java files in each project whose text mentions the method name. findUsages parses those
 * files and records the matching calls and declarations as usage entries, each tagged as a call or
 * a declaration. doChanges walks the included entries within one command support, rewriting calls
 * through changeMethodCall and declarations through changeMethodDeclaration, then commits them
 * together or aborts on an exception. Problems the edits cannot settle, such as incompatible
 * return types, unresolved default arguments or lost access, become to-do items when the criteria
 * ask for tasks, and the HAS_TASKS property is then set on the operation.
 */
package oracle.jdevimpl.refactoring.oprs.metsig;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.util.BitField;
import oracle.javatools.parser.java.v2.CallerContext;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.doc.SourceDocBlockTag;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.criteria.ChangeMethodCriteria;
import oracle.jdeveloper.refactoring.criteria.MetParam;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdeveloper.usage.UsageArb;
import oracle.jdevimpl.refactoring.handlers.JavaURLHelper;
import oracle.jdevimpl.refactoring.util.ExpressionUtil;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * A URLHandler implementation for method signature refactoring.
 */
public class MetSigUrlHandler extends URLRefactoringHandler
{
  /**
   * Identifier for the usage type (method call).
   */
  private static final int USAGE_TYPE_CALL =
    1;

  /**
   * Identifier for the usage type (method declaration).
   */
  private static final int USAGE_TYPE_DECLARATION =
    2;
  
  /**
   * A property in the search operation that marks
   * that the refactoring will create java source code tasks.<br>
   */
  static final String HAS_TASKS =
    "HAS_TASKS"; // NO_I18N

  /**
   * Calculates the set of projects to be processed.
   * @param operation the current search operation.
   * @param indicator the progress indicator.
   * @return the set of projects to be processed.
   * @see URLRefactoringHandler#getIncludedProjects
   */
  public Project[] getIncludedProjects (
    SearchOperation   operation,
    ProgressIndicator indicator)
  {
    // Stays null for search types other than a method change, and when the method has no owning
    // class.
    Project[] ret = null;

    SearchCriteria criteria = operation.getCriteria ( );

    int searchType = criteria.getSearchType ( );
    switch (searchType)
    {
      case SearchCriteria.TYPE_CHANGE_METHOD:
        {
          ChangeMethodCriteria changeMethodCriteria = (ChangeMethodCriteria) criteria;
          Context context = operation.getContext ( );
          SourceMethod sourceMethod = changeMethodCriteria.getSourceMethod ( );
          JavaClass owningClass = sourceMethod.getOwningClass ( );
          if (owningClass != null)
          {
            // Private members are visible only inside their top-level class, so only the project
            // of the operation's context is searched.
            if (sourceMethod.isPrivate ( ) || owningClass.isPrivate ( ))
            {
              ret = new Project[] {context.getProject ( )};
            }
            else
            {
              // Otherwise the inherited lookup chooses the projects from the owning class's fully
              // qualified name.
              String qualifiedName = owningClass.getQualifiedName ( );
              ret = getIncludedProjects (
                operation,
                qualifiedName);
            }
          }
        }
        break;
      default:
        break;
    }

    return ret;
  }

  /**
   * Calculates the set of URLs that contain this method.
   * @param operation the search operation to be considered.
   * @param project the current project.
   * @param indicator the progress indicator.
   * @return the set of URLs that contain this method.
   * @see URLRefactoringHandler#chooseURLs
   */
  public HashSet chooseURLs (
    SearchOperation   operation,
    Project           project,
    ProgressIndicator indicator)
  {
    HashSet ret = null;

    SearchCriteria criteria = operation.getCriteria ( );

    int searchType = criteria.getSearchType ( );
    switch (searchType)
    {
      case SearchCriteria.TYPE_CHANGE_METHOD:
        {
          ChangeMethodCriteria changeMethodCriteria = (ChangeMethodCriteria) criteria;
          SourceMethod sourceMethod =  changeMethodCriteria.getSourceMethod ( );
          String methodName = sourceMethod.getName ( );
          // This is only a text-level prefilter: the returned files merely mention the method
          // name, so overloads and unrelated methods with the same name can pass, and findUsages
          // does the real matching on parsed sources.
          ret = JavaURLHelper.getJavaURLsContaining (
            operation,
            project,
            methodName,
            false,
            false,
            indicator);
        }
        break;
      default:
        break;
    }

    return ret;
  }
  
  /**
   * Calculates the resulting model with all the
   * occurrences of the method to be changed.
   * @param operation the search operation to be considered.
   * @param project the current project.
   * @param urls the set of URLs to be processed.
   * @param indicator the progress indicator.
   * @return the resulting model.
   * @see URLRefactoringHandler#findUsages
   */
  public UsageModel findUsages (
    SearchOperation operation,
    Project         project,
    URL[]           urls,
    ProgressIndicator indicator)
  {
    UsageModel ret = null;

    SearchCriteria criteria = operation.getCriteria ( );

    int searchType = criteria.getSearchType ( );
    switch (searchType)
    {
      case SearchCriteria.TYPE_CHANGE_METHOD:
        {
          ChangeMethodCriteria changeMethodCriteria =
            (ChangeMethodCriteria) criteria;

          SourceMethod changedSourceMethod = changeMethodCriteria.getSourceMethod ( );
          String methodName = changedSourceMethod.getName ( );

          // A fresh model is built for each call; for other search types null is returned instead.
          ret = new UsageModel ( );

          JavaManager javaManager = JavaManager.getJavaManager (project);
          for (int i = 0; i < urls.length; ++i)
          {
            URL url = urls[i];
            // The step text counts down the files still to parse: with 5 URLs the first step gets
            // 5 and the last gets 1.
            String step = UsageArb.format (1,
                                          urls.length - i);
            indicator.setProgressStepText(step);
            SourceFile sourceFile = javaManager.getSourceFile (url);
            // Method call expressions (53) and method declarations (19).
            List<SourceElement> sourceElements = SourceElementAsList.asList (sourceFile,
                new int[] {53, 19});
            for (int j = 0; j < sourceElements.size ( ); ++j)
            {
              SourceElement sourceElement = sourceElements.get (j);
              switch (sourceElement.getSymbolKind ( ))
              {
                case 53:
                  {
                    SourceMethodCallExpression sourceMethodCallExpression =
                      (SourceMethodCallExpression) sourceElement;
                    SourceName nameElement = sourceMethodCallExpression.getNameElement ( );
                    // Calls without a name element are skipped, and the name is compared first so
                    // that only calls with the same simple name are resolved.
                    if (nameElement != null)
                    {
                      String name = nameElement.getName ( );
                      if (methodName.equals (name))
                      {
                        JavaMethod resolvedMethod = sourceMethodCallExpression.getResolvedMethod ( );
                        // A call counts when it resolves to the changed method itself or to a
                        // method that overrides it, so calls through a subclass override are
                        // rewritten too; an unresolved call (null) is never recorded.
                        if (changedSourceMethod.equals (resolvedMethod) ||
                            (resolvedMethod != null && resolvedMethod.getOverriddenMethods ( ).contains (changedSourceMethod)))
                        {
                          SourceElementEntry usageEntry = new SourceElementEntry (
                            project,
                            nameElement,
                            USAGE_TYPE_CALL);
                          ret.addUsageEntry (usageEntry);
                        }
                      }
                    }
                  }
                  break;
                case 19:
                  // When the criteria reuse an existing method, no declaration is recorded, so
                  // only call sites are changed.
                  if (!changeMethodCriteria.isUseExistingMethod ( ))
                  {
                    SourceMethod sourceMethod = (SourceMethod) sourceElement;
                    SourceName nameElement = sourceMethod.getNameElement ( );
                    if (nameElement != null)
                    {
                      String name = nameElement.getName ( );
                      // Precedence groups this as "equals the changed method" OR ("same
                      // subsignature" AND "overrides it"). A subclass foo(int) overriding the
                      // changed foo(int) is taken, while an overload foo(String) in that subclass
                      // is left out.
                      if (methodName.equals (name) &&
                          (changedSourceMethod.equals (sourceMethod) ||
                           sourceMethod.hasSubsignatureOf (changedSourceMethod)
                           && sourceMethod.getOverriddenMethods ( ).contains (changedSourceMethod)))
                      {
                        SourceElementEntry usageEntry = new SourceElementEntry (
                              project,
                              nameElement,
                              USAGE_TYPE_DECLARATION);
                          ret.addUsageEntry (usageEntry);
                      }
                    }
                  }
                  break;
                default:
                  break;
              }
            }
          }
        }
        break;
      default:
        break;
    }

    return ret;
  }

  /**
   * Processes the changes proposed in the model.
   * @param operation the current search opertaion.
   * @param usageModel the result of the search opertaion.
   * @param owningProject the project owning the refactoring tem.
   * @return the execution state.
   * @see URLRefactoringHandler#doChanges
   */
  public boolean doChanges (
    SearchOperation operation,
    UsageModel      usageModel,
    Project         owningProject)
  {
    // Holds the commit result; it stays false when any exception below aborts the pending edits.
    boolean ret = false;
    RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport ( );
    refactoringCommandSupport.setSearchOperation (operation);

    try
    {
      ChangeMethodCriteria changeMethodCriteria = (ChangeMethodCriteria) operation.getCriteria ( );
      JavaType newResolvedType = null;
      String newReturnType = changeMethodCriteria.getNewReturnType ( );
      // The new return type is resolved once here and shared by every call and declaration edit;
      // it stays null when no new type was requested or the factory cannot build a type reference.
      if (newReturnType != null)
      {
        SourceMethod changedSourceMethod = changeMethodCriteria.getSourceMethod ( );
        // The context ties resolution to the changed method's own position, so the typed name is
        // looked up as seen from that method, not from each call site.
        CallerContext context = CallerContext.createContext (changedSourceMethod);
        SourceFile owningSourceFile = changedSourceMethod.getOwningSourceFile ( );
        SourceFactory factory = owningSourceFile.getFactory ( );
        SourceTypeReference newSourceTypeReference = factory.createType (newReturnType);
        if (newSourceTypeReference != null)
        {
          newSourceTypeReference.setContext (context);
          newResolvedType = newSourceTypeReference.getResolvedType ( );
        }
      }

      ArrayList usageEntries = usageModel.getUsageEntries ( );
      for (int i = 0; i < usageEntries.size ( ); ++i)
      {
        SourceElementEntry sourceElementEntry = (SourceElementEntry) usageEntries.get (i);
        // Entries the user excluded in the usage model are left untouched.
        if (sourceElementEntry.isIncluded ( ))
        {
          int usageType = sourceElementEntry.getUsageType ( );
          SourceElement sourceElement = sourceElementEntry.getSourceElement ( );
          switch (usageType)
          {
            case USAGE_TYPE_CALL:
              {
                SourceName sourceName = (SourceName) sourceElement;
                if (sourceName != null)
                {
                  SourceElement parent = sourceName.getParent ( );
                  // Only a name whose parent is a method call expression is rewritten; names with
                  // other parents are skipped without notice.
                  if (parent instanceof SourceMethodCallExpression)
                  {
                    SourceMethodCallExpression sourceMethodCallExpression = (SourceMethodCallExpression) parent;
                    changeMethodCall (
                        operation,
                        changeMethodCriteria,
                        refactoringCommandSupport,
                        sourceMethodCallExpression,
                        newResolvedType);
                  }
                }
              }
              break;
            case USAGE_TYPE_DECLARATION:
              {
                SourceName sourceName = (SourceName) sourceElement;
                if (sourceName != null)
                {
                  // A declaration entry stores the method's name element, so its parent is the
                  // method declaration itself.
                  SourceMethod sourceMethod = (SourceMethod) sourceName.getParent ( );
                  changeMethodDeclaration (
                    changeMethodCriteria,
                    refactoringCommandSupport,
                    sourceMethod,
                    newResolvedType);
                }
              }
              break;
            default:
              break;
          }
        }
      }
      // Every transaction begun for calls and declarations is committed as one command under this
      // label.
      ret = refactoringCommandSupport.commit (operation.getContext ( ),
                                              "Change Method");
    }
    catch(Exception ex)
    {
      // The exception itself is not reported; the caller sees only the false result.
      refactoringCommandSupport.abort ( );
    }

    return ret;
  }
  
  /**
   * Performs source code refactoring for a method call invokation.
   * @param operation the search operation to be used.
   * @param changeMethodCriteria the current change method criteria.
   * @param refactoringCommandSupport the current command support.
   * @param sourceInvokeExpression the method call invokation extpression.
   * @param newSourceTypeReference the new expression return type.
   */
  private static void changeMethodCall (
    SearchOperation operation,
    ChangeMethodCriteria changeMethodCriteria,
    RefactoringCommandSupport refactoringCommandSupport,
    SourceInvokeExpression sourceInvokeExpression,
    JavaType newSourceTypeReference)
  {
    // Opens the call expression for editing before any change; the later beginTransaction calls
    // repeat this for the same node.
    refactoringCommandSupport.beginTransaction (sourceInvokeExpression);
    if (newSourceTypeReference != null)
    {
      JavaType expectedType = ExpressionUtil.getExpectedType (sourceInvokeExpression);
      // The new type is checked against the type the call site expects. For example, a call
      // assigned to an int variable fails when the return type becomes String. A null expected
      // type skips the check.
      if (expectedType != null && !expectedType.isAssignableFrom (newSourceTypeReference))
      {
        createTodoItem (
          operation,
          refactoringCommandSupport,
          changeMethodCriteria,
          sourceInvokeExpression,
          RefactoringArb.getString (282));
      }
    }
    String newMethodName = changeMethodCriteria.getNewMethodName ( );
    if (newMethodName != null)
    {
      // Renaming assumes the invocation is a method call expression, which is the only kind
      // doChanges passes in.
      SourceMethodCallExpression sourceMethodCallExpression =
        (SourceMethodCallExpression) sourceInvokeExpression;
      refactoringCommandSupport.beginTransaction (sourceMethodCallExpression);
      sourceMethodCallExpression.setName (newMethodName);
    }
    if (changeMethodCriteria.isParamOrderChanged ( ))
    {
      refactoringCommandSupport.beginTransaction (sourceInvokeExpression);
      MetParam[] params = changeMethodCriteria.getParams ( );
      // Arguments are rebuilt from the criteria's parameter list. For f(a, b) with parameters at
      // old positions 1, 0 and -1, the result is f(b, a, d), where d is parsed from the third
      // parameter's default value.
      SourceExpression[] newArgs = new SourceExpression[params.length];
      SourceListExpression argumentList = sourceInvokeExpression.getArgumentList ( );
      List arguments = argumentList.getChildren ( );
      ArrayList newExpressions = new ArrayList ( );
      for (int i = 0; i < params.length; ++i)
      {
        MetParam param = params[i];
        int oldPosition = param.getOldPosition ( );
        SourceExpression sourceExpression;
        // Precondition: every non-negative old position is below the call's argument count;
        // otherwise get throws and doChanges aborts the whole refactoring.
        if (oldPosition >= 0)
        {
          sourceExpression = (SourceExpression) arguments.get (oldPosition);
        }
        else
        {
          String defaultValue = param.getDefaultValue ( );
          SourceFile owningFile = sourceInvokeExpression.getOwningSourceFile ( );
          SourceFactory factory = owningFile.getFactory ( );
          sourceExpression = factory.createExpression (defaultValue);
          newExpressions.add (sourceExpression);
        }
        newArgs[i] = sourceExpression;
      }
      // The reused argument nodes were collected into newArgs first, so clearing and refilling
      // reorders them, appends the defaults, and drops arguments with no matching parameter.
      arguments.clear ( );
      for (int i = 0; i < newArgs.length; ++i)
      {
        SourceExpression newArg = newArgs[i];
        arguments.add (newArg);
      }
      // Default expressions are checked only after they sit in the argument list; each one whose
      // type does not resolve adds its own to-do item.
      for (int i = 0; i < newExpressions.size ( ); ++i)
      {
        SourceExpression sourceExpression = (SourceExpression) newExpressions.get (i);
        JavaType resolvedType = sourceExpression.getResolvedType ( );
        if (resolvedType == null)
        {
          createTodoItem (
            operation,
            refactoringCommandSupport,
            changeMethodCriteria,
            sourceInvokeExpression,
            RefactoringArb.getString (283));
        }
      }
    }
    // Runs for every call, whether or not anything else changed, so a modifier change alone can
    // flag callers that lose access.
    if (!isAccessible (changeMethodCriteria, sourceInvokeExpression))
    {
      createTodoItem (
        operation,
        refactoringCommandSupport,
        changeMethodCriteria,
        sourceInvokeExpression,
        RefactoringArb.getString (284));
    }
  }

  /**
   * Performs source code refactoring for a method declaration.
   * @param changeMethodCriteria the current change method criteria.
   * @param refactoringCommandSupport the current command support.
   * @param sourceMethod the method declaration to be processed.
   * @param newSourceTypeReference the new return type for the method.
   */
  private static void changeMethodDeclaration (
    ChangeMethodCriteria changeMethodCriteria,
    RefactoringCommandSupport refactoringCommandSupport,
    SourceMethod sourceMethod,
    JavaType newSourceTypeReference)
  {
    // This factory builds all new types, variables and doc references for the declaration.
    SourceFile owningFile = sourceMethod.getOwningSourceFile ( );
    final SourceFactory factory = owningFile.getFactory ( );
    refactoringCommandSupport.beginTransaction (sourceMethod);
    final List sourceParameters = sourceMethod.getSourceParameters ( );
    MetParam[] params = changeMethodCriteria.getParams ( );
    // The first pass renames uses of renamed parameters in the body and Javadoc while the
    // parameters still carry their old names. The visitor matches on oldName, so the parameter
    // must not be renamed before this pass.
    for (int i = 0; i < params.length; ++i)
    {
      final MetParam param = params[i];
      if (param.isNameChanged ( ))
      {
        int oldPosition = param.getOldPosition ( );
        if (oldPosition >= 0)
        {
          final SourceVariable sourceVariable =
            (SourceVariable) sourceParameters.get (oldPosition);
          final String oldName = sourceVariable.getName ( );
          final String newName = param.getNewName ( );
          // Matching needs both the old name and the resolved object, so a field or local variable
          // that merely shares the old name keeps it.
          Visitor visitor = new Visitor ( )
          {
            protected void whenEnterSimpleNameExpression (
              SourceSimpleNameExpression sourceSimpleNameExpression)
            {
              String expressionName = sourceSimpleNameExpression.getName ( );
              if (oldName.equals (expressionName))
              {
                JavaHasType resolvedObject = sourceSimpleNameExpression.getResolvedObject ( );
                if (sourceVariable.equals (resolvedObject))
                {
                  sourceSimpleNameExpression.setName (newName);
                }
              }
            }
            protected void whenEnterDocBlockTag (
              SourceDocBlockTag sourceDocBlockTag)
            {
              String tagName = sourceDocBlockTag.getName ( );
              if ("@param".equals (tagName))
              {
                SourceDocReference sourceDocReference = sourceDocBlockTag.getReference ( );
                if (sourceDocReference != null)
                {
                  SourceVariable resolvedParameter =
                    sourceDocReference.getResolvedParameter ( );
                  // The tag is rewritten by detaching its old reference and attaching a new one,
                  // built with the new name, to the same tag.
                  if (sourceVariable.equals (resolvedParameter))
                  {
                    SourceDocReference newDocReference =
                      factory.createDocReference (
                        newName,
                        null,
                        null);
                    sourceDocReference.removeSelf ( );
                    newDocReference.addSelf (sourceDocBlockTag);
                  }
                }
              }
            }
          };
          visitor.visit (sourceMethod);
        }
      }
    }
    // The second pass rebuilds the formal parameter list, and it runs only when the criteria
    // report parameter changes.
    if (changeMethodCriteria.areParamsChanged ( ))
    {
      List parameters = sourceMethod.getSourceParameters ( );
      MetParam[] metParams = changeMethodCriteria.getParams ( );
      SourceVariable[] newSourceVariables = new SourceVariable[metParams.length];
      // Existing parameters are reused by old position and edited in place, while new ones are
      // built from the new type and name. For (int a, String b) with entries {old 1} and {new long
      // c}, the list becomes (String b, long c) and a is dropped.
      for (int i = 0; i < metParams.length; ++i)
      {
        MetParam metParam = metParams[i];
        int oldPosition = metParam.getOldPosition ( );
        SourceVariable sourceVariable;
        if (oldPosition >= 0)
        {
          sourceVariable = (SourceVariable) parameters.get (oldPosition);
          if (metParam.isNameChanged ( ))
          {
            String newName = metParam.getNewName ( );
            sourceVariable.setName (newName);
          }
          if (metParam.isTypeChanged ( ))
          {
            String newType = metParam.getNewType ( );
            SourceTypeReference sourceType = factory.createType (newType);
            sourceVariable.setSourceType (sourceType);
          }
        }
        else
        {
          String newType = metParam.getNewType ( );
          SourceTypeReference sourceType = factory.createType (newType);
          String newName = metParam.getNewName ( );
          sourceVariable = factory.createLocalVariable (sourceType, newName);
        }
        newSourceVariables[i] = sourceVariable;
      }
      SourceFormalParameterList formalParameterList = sourceMethod.getFormalParameterList ( );
      List children = formalParameterList.getChildren ( );
      // The old parameters are removed before the new array is appended in order, which places
      // reused variables at their new positions.
      children.removeAll (parameters);
      for (int i = 0; i < newSourceVariables.length; ++i)
      {
        SourceVariable newSourceVariable = newSourceVariables[i];
        newSourceVariable.addSelf (formalParameterList);
      }
    }
    String newName = changeMethodCriteria.getNewMethodName ( );
    if (newName != null)
    {
      sourceMethod.setName (newName);
    }
    if (newSourceTypeReference != null)
    {
      // The return type is written from the resolved type's qualified name, so the declaration
      // gets a fully qualified name even when a simple name was typed.
      String qualifiedName = newSourceTypeReference.getQualifiedName ( );
      SourceTypeReference newSourceType = factory.createType (qualifiedName);
      sourceMethod.setSourceReturnType (newSourceType);
    }
    Integer newModifiers = changeMethodCriteria.getNewModifiers ( );
    if (newModifiers != null)
    {
      // Clears the access modifiers (public, private, protected).
      sourceMethod.removeModifiers (7);
      // The new modifiers replace only the access bits cleared above; other modifiers on the
      // method are kept.
      sourceMethod.addModifiers (newModifiers.intValue ( ));
    }
  }

  /**
   * Prepares a to do item to say that there are inconsistencies that
   * could need a user action to be resolved.
   * @param operation the current search operation.
   * @param refactoringCommandSupport the reference command support.
   * @param changeMethodCriteria the reference method criteria.
   * @param sourceElement the current source elemente to be processed.
   * @param description the description for the problem.
   */
  private static void createTodoItem (
    SearchOperation         operation,
    RefactoringCommandSupport refactoringCommandSupport,
    ChangeMethodCriteria    changeMethodCriteria,
    SourceElement           sourceElement,
    String                  description)
  {
    // Without task support the problem is dropped without notice, and the operation is not marked.
    if (changeMethodCriteria.isUseTasks ( ))
    {
      String message = MessageFormat.format (
        RefactoringArb.getString (285),
        description);
      refactoringCommandSupport.addToDo (
        sourceElement,
        message);
      // This is the only place in this class that sets HAS_TASKS, and it sets it only to TRUE.
      operation.setProperty (
        HAS_TASKS,
        Boolean.TRUE);
    }
  }

  /**
   * Calculates if a method call would be invalid after the refactoring process.
   * @param changeMethodCriteria the reference method criteria.
   * @param sourceInvokeExpression the problematic call expression to be checked.
   * @return <code>true</code> if the call will be still valid.
   */
  private static boolean isAccessible (
    ChangeMethodCriteria changeMethodCriteria,
    SourceInvokeExpression sourceInvokeExpression)
  {
    boolean ret;

    // No new modifiers means access does not change, so the call stays valid.
    Integer newModifiers = changeMethodCriteria.getNewModifiers ( );
    if (newModifiers != null)
    {
      int modifiers = newModifiers.intValue ( );
      // 1 = public, 2 = private, 4 = protected.
      if (BitField.isSet (modifiers, 1))
      {
        // Public is tested first, so a value with both the public and private bits is treated as
        // public.
        ret = true;
      }
      else if (BitField.isSet (modifiers, 2))
      {
        // A private method stays reachable anywhere inside the top-level class that encloses it.
        SourceElement ownerTop = getOutermostClass (changeMethodCriteria.getSourceMethod ( ));
        // A null owner makes the call inaccessible, instead of letting two classless elements
        // compare as equal.
        ret = ownerTop != null && ownerTop.equals (getOutermostClass (sourceInvokeExpression));
      }
      else
      {
        // The nearest enclosing class of the call decides protected and package access; a call
        // outside any class is reported as inaccessible.
        SourceClass callingClass = (SourceClass) Util.getAncestorOfClass (SourceClass.class, sourceInvokeExpression);
        if (callingClass != null)
        {
          SourceMethod sourceMethod = changeMethodCriteria.getSourceMethod ( );
          JavaClass calledClass = sourceMethod.getOwningClass ( );
          // Protected access is granted when the calling class is the owning class or a subclass
          // of it. Otherwise, as for package access, both classes must share a package name.
          if (BitField.isSet (modifiers, 4) &&
               calledClass.isAssignableFrom (callingClass))
          {
            ret = true;
          }
          else
          {
            // A package-private method in a.Foo is accessible from a.Bar but not from b.Bar.
            if (calledClass.getPackageName ( ).equals (callingClass.getPackageName ( )))
            {
              ret = true;  
            }
            else
            {
              ret = false;
            } 
          }
        }
        else
        {
          ret = false;
        }
      }
    }
    else
    {
      ret = true;
    }

    return ret;
  }

  /** The outermost class around the element, or null. */
  private static SourceElement getOutermostClass (SourceElement element)
  {
    // Walks up every parent and keeps the last class seen, so for a method in Outer.Inner the
    // result is Outer, not Inner; it is null when no class encloses the element.
    SourceElement ret = null;
    for (; element != null; element = element.getParent ( ))
    {
      if (element instanceof SourceClass)
      {
        ret = element;
      }
    }
    return ret;
  }
}
