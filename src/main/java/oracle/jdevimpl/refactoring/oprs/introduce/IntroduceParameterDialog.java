/*
 * Adapts the shared introduce-variable dialog to parameters by supplying a title, help topic,
 * preference key and parameter-style name suggestions. The controller builds it with the selected
 * expression and its replaceable occurrences, and then reads the name, type, final and replace-all
 * choices after runDialog.
 */
package oracle.jdevimpl.refactoring.oprs.introduce;

import java.util.List;

import oracle.ide.Context;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.java.util.VariableNaming;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Dialog for the introduce parameter operation.
 */
public final class IntroduceParameterDialog extends IntroduceVariableDialog
{

  /**
   * Used to remember the last button settings (i.e. final, replace) made by user
   */
  public static final String PREFERENCE_KEY = "INTRODUCE_PARAMETER_PREFS";


  public IntroduceParameterDialog(Context context,
                                  SourceExpression sourceExpression,
                                  SourceElement[] replacableElements)
  {
    // The same key is also returned by getPreferenceKey, so keep the two in step.
    super(PREFERENCE_KEY, context, sourceExpression, replacableElements);
  }


  @Override
  protected final String getTitle()
  {
    return RefactoringArb.getString(72);
  }


  @Override
  protected final String getPreferenceKey()
  {
    return PREFERENCE_KEY;
  }


  @Override
  protected final int getDefaultPreferences()
  {
    return 0;
  }


  @Override
  protected final String getHelpTopicID()
  {
    return "f1_jrf_dintroduceparam_html";
  }


  @Override
  protected List getVariableNames(String fqTypeName)
  {
    // Suggests names for the fully qualified type the user picked, using parameter naming rules.
    return VariableNaming.suggestParameterNames(_sourceElement, fqTypeName);
  }

}
