package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

/**
 * This visitor is responsible for highlighting every method call expression and every method declaration
 * where the method has been correctly resolved.
 */
final public class MethodHighlighter extends DefaultHighlighter {

  /**
   * Leaf name, compared as a cheap string test before a call is resolved.
   */
  private String _searchedMethodName;

  // The searched method.
  private JavaMethod _searchedMethod;

  private String _fullMethodName;

  public MethodHighlighter(HighlightPlugin highlightPlugin, JavaMethod searchedMethod) {
    super(highlightPlugin);
    _searchedMethod = searchedMethod;
    _searchedMethodName = searchedMethod.getName();
    _fullMethodName = Util.getFullMethodName(searchedMethod, true, false, false);
  }



  /**
     Visitor method that applies specifically to Java Method Call Expressions.
     Highlight only if SourceMethodCallExpression name matches the target method name and the
     call resolves to the target method.
     @param sourceMethodCallExpression the method call expression object.
  */
  protected void whenEnterMethodCallExpression(SourceMethodCallExpression sourceMethodCallExpression) {
    //method name
    String methodName = sourceMethodCallExpression.getName();
    //if SourceMethodCallExpression's name is the same as target method then check if its
    //resolved method is the target method.
    if (_searchedMethodName.equals(methodName)) {
      // Resolution runs only after the name matches, so most calls cost a single string compare.
      // Overloads that share the name are separated here.
      JavaMethod resolvedMethod = sourceMethodCallExpression.getResolvedMethod();
      if (resolvedMethod != null && _searchedMethod.equals(resolvedMethod) ) {
        //name of Method Call Expression
        SourceName nameElement = sourceMethodCallExpression.getNameElement();
        //get tooltip message and highlight
        String message = MessageFormat.format(RefactoringArb.getString(187), new Object[] { _fullMethodName });
        // Only the method name token is highlighted, not the receiver or the arguments.
        this.highlight(nameElement, message);
      }
    }
  }

  @Override
  protected void whenEnterMethodDeclaration(SourceMethod sourceMethod) {
    //method name
    String methodName = sourceMethod.getName();

    //if SourceMethod's name is the same as searchedMethod then check if the sourceMethod is the
    //same as the searchedMethod. If that is true then highlight it.
    if (_searchedMethodName.equals(methodName)) {
      // Of the declarations with this name, only the one equal to the searched method is
      // highlighted. Overloads are not.
      if (_searchedMethod.equals(sourceMethod)) {
        //Get the SourceName of the Java Method node whose name was matched and highlight it.
        SourceName nameElement = sourceMethod.getNameElement();
        String tooltip = MessageFormat.format(RefactoringArb.getString(188), new Object[] {  _fullMethodName});
        this.highlight(nameElement, tooltip);
      }
    }
  }
}
