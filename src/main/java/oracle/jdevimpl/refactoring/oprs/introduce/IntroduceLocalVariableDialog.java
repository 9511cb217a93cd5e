/*
 * Configures the Introduce Local Variable dialog on top of IntroduceVariableDialog, which receives
 * the expression and its replaceable occurrences. This class supplies the title, help topic,
 * preference key and zero default preferences. Name suggestions come from VariableNaming, based on
 * the inherited _sourceElement and the given type name.
 */
package oracle.jdevimpl.refactoring.oprs.introduce;

import java.util.List;

import oracle.ide.Context;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.java.util.VariableNaming;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Dialog displayed when the Introduce Local Variable refactoring is used. The
 * dialog collects the variable name.
 */
public final class IntroduceLocalVariableDialog
  extends IntroduceVariableDialog
{
  public static final String PREFERENCE_KEY = "INTRODUCE_VARIABLE_PREFS";

  public IntroduceLocalVariableDialog(Context context, SourceExpression expression, SourceElement[] replacableExpressions)
  {
    super(PREFERENCE_KEY, context, expression, replacableExpressions);
  }

  protected final String getTitle()
  {
    return RefactoringArb.getString(71);
  }

  public final String getPreferenceKey()
  {
    return PREFERENCE_KEY;
  }

  protected final int getDefaultPreferences()
  {
    return 0;
  }

  protected final String getHelpTopicID()
  {
    return "f1_jrf_dintroducevar_html"; //NOT18N
  }  
  
  /**
   * Suggestions depend on both the inherited _sourceElement and typeName, so a different type can
   * yield different names.
   */
  protected List getVariableNames(String typeName)
  {
    return VariableNaming.suggestVariableNames(_sourceElement, typeName);
  }
}
