/*
 * Introduces a field or constant for a selected expression, or a field for a selected method
 * parameter, editing the source file inside one refactoring transaction. For an expression,
 * replaceExpression gathers the identical occurrences and runs the dialog. It then passes the
 * chosen type, name, placement and occurrences to introduceField. introduceField declares the
 * field above the member holding the expression, places the initializing assignment, and then
 * replaces each chosen occurrence with the field's simple name. For a parameter, replaceVariable
 * declares a field above the method and assigns the parameter to it at the start of the method
 * body; both paths commit under getTitle or abort on any exception.
 */
package oracle.jdevimpl.refactoring.oprs.introduce;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceExpressionStatement;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Introduces a field (or, as a constant, a private static final field) for the selected
 * expression, initialized in the declaration, in the current method before the first
 * replaced occurrence, or in every constructor, and replaces the occurrences by the
 * field. A selected method parameter becomes a field assigned from it.
 */
public final class IntroduceFieldController extends IntroduceController
{
  /**
   * True for Introduce Constant: the field becomes private static final with its value in the
   * declaration, expressions that read locals and variable selections no longer enable the action,
   * and the command title changes.
   */
  private final boolean _constant;

  /**
   * @param constant true for Introduce Constant, false for Introduce Field.
   */
  public IntroduceFieldController(boolean constant)
  {
    _constant = constant;
  }

  private String getTitle()
  {
    return RefactoringArb.getString(_constant ? 65 : 64);
  }

  /**
   * A constant's value must not read locals.
   */
  @Override
  protected boolean whenIntroduce(Context context, SourceElement selection, boolean doit,
                                  int caretPosition)
  {
    // Checked before the base checks, so a constant whose value reads a local variable or
    // parameter, for example x + 1 with x local, disables the action and the dialog never opens.
    if (_constant && selection instanceof SourceExpression && dependsOnLocal(selection))
    {
      return false;
    }
    return super.whenIntroduce(context, selection, doit, caretPosition);
  }

  @Override
  protected void replaceExpression(Context context, SourceExpression expression)
  {
    // Gathered before the dialog so it can offer to replace every occurrence; the selected
    // expression is always among them.
    SourceExpression[] replacableExpressions = getReplacableExpressions(expression);
    IntroduceDataMemberDialog dialog =
      new IntroduceDataMemberDialog(context, expression, _constant, replacableExpressions);
    dialog.setValidTypesFromExpression(context, expression);
    // A cancelled dialog leaves the file untouched.
    if (!dialog.runDialog())
    {
      return;
    }

    // Replace all takes every identical occurrence in the class body; otherwise only the selected
    // expression is replaced.
    SourceExpression[] replace = dialog.isReplaceAll()
                                 ? replacableExpressions : new SourceExpression[] { expression };
    introduceField(context, expression, replace, dialog.getSelectedTypeName(),
                   dialog.getFieldName(), dialog.getAssignPlacement());
  }

  /**
   * Only method parameters can become fields.
   */
  @Override
  protected boolean isOKtoReplaceVariable()
  {
    return !_constant;
  }

  @Override
  protected void replaceVariable(Context context, SourceVariable variable)
  {
    // Does nothing for Introduce Constant, for a variable that is not a formal parameter, or for a
    // parameter with no enclosing method.
    if (_constant || !(variable instanceof SourceFormalParameter) ||
        !(Util.getAncestorOfClass(SourceMethod.class, variable) instanceof SourceMethod))
    {
      return;
    }
    SourceFormalParameter parameter = (SourceFormalParameter) variable;
    IntroduceFieldFromParamDialog dialog =
      new IntroduceFieldFromParamDialog(context, parameter, false);
    if (!dialog.runDialog())
    {
      return;
    }

    String fieldName = dialog.getFieldName();
    String fieldType = dialog.getFieldType();
    SourceMethod method = (SourceMethod) Util.getAncestorOfClass(SourceMethod.class, parameter);
    SourceFile sourceFile = parameter.getOwningSourceFile();

    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    try
    {
      commandSupport.beginTransaction(sourceFile);
      SourceFactory factory = sourceFile.getFactory();

      // The field is static when the method is, since a static method has no instance to hold an
      // instance field.
      int modifiers = Modifier.PRIVATE | (method.isStatic() ? Modifier.STATIC : 0);
      factory.createFieldDeclaration(modifiers, factory.createType(fieldType), fieldName)
             .addSelfBefore(method);

      // this.f = p; (C.f = p; or f = p;) as the first statement of the method.
      SourceExpression target = fieldName.equals(parameter.getName())
                                ? factory.createExpression((method.isStatic()
                                    ? method.getEnclosingClass().getName() : "this") // NOI18N
                                    + "." + fieldName)
                                : factory.createSimpleNameExpression(fieldName);
      // The target built above is qualified only when the field takes the parameter's name,
      // because a simple name would then resolve to the parameter: parameter count with field
      // count gives this.count = count, while parameter c with field count gives count = c.
      SourceExpressionStatement statement =
        factory.createExpressionStatement(
          factory.createAssignment(6, target,
                                   factory.createSimpleNameExpression(parameter.getName())));
      SourceBlock block = method.getBlock();
      // A method without a block gets only the field declaration.
      if (block != null)
      {
        // After this(..) or super(..), which must stay first.
        List statements = block.getChildren();
        // Index 1 keeps an explicit this(...) or super(...) call first, as Java requires in a
        // constructor; any other method gets the assignment at index 0.
        block.getChildren().add(!statements.isEmpty() && callsConstructor(statements.get(0))
                                ? 1 : 0, statement);
      }
      commandSupport.commit(context, getTitle());
    }
    catch (Exception e)
    {
      // Any failure is printed and the transaction is aborted instead of committed.
      e.printStackTrace();
      commandSupport.abort();
    }
  }

  private void introduceField(Context context, SourceExpression expression,
                              SourceExpression[] replace, String fqTypeName, String fieldName,
                              int assignPlacement)
  {
    // The member holding the expression anchors the new declaration, and whether it is static
    // decides whether a non-constant field is static.
    SourceMember member = (SourceMember) Util.getAncestorOfClass(SourceMember.class, expression);
    SourceClass sourceClass = member.getEnclosingClass();
    SourceFile sourceFile = expression.getOwningSourceFile();

    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    try
    {
      commandSupport.beginTransaction(sourceFile);
      SourceFactory factory = sourceFile.getFactory();

      int modifiers = Modifier.PRIVATE;
      if (_constant)
      {
        // A constant is always private static final; a plain field is static only when the member
        // using it is, for example an expression inside a static method.
        modifiers |= Modifier.STATIC | Modifier.FINAL;
      }
      else if (member.isStatic())
      {
        modifiers |= Modifier.STATIC;
      }

      // The value is cloned while the expression is still in place.
      SourceExpression value = (SourceExpression) expression.cloneSelf(sourceFile);

      // A constant always gets its value in the declaration, whatever placement the dialog
      // returned.
      if (_constant || assignPlacement == IntroduceDataMemberDialog.ASSIGN_IN_DECL)
      {
        // A declaration with its initializer: "private static final T NAME = value;".
        SourceElement declaration =
          factory.createFieldDeclaration(modifiers, factory.createType(fqTypeName), fieldName,
                                         value);
        declaration.addSelfBefore(member);
      }
      else
      {
        factory.createFieldDeclaration(modifiers, factory.createType(fqTypeName), fieldName)
               .addSelfBefore(member);

        if (assignPlacement == IntroduceDataMemberDialog.ASSIGN_IN_METHOD)
        {
          // The assignment goes before the statement holding the first replaced occurrence,
          // widened until its block holds every occurrence, so it precedes all of them.
          SourceElement insertBefore = getInsertBeforeElement(replace);
          createAssignment(factory, fieldName, value).addSelfBefore(insertBefore);
        }
        else
        {
          // In every declared constructor, at its end.
          for (Iterator iterator = sourceClass.getSourceMethods().iterator();
               iterator.hasNext(); )
          {
            SourceMethod method = (SourceMethod) iterator.next();
            // Constructors without a block are skipped; a class that declares no constructor gets
            // no assignment at all.
            if (method.isConstructor() && method.getBlock() != null)
            {
              // Each constructor gets its own clone of the value, so one expression node is never
              // placed into several blocks.
              SourceExpression copy = (SourceExpression) value.cloneSelf(sourceFile);
              method.getBlock().getChildren().add(createAssignment(factory, fieldName, copy));
            }
          }
        }
      }

      // The replacements come last, because the insertion point and the value were taken from the
      // occurrences while they were still in the tree.
      for (int i = 0; i < replace.length; i++)
      {
        replace[i].replaceSelf(factory.createSimpleNameExpression(fieldName));
      }

      commandSupport.commit(context, getTitle());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      commandSupport.abort();
    }
  }

  /**
   * True when the first child of an expression statement is a method call named this or super, as
   * in super(name); an empty statement or any other kind of statement gives false.
   */
  private static boolean callsConstructor(Object statement)
  {
    if (!(statement instanceof SourceExpressionStatement))
    {
      return false;
    }
    List children = ((SourceExpressionStatement) statement).getChildren();
    Object expression = children.isEmpty() ? null : children.get(0);
    if (!(expression instanceof SourceMethodCallExpression))
    {
      return false;
    }
    String name = ((SourceMethodCallExpression) expression).getName();
    return "this".equals(name) || "super".equals(name); // NOI18N
  }

  /**
   * Builds fieldName = value; as a statement; each caller passes its own clone of the value.
   */
  private static SourceExpressionStatement createAssignment(SourceFactory factory,
                                                            String fieldName,
                                                            SourceExpression value)
  {
    return factory.createExpressionStatement(
      factory.createAssignment(6, factory.createSimpleNameExpression(fieldName), value));
  }
}
