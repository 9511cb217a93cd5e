package oracle.jdevimpl.refactoring.oprs.introduce;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controls.RadioKeyController;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.util.ResourceUtils;
import oracle.ide.view.View;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.SourceVariableDeclaration;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceExpressionStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceStatement;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.model.UsageEntry;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;
import oracle.jdevimpl.refactoring.util.IdenticalElementComparator;

/**
 * Controller for introduce parameter operation.
 */
public final class IntroduceParameterController extends IntroduceController
{
  private static final String OPR_TITLE =
    RefactoringArb.getString(301);


  /**
   * Turns the selected expression into a parameter.
   * @param context Context.
   * @param sourceExpression Source expression whose type is known.
   */
  @Override
  protected final void replaceExpression(Context context,
                                         SourceExpression sourceExpression)
  {
    // A null variable tells replace to work on the expression itself.
    replace(context, null, sourceExpression);
  }


  /**
   * Replaces the temporary variable.
   * @param context Context.
   * @param sourceVariable Variable the user selected.
   */
  @Override
  protected final void replaceVariable(Context context,
                                       SourceVariable sourceVariable)
  {
    // Only the initializer moves into callers. A variable declared without one has nothing to
    // pass, so an error is shown instead.
    SourceExpression sourceExpression = sourceVariable.getInitializer();
    if (sourceExpression != null) {
      replace(context, sourceVariable, sourceExpression);
    } else {
      JOptionPane.showMessageDialog(Ide.getMainWindow(),
        RefactoringArb.getString(302),
        OPR_TITLE, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * @see oracle.jdevimpl.refactoring.oprs.introduce.IntroduceController#whenIntroduce
   *
   * Override this guy to make sure we are only allowed to add parameters to methods.
   */
  @Override
  protected boolean whenIntroduce(Context context, SourceElement peAt,
    boolean validSource, int cursorAt)
  {
    boolean ret = false;

    // Parameters can only be added to methods, so a selection in a field or other member is
    // refused before the shared checks run.
    SourceMember sourceMember = (SourceMember) Util.getAncestorOfClass
                                (SourceMember.class, peAt);
    if( sourceMember instanceof SourceMethod )
    {
      ret = super.whenIntroduce(context, peAt, validSource, cursorAt);
    }
    return ret;
  }

  private void replace(Context context, SourceVariable sourceVariable,
                       SourceExpression sourceExpression)
  {
    if (canIntroduce(context)) {
      // getChangedMethod returns null when the user cancels either prompt, or when more than one
      // unrelated supertype declares the method.
      SourceMethod sourceMethod = getChangedMethod(sourceExpression);
      if (sourceMethod == null) {
        return;
      }

      SourceExpression[] replacableExpressions;
      if (sourceVariable == null) {
        replacableExpressions = getReplacableExpressions(sourceExpression);
      } else {
        // For a variable only its initializer is offered, since its references are renamed rather
        // than replaced.
        replacableExpressions = new SourceExpression[] {sourceExpression};
      }

      IntroduceParameterDialog dialog =
        new IntroduceParameterDialog(context, sourceExpression,
                                     replacableExpressions);
      dialog.setValidTypesFromExpression(sourceExpression);

      if (dialog.runDialog()) {
        String parameterName = dialog.getVariableName();
        boolean replaceAll = dialog.isReplaceAll();

        SourceExpression[] expressionsToReplace =
          (replaceAll) ? replacableExpressions :
          new SourceExpression[] {sourceExpression};

        RefactoringCommandSupport refactoringCommandSupport =
          new RefactoringCommandSupport();

        try {

          // Usages are rewritten first: each call site gets a clone of sourceExpression, so
          // cloning must happen while the expression is still in the tree.
          // replaceExpressionsWithParameter swaps it out after that.
          replaceUsages(sourceExpression, context, refactoringCommandSupport,
                        dialog.isFinal(), dialog.getSelectedTypeName(),
                        parameterName, sourceMethod);


          if (sourceVariable == null)
            replaceExpressionsWithParameter(refactoringCommandSupport, expressionsToReplace,
                                            parameterName);
          else
            replaceVariableWithParameter(refactoringCommandSupport, sourceMethod,
                                         sourceVariable, parameterName);

          // Every edit joins one command. Commit runs only if all steps succeed; any exception
          // aborts all of them, so files are never left half-changed.
          refactoringCommandSupport.commit(context, OPR_TITLE);

        } catch (Exception e) {
          e.printStackTrace();
          refactoringCommandSupport.abort();
        }

      }
    }
  }

  /**
   * Determines the method whose parameter list changes. If the method
   * overrides a method declared in a supertype, the user is asked which
   * one to change.
   * @param expression The expression to be introduced.
   * @return The method that's changing the parameter list. In the proper class.
   */
  private static SourceMethod getChangedMethod(
    SourceExpression expression)
  {
    SourceMethod ret = null;

    // Need to go up the class hierarchy and see if any of them declare the same
    // exact method.
    SourceMethod sourceMethod = (SourceMethod) Util.getAncestorOfClass(
                                   SourceMethod.class, expression);

    // If it's a constructor, we've already got the method we need.
    if( sourceMethod.isConstructor() )
    {
      ret = sourceMethod;
    }
    else
    {
      JavaClass owningClass = sourceMethod.getOwningClass();
      Collection hierarchy = owningClass.getHierarchy();

      // Now find all superclass methods that have the same signature.
      List declaringTypes = new ArrayList();
      String methodName = sourceMethod.getName();
      JavaType[] parameterTypes = sourceMethod.getParameterTypes();
      for( Iterator it = hierarchy.iterator(); it.hasNext(); )
      {
        // JavaType covers classes/interfaces/primitives.
        JavaType javaClass = (JavaType) it.next();

        // Don't include ourselves.
        if( !owningClass.equals( javaClass ) )
        {
          // See if it declares the same method.
          JavaMethod superMethod =
            javaClass.getDeclaredMethod(methodName, parameterTypes);
          if( superMethod != null)
          {
            // See if this method is already contained in a related type.
            // If not, add it.
            boolean isPresent = false;
            // Keeps only the most general declaration in each chain of related types. If B extends
            // A and both declare m, only A's m is kept, whichever is seen first. The loop ends as
            // soon as isPresent is set, so the remove below never runs under a live iterator.
            for( Iterator itTypes = declaringTypes.iterator();
                 !isPresent && itTypes.hasNext(); )
            {
              JavaMethod decMethod = (JavaMethod) itTypes.next();
              JavaClass decClass = decMethod.getOwningClass();
              if( decClass.isAssignableFrom(javaClass) )
              {
                // If we _are_ assignable from the current, stop looking.
                isPresent = true;
              }
              else if( javaClass.isAssignableFrom(decClass) )
              {
                // If the current is assignable from us, replace it with us.
                declaringTypes.remove(decMethod);
                declaringTypes.add(superMethod);
                isPresent = true;
              }
            }

            // If no related type was found, add us.
            if( !isPresent ) { declaringTypes.add(superMethod); }
          }
        }
      }

      // 0 means only this class declares the method, 1 means a single chain of supertypes does.
      // More means several unrelated ones do; then only a message is shown and ret stays null.
      switch( declaringTypes.size() )
      {
        default:
          // This is weird, we extend two classes that both declare the same
          // methods.

          // We don't know how to deal.
          JOptionPane.showMessageDialog(Ide.getMainWindow(),
            RefactoringArb.getString(307));
          break;

        case 1:
          {
            JavaMethod superMethod = (JavaMethod) declaringTypes.get(0);

            String owningSuperClassName =
              superMethod.getOwningClass().getQualifiedName();
            // Since the type contains the declared method, we can force the cast.
            SourceMethod superSourceMethod =
              (SourceMethod) superMethod.getSourceElement();

            // We found the overridden method in the superclass, if it can be
            // refactored, throw up the dialog, otherwise ask whether to change
            // only this method.
            if( superSourceMethod != null &&
                Util.canRefactor(superSourceMethod) )
            {
              String text1 = MessageFormat.format(
                  RefactoringArb.getString(303),
                  owningSuperClassName);
              String text2 = MessageFormat.format(
                  RefactoringArb.getString(304),
                  owningSuperClassName);
              String text3 = MessageFormat.format(
                  RefactoringArb.getString(305),
                  owningClass.getQualifiedName());

              JLabel label = new JLabel(text1);

              JRadioButton changeSuper = new JRadioButton();
              ResourceUtils.resButton(changeSuper, text2);

              JRadioButton changeThis = new JRadioButton();
              ResourceUtils.resButton(changeThis, text3);

              ButtonGroup buttonGroup = new ButtonGroup();
              buttonGroup.add(changeSuper);
              buttonGroup.add(changeThis);

              // The supertype method is preselected. Cancelling the dialog leaves ret null.
              changeSuper.setSelected(true);
              RadioKeyController.attach(buttonGroup);

              Box box = new Box(BoxLayout.Y_AXIS);

              box.add(label);
              box.add(changeSuper);
              box.add(changeThis);

              JEWTDialog dialog = new JEWTDialog(Ide.getMainWindow(),
                                          RefactoringArb.getString(301),
                                          3);

              dialog.setContent(box);
              dialog.setInitialFocus(changeSuper);

              if( dialog.runDialog() )
              {
                if( changeSuper.isSelected() )
                  ret = superSourceMethod;
                else
                  ret = sourceMethod;
              }
            }
            else
            {
              String message = MessageFormat.format(
                     RefactoringArb.getString(306),
                     owningSuperClassName,
                     sourceMethod.getOwningClass().getQualifiedName());

              int cont = JOptionPane.showConfirmDialog(Ide.getMainWindow(), message,
                                  RefactoringArb.getString(301),
                                  JOptionPane.OK_CANCEL_OPTION,
                                  JOptionPane.QUESTION_MESSAGE);

              // If we continue with this one, then do it on the derived method.
              if( cont ==JOptionPane.OK_OPTION ) { ret = sourceMethod; }
            }
          }
          break;

        case 0:
          // Defined nowhere, or only in us.
          ret = sourceMethod;
          break;
      }//end switch
    }
    return ret;
  }

  /**
   * There could be certain conditions where it is not possible to introduce a
   *  parameter.  Check for these conditions, and if this introduce parameter
   * operation should not proceed return false.  Show an informative message for
   * the user describing why introduce parameter cannot be invoked.
   * @param context Context where introduce parameter was invoked.
   * @return true if introduce parameter can proceed, false if it cannot.
   */
  private static boolean canIntroduce(Context context)
  {
    // Indicates whether we can perform the introduce parameter operation.
    String message = null;

    SourceExpression sourceExpression = getSourceExpression(context);

    if (sourceExpression != null) {
      if (isValidType(sourceExpression)) {
        if (dependsOnLocal(sourceExpression)) {
          // The expression being introduced depends on a local variable. This
          // is an IDE limitation that we need to catalog.
          message =
              RefactoringArb.getString(308);
        }
      } else {
        message =
            RefactoringArb.getString(309);
      }
    }

    if (message == null) {
      // We can perform the introduce parameter operation.
      return true;
    } else {
      // Present the user with an explanatory message indicating why introduce
      // parameter cannot proceed.
      JOptionPane.showMessageDialog(Ide.getMainWindow(), message,
          RefactoringArb.getString(300),
          JOptionPane.INFORMATION_MESSAGE);
      return false;
    }
  }

  private void replaceUsages(SourceExpression expression,
                             Context context,
                             RefactoringCommandSupport refactoringCommandSupport,
                             boolean isFinal, String fqTypeName,
                             final String parameterName, SourceMethod sourceMethod)
  {
    UsageModel usageModel = new UsageModel();

    final Project project = context.getProject();

    JavaMember[] members = new JavaMember[] { sourceMethod };

    FindMemberUsages findMemberUsages = new FindMemberUsages(members);
    findMemberUsages.findMemberUsages(project,
                                      new FindMemberUsages.JotUsageListener()
    {
      @Override
      public void whenMethodDeclaration(SourceMethod sourceMethod)
      {
        UsageEntry usageEntry =
          new UsageEntry(project, sourceMethod, 0, UsageEntry.VALIDITY_BUFFER);
        usageEntry.setUserObject(sourceMethod);
        usageModel.addUsageEntry(usageEntry);
      }

      @Override
      public void whenMethodUsage(SourceInvokeExpression sourceInvokeExpression)
      {
        UsageEntry usageEntry =
          new UsageEntry(project, sourceInvokeExpression, 0, UsageEntry.VALIDITY_BUFFER);
        usageEntry.setUserObject( sourceInvokeExpression );
        usageModel.addUsageEntry(usageEntry);
      }
    });

    ArrayList usageEntries = usageModel.getUsageEntries();

    // Entries the user excluded are skipped. Each included declaration gets the new formal
    // parameter and each included call gets the new argument.
    for (int i = 0; i < usageEntries.size(); i++) {
      UsageEntry usageEntry = (UsageEntry) usageEntries.get(i);
      if (usageEntry.isIncluded()) {
        SourceElement sourceElement = (SourceElement) usageEntry.getUserObject();

        // Handle according to usage type
        switch (sourceElement.getSymbolKind()) {
        // Kinds 6 and 19 are cast to SourceMethod, so only method-declaration elements may reach
        // this branch.
        case 6:
        case 19:
          // New parameter here
          SourceMethod sourceMethodDeclaration = (SourceMethod) sourceElement;
          addParamDecl(refactoringCommandSupport, sourceMethodDeclaration,
                       fqTypeName, isFinal, parameterName);
          break;

        // Kinds 53 and 55 are cast to SourceInvokeExpression.
        case 53:
        case 55:
          // New argument here
          SourceInvokeExpression sourceInvokeExpression =
            (SourceInvokeExpression) sourceElement;

          SourceListExpression argumentList =
            sourceInvokeExpression.getArgumentList();

          SourceFile owningSourceFile =
            sourceInvokeExpression.getOwningSourceFile();

          // Each call may sit in a different file, so that file's transaction is started before it
          // is edited.
          refactoringCommandSupport.beginTransaction(owningSourceFile);

          // Use cloned expression instead
          SourceExpression clonedExpression =
            (SourceExpression) expression.cloneSelf(owningSourceFile);

          // Appended last, matching addParamDecl, which appends the formal parameter last;
          // arguments and parameters therefore line up by position.
          clonedExpression.addSelf(argumentList);
          break;
        }
      }
    }
  }


  private void replaceVariableWithParameter(RefactoringCommandSupport refactoringCommandSupport,
                                            SourceMethod sourceMethod, SourceVariable sourceVariable, String parameterName)
  {
    SourceFile owningSourceFile = sourceMethod.getOwningSourceFile();

    refactoringCommandSupport.beginTransaction(owningSourceFile);

    SourceVariableDeclaration owningDeclaration =
      sourceVariable.getOwningDeclaration();

    SourceElement scope = owningDeclaration.getParent();

    // Collects kind-57 elements under the declaration's parent, and casts each to
    // SourceSimpleNameExpression.
    List list = SourceElementAsList.asList(scope, new int[] {
      57 });

    for (int i = 0; i < list.size(); i++) {
      SourceSimpleNameExpression sourceSimpleNameExpression =
        (SourceSimpleNameExpression) list.get(i);
      // The name test is a quick filter. The resolved-object test then skips a different variable
      // with the same name, such as one declared in a nested scope.
      if (sourceVariable.getName().equals(sourceSimpleNameExpression.getName())) {
        JavaHasType resolvedObject = sourceSimpleNameExpression.getResolvedObject();
        if (sourceVariable.equals(resolvedObject))
          sourceSimpleNameExpression.setName(parameterName);
      }
    }

    // Remove the local temporary variable.
    sourceVariable.removeSelf();
  }


  private static void replaceExpressionsWithParameter(RefactoringCommandSupport refactoringCommandSupport,
                                                      SourceExpression [] expressions, String variableName)
  {
    // Expects at least one expression; an empty array throws here. All of them are edited in the
    // first expression's file.
    SourceExpression firstExpression = expressions[0];

    SourceFile owningSourceFile = firstExpression.getOwningSourceFile();

    refactoringCommandSupport.beginTransaction(owningSourceFile);

    for (int i = 0; i < expressions.length; i++) {

      SourceExpression expression = expressions[i];

      SourceElement expressionParent = expression.getParent();

      // A bare name is not a valid statement, so when the expression forms a whole statement the
      // statement is dropped instead of replaced.
      if (expressionParent instanceof SourceExpressionStatement) {
        // The expression statement parent handles the semicolon, so just remove
        // the expression statement.

        expressionParent.removeSelf();

      } else {
        // Replace the expression with a reference to the new parameter.

        SourceFactory factory = owningSourceFile.getFactory();
        SourceSimpleNameExpression simpleNameExpression =
          factory.createSimpleNameExpression(variableName);

        expression.replaceSelf(simpleNameExpression);
      }
    }
  }


  private static void addParamDecl(RefactoringCommandSupport refactoringCommandSupport,
                                   SourceMethod sourceMethod, String fqTypeName, boolean isFinal,
                                   String parameterName)
  {
    SourceFile sourceFile = sourceMethod.getOwningSourceFile();

    refactoringCommandSupport.beginTransaction(sourceFile);

    SourceFactory factory = sourceFile.getFactory();

    SourceLocalVariable localVariable =
      factory.createLocalVariable(factory.createType(fqTypeName),
                                  parameterName);

    SourceFormalParameter formalParameter = factory.createFormalParameter(
      localVariable);

    // 16 is the final modifier
    formalParameter.addModifiers(isFinal ? 16 : 0);

    // Add formal parameter.
    SourceFormalParameterList formalParameterList =
      sourceMethod.getFormalParameterList();
    // Appended after the existing parameters, so each call site's appended argument lands in the
    // same position.
    formalParameter.addSelf(formalParameterList);
  }


  private static SourceExpression getSourceExpression(Context context)
  {
    SourceExpression ret = null;

    Project project = context.getProject();

    View view = context.getView();
    if (view instanceof CodeEditor) {
      CodeEditor codeEditor = (CodeEditor) view;

      int toPosition;
      int fromPosition;
      // With no selection the caret acts as an empty range, fromPosition equal to toPosition.
      if (!codeEditor.hasSelectedText()) {
        fromPosition = toPosition = codeEditor.getCaretPosition();
      } else {
        fromPosition = codeEditor.getSelectionStart();
        toPosition = codeEditor.getSelectionEnd();
      }

      Node node = context.getNode();
      if (node instanceof TextNode) {
        TextNode textNode = (TextNode) node;

        SourceExpression sourceExpression =
          getAssignableExpression(project, textNode, fromPosition,
                                  toPosition);

        if (sourceExpression != null) {
          // "super" alone is not a usable expression, so its parent, for example a super.x access
          // or super call, is taken instead.
          if ("super".equals(sourceExpression.getText()))
            sourceExpression = (SourceExpression) sourceExpression.getParent();

          // Have we found an unsplit expression within a block.
          if (Util.getAncestorOfClass(SourceBlock.class, sourceExpression) !=
              null && isAssignable(sourceExpression))
            ret = sourceExpression;
        }
      }
    }

    return ret;
  }


  private static boolean isAssignable(SourceExpression expression)
  {
    // The default case is that the expression can appear in my param list.  It's
    // possible, however that it's an lvalue type expression (i.e., the SE is on
    // the lhs of and assignment), which would obviously be a problem.  So I'll
    // protect against that here.
    boolean ret = true;

    // Must walk up the the expression tree to find the SourceAssignmentExpression
    // (assuming there is one).
    SourceElement parent = expression.getParent();
    // Climbs through any chain of kind-61 ancestors before testing for kind 48. The loop assumes
    // every such ancestor has a parent.
    while( parent.getSymbolKind() == 61 )
    {
      parent = parent.getParent();
    }

    // Kind 48 is cast to SourceAssignmentExpression, so only assignment elements may match here.
    if( parent.getSymbolKind() == 48 )
    {
      SourceAssignmentExpression assignExp =
        (SourceAssignmentExpression) parent;
      SourceExpression lhsExpr = assignExp.getFirstOperand();
      // If my selection is a part of the lhs expression, I cant be turned into a
      // parameter. (e.g, can't say: int method( int foo = 2 ))
      if( Patch.contains(lhsExpr, expression) ) { ret = false; }
    }
    return ret;
  }


  private static boolean isValidType(SourceExpression sourceExpression)
  {
    // An unresolved type or void, such as a call to a void method, cannot be a parameter type.
    JavaType resolvedType = sourceExpression.getResolvedType();

    if (resolvedType != null) {
      String resolvedTypeName = resolvedType.getName();

      if (resolvedTypeName != null &&
          !"void".equals(resolvedTypeName)) {
        return true;
      }
    }

    return false;
  }


  /**
   * Given a start and end position in
   * a file, returns the source expression that can be introduced as
   * a parameter. If there is no such expression null is
   * returned.
   * @param project the project to search
   * @param textNode the text node to search
   * @param fromPosition the start offset
   * @param toPosition the end offset
   * @return the source expression, or null if there isn't one
   */
  private static SourceExpression getAssignableExpression(Project project,
                                                          TextNode textNode,
                                                          int fromPosition,
                                                          int toPosition)
  {
    // The expression being returned.
    SourceExpression sourceExpression = null;

    JavaManager javaManager = JavaManager.getJavaManager(project);

    URL nodeURL = textNode.getURL();
    if (nodeURL != null) {
      SourceFile sourceFile = javaManager.getSourceFile(nodeURL);
      if (sourceFile != null) {

        // Parse through the tree to find the statement start/end nodes.
        // If the start/end nodes are the same, the node is a single statement.
        SourceElement sourceElementFrom =
          sourceFile.getElementAt(fromPosition);
        SourceElement sourceElement;
        // A real selection is reduced to the innermost element containing both ends.
        if (fromPosition != toPosition) {
          SourceElement sourceElementTo = sourceFile.getElementAt(toPosition);
          sourceElement = getCommonParent(sourceElementFrom, sourceElementTo);
        } else
          sourceElement = sourceElementFrom;

        if (sourceElement != null) {
          int nodeID = sourceElement.getSymbolKind();
          // Kind 36 is cast to SourceExpressionStatement and only its first contained element is
          // examined.
          if (nodeID == 36) {
            // This is possible if the number of semicolons doesn't match the number of
            // statements.

            // The expression we find will be contained in this expression statement.
            // It's now safe to assume there will be only one.
            // There also may be an expression statement which is itself.

            // Find my expression.
            SourceExpressionStatement expressionStatement =
              (SourceExpressionStatement) sourceElement;
            SourceElement[] containedElements =
              expressionStatement.getContainedElements();
            if (containedElements[0] instanceof SourceExpression) {
              // Now, walk up from this nodeID until I prove I am or am not an
              // expression contained in a statement.
              SourceExpression item = (SourceExpression)containedElements[0];
              sourceExpression = getParentAssignableExpression(item);
            } else {
              // The parse tree is not in the expected state.
              sourceExpression = null;
            }
          } else {

            SourceLocalVariable sourceLocalVariable =
              (SourceLocalVariable) Util.getAncestorOfClass(SourceLocalVariable.class,
                                                            sourceElement);

            if (sourceLocalVariable != null) {
              SourceName variableNameElement =
                sourceLocalVariable.getNameElement();
              // The variable name itself is selected, so use its initializer.
              if (sourceElement.equals(variableNameElement)) {
                SourceExpression initializer =
                  sourceLocalVariable.getInitializer();
                sourceExpression = getParentAssignableExpression(initializer);
              } else {
                sourceExpression = getParentAssignableExpression(sourceElement);
              }
            } else {
              sourceExpression = getParentAssignableExpression(sourceElement);
            }
          }
        }
      }
    }
    return sourceExpression;
  }

  /*
   * Return the enclosing expression that can be assigned, or null if
   * an enclosing statement is encountered first.
   * @param sourceElement the source element to search
   * @return the enclosing expression, or null
   */
  private static SourceExpression getParentAssignableExpression(SourceElement sourceElement)
  {
    // Walks outward and returns the innermost expression with a resolved type. Reaching a
    // statement or the root first gives null.
    for (SourceElement item = sourceElement;
      item != null; item = item.getParent()) {
      // Stop when statement is found.  The expression (assuming we found one),
      // would have appeared before.
      if (item instanceof SourceStatement) {
        return null;
      } else {
        if(item instanceof  SourceExpression) {
          // Check if the expression is assignable
          SourceExpression sourceExpression = (SourceExpression)item;
          JavaType resolvedType = sourceExpression.getResolvedType();
          if (resolvedType != null) {
            switch (sourceExpression.getSymbolKind()) {
            // Kind 58 is never returned itself; the search continues outward.
            case 58:
              break;

            // Names of kinds 49 and 57 are returned only when they resolve to something whose
            // element kind is not 3; otherwise the search moves outward.
            case 49:
            case 57:
              // A data member?
              JavaHasType javaHasType = sourceExpression.getResolvedObject();
              if (javaHasType != null) {
                int elementKind = javaHasType.getElementKind();
                if (elementKind != 3) {
                  return sourceExpression;
                }
              }
              break;

            default:
              return sourceExpression;
            }
          }

        }
      }
    }
    return null;
  }

  private static SourceElement getCommonParent(SourceElement sourceElement1,
                                               SourceElement sourceElement2)
  {
    // Stuff all ancestors of sourceElement 1 into a set
    HashSet classes = new HashSet();
    // Collects every ancestor of the first element, itself included, then returns the nearest
    // ancestor of the second element in that set. Two siblings give their parent; elements with no
    // shared ancestor give null.
    for (SourceElement item = sourceElement1;
         item != null; item = item.getParent())
       classes.add(item);

    // Now look for the first ancestor that is in sourceElement 1's ancestor set
    for (SourceElement item = sourceElement2;
         item != null; item = item.getParent())
       if(classes.contains(item))
        return item;
     return null;
  }

  protected static String getIndentAtOffset(TextBuffer textBuffer, int offset)
  {
    LineMap lineMap = textBuffer.getLineMap();
    // Converts an offset to its line and returns that line's leading whitespace.
    int line = lineMap.getLineFromOffset(offset);
    return getIndentAtLine(textBuffer, line);
  }

  private static String getIndentAtLine(TextBuffer textBuffer, int line)
  {
    LineMap lineMap = textBuffer.getLineMap();

    int lineStartOffset = lineMap.getLineStartOffset(line);
    int lineEndOffset = lineMap.getLineEndOffset(line);
    String lineText = textBuffer.getString(lineStartOffset,
                                           lineEndOffset - lineStartOffset);

    int lastWhiteSpace;
    // Stops at the first non-whitespace character. For "\t  x = 1;" the indent is "\t  "; a line
    // of only whitespace returns the whole line.
    for(lastWhiteSpace=0;
        lastWhiteSpace<lineText.length() &&
        Character.isWhitespace(lineText.charAt(lastWhiteSpace));
        lastWhiteSpace++
        ) {
    }

    return lineText.substring(0, lastWhiteSpace);
  }

  /**
   * Given an expression find all occurances, in scope of the
   * expression.
   * @param expr the expression to find
   * @return the elements that represent occurances
   */
  protected final static SourceElement[] findOccurences(SourceExpression expr)
  {
    SourceElement scope = expr;

    // Widen the scope up to, but not including, the first ancestor of kind 4
    for(SourceElement item = expr.getParent();
        item != null && item.getSymbolKind() !=
        4;
        item = item.getParent())
      scope = item;
    // Find all occurances
    return IdenticalElementComparator.find(expr, scope);
  }
}
